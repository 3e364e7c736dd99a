/*
 * Binds to-do items as rows of a routine list, using the same row layout and holder-in-tag reuse,
 * and gates progress with a 60-minute break measured from the last item in the list. Each bind
 * first resets visibility and enabled state, then sets clickability by position: only the first
 * row gets a listener, which shows a break alert while the last item was completed under 60
 * minutes ago and otherwise opens the routine list screen with the item's id, name, date and tick
 * signature as extras. Icons and alpha then follow from the item's completion state and the same
 * break test.
 */
package com.calvirio.home;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.R;
import com.calvirio.network.calendar.TodoItem;
import com.calvirio.routines.RoutineListActivity;
import com.calvirio.utils.DialogHelper;

import java.util.List;

public class HomeRoutineAdapter extends BaseAdapter {

    private final List<TodoItem> mTodoLists;


    public HomeRoutineAdapter(List<TodoItem> todoLists) {
        mTodoLists = todoLists;
    }

    @Override
    public int getCount() {
        return mTodoLists.size();
    }

    @Override
    public Object getItem(int i) {
        return mTodoLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.item_home_todo_list, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindTodoItem(i, holder, mTodoLists.get(i));

        return view;
    }

    private void bindTodoItem(int position, ViewHolder viewHolder, final TodoItem todoItem) {

        // Gather the last item
        List<TodoItem> todoItems = mTodoLists;
        // An empty list would throw here, but getView is only asked for positions below getCount,
        // so at least one item exists. The lambda below keeps this item and reads its minutes at
        // click time.
        TodoItem lastItem = todoItems.get(mTodoLists.size() - 1);

        // Reset on every bind because the branches below change these and views are recycled.
        viewHolder.mImageThroughIcon.setVisibility(View.VISIBLE);
        viewHolder.mImgLock.setVisibility(View.GONE);
        viewHolder.mImgTaskCompleted.setVisibility(View.GONE);
        viewHolder.mTaskLayout.setEnabled(true);

        // Only the first todo list item gets a click listener
        if (position == 0) {
            viewHolder.mTaskLayout.setOnClickListener((view) -> {
                // Null counts as zero minutes, so a completed last item with no recorded time
                // still triggers the break dialog. The test is strict: 59.9 minutes shows the
                // dialog, 60 opens the routine.
                double todoListsLastItemSinceCompletedMinutes = 0.00;

                if (lastItem.getMinutesSinceCompleted() != null) {
                    todoListsLastItemSinceCompletedMinutes = lastItem.getMinutesSinceCompleted();
                }

                if (lastItem.isCompleted() && todoListsLastItemSinceCompletedMinutes < 60) {
                    // Display information about the break
                    Activity activity = (Activity) view.getContext();
                    DialogHelper.alertDialog(activity, R.string.routine_break, R.string.gen_okay, R.string.routine_break_message, R.drawable.ic_icon_alert_exclamation);

                } else {
                    // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to onNewIntent when
                    // RoutineListActivity is already on top instead of stacking a second copy.
                    Intent intent = new Intent(view.getContext(), RoutineListActivity.class);
                    intent.putExtra("eventId", todoItem.getEventId());
                    intent.putExtra("eventName", todoItem.getEventName());
                    intent.putExtra("eventDate", todoItem.getEventDate());
                    intent.putExtra("eventTickSignature", todoItem.getTickSignature());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    view.getContext().startActivity(intent);
                }
            });
        } else {
            // Clears a listener left by the position-zero bind on a recycled view;
            // setClickable(false) is needed because setting that listener had made the view
            // clickable.
            viewHolder.mTaskLayout.setOnClickListener(null);
            viewHolder.mTaskLayout.setClickable(false);
        }

        viewHolder.mTxtEventName.setText(todoItem.getEventName());

        // if todo item is completed, disable it and show completed icon
        if (todoItem.isCompleted()) {
            viewHolder.mImgTaskCompleted.setVisibility(View.VISIBLE);
            viewHolder.mImageTask.setVisibility(View.GONE);
            viewHolder.mImgLock.setVisibility(View.GONE);
            viewHolder.mImageThroughIcon.setVisibility(View.GONE);

            viewHolder.mTxtEventName.setAlpha(0.5f);

            // Disabling also keeps a completed first row from running the listener set above,
            // since a disabled view takes touches without performing clicks.
            viewHolder.mTaskLayout.setEnabled(false);
        }
        // else if this is the first item and the last item was completed less than 60 minutes ago,
        // show lock icon
        else {
            // Here a null value means no lock, whereas the click handler treats null as zero
            // minutes.
            Double lastItemSinceCompletedMinutes = lastItem.getMinutesSinceCompleted();

            // Example: last item completed 30 minutes ago and an incomplete first row give a
            // bright lock icon; at 60 minutes or more the next branch shows the task icon instead.
            if (position == 0 && lastItem.isCompleted() && lastItemSinceCompletedMinutes != null && lastItemSinceCompletedMinutes < 60) {
                viewHolder.mImgLock.setVisibility(View.VISIBLE);
                viewHolder.mImageTask.setVisibility(View.GONE);
                viewHolder.mTxtEventName.setAlpha(1.0f);
                viewHolder.mImageThroughIcon.setAlpha(1.0f);
            }
            // else if current indexed todo item is incomplete and it's position = 0, show task icon
            else if (todoItem.isIncomplete() && position == 0) {
                viewHolder.mImageTask.setVisibility(View.VISIBLE);
                viewHolder.mTxtEventName.setAlpha(1.0f);
                viewHolder.mImageThroughIcon.setAlpha(1.0f);

            } else if (todoItem.isIncomplete()) {
                // Incomplete rows after the first stay locked and dimmed; only the row at position
                // zero can be started.
                viewHolder.mImgLock.setVisibility(View.VISIBLE);
                viewHolder.mImgLock.setAlpha(0.5f);
                viewHolder.mTxtEventName.setAlpha(0.5f);
                viewHolder.mImageThroughIcon.setAlpha(0.5f);
                viewHolder.mImageTask.setVisibility(View.GONE);
            } else {
                // Reached by an item that is neither completed nor incomplete; it is drawn like a
                // completed one.
                viewHolder.mImageTask.setVisibility(View.GONE);

                // else it's completed
                viewHolder.mImgTaskCompleted.setVisibility(View.VISIBLE);
                viewHolder.mImgTaskCompleted.setAlpha(0.5f);
                viewHolder.mTxtEventName.setAlpha(0.5f);
                viewHolder.mImageThroughIcon.setAlpha(0.5f);
                viewHolder.mImageThroughIcon.setVisibility(View.GONE);

                viewHolder.mTaskLayout.setEnabled(false);
            }
        }

    }

    private static class ViewHolder {
        TextView mTxtEventName;
        ImageView mImageTask;
        ViewGroup mTaskLayout;
        ImageView mImageThroughIcon;
        ImageView mImgTaskCompleted;
        ImageView mImgLock;

        public ViewHolder(View view) {
            mTxtEventName = (TextView) view.findViewById(R.id.txtEventName);
            mImageTask = (ImageView) view.findViewById(R.id.imgTask);
            mTaskLayout = (ViewGroup) view.findViewById(R.id.todoListLayout);
            // Fresh rows start with the task icon shown; each bind then hides it where the item's
            // state calls for that.
            mImageTask.setVisibility(View.VISIBLE);
            mImageThroughIcon = (ImageView) view.findViewById(R.id.throughIcon);
            mImgTaskCompleted = (ImageView) view.findViewById(R.id.imgTaskCompleted);
            mImgLock = (ImageView) view.findViewById(R.id.imgLock);
        }
    }
}
