/*
 * Turns a list of to-do items into rows of one layout, inflating a row only when no recycled view
 * is offered and caching its child views in a holder kept as the view's tag. Binding picks one of
 * three looks: an incomplete item at position zero is opaque and hands itself to the callback when
 * tapped, later incomplete items are dimmed and unclickable, and completed items swap the task
 * icon for a dimmed completed icon. The adapter keeps the caller's list itself, not a copy, so
 * outside changes and reSort both act on the rows shown.
 */
package com.calvirio.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.R;
import com.calvirio.network.calendar.TodoItem;

import java.util.Collections;
import java.util.List;

public class HomeEducationAdapter extends BaseAdapter {

    private final List<TodoItem> mTodoLists;
    private final HomeEducationItemClick onClickMethod;

    public interface HomeEducationItemClick {
        void onHomeEducationItemClick(TodoItem todoItem);
    }

    public HomeEducationAdapter(List<TodoItem> todoLists, HomeEducationItemClick itemClick) {
        mTodoLists = todoLists;
        onClickMethod = itemClick;
    }

    public void reSort() {
        Collections.sort(mTodoLists);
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
        // The position doubles as the id, so an id names a slot rather than an item and changes
        // meaning after reSort.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // With no recycled row, inflate with attachToRoot false because the list view attaches
        // rows itself, then tag the holder so later reuse skips the view lookups.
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
        viewHolder.mTxtEventName.setText(todoItem.getEventName());

        // Only the first row can be acted on; with incomplete items A then B, A is bright and
        // clickable while B takes the dimmed branch below.
        if (todoItem.isIncomplete() && position == 0) {

            viewHolder.mTaskLayout.setEnabled(true);
            viewHolder.mImageTask.setVisibility(View.VISIBLE);
            viewHolder.mImgTaskCompleted.setVisibility(View.GONE);
            viewHolder.mImageThroughIcon.setVisibility(View.VISIBLE);
            viewHolder.mTxtEventName.setAlpha(1f);
            viewHolder.mImageThroughIcon.setAlpha(1f);
            viewHolder.mImageTask.setAlpha(1f);
            // The lambda captures this bind's item, so a recycled row that returns to position
            // zero reports its current item.
            viewHolder.mTaskLayout.setOnClickListener(view -> onClickMethod.onHomeEducationItemClick(todoItem));
            return;
        }

        if (todoItem.isIncomplete()) {
            viewHolder.mImageTask.setVisibility(View.VISIBLE);
            viewHolder.mImageThroughIcon.setVisibility(View.VISIBLE);
            viewHolder.mImgTaskCompleted.setVisibility(View.GONE);
            viewHolder.mTxtEventName.setAlpha(0.5f);
            viewHolder.mImageTask.setAlpha(0.5f);
            // A recycled view may still carry the position-zero listener; setting that listener
            // also made the view clickable, so both are undone here.
            viewHolder.mTaskLayout.setOnClickListener(null);
            viewHolder.mTaskLayout.setClickable(false);
            viewHolder.mImageThroughIcon.setAlpha(0.5f);
            return;
        }

        // An item that reports neither state matches no branch and keeps whatever the recycled
        // view last displayed.
        if (todoItem.isCompleted()) {
            viewHolder.mImageTask.setVisibility(View.GONE);
            viewHolder.mImgTaskCompleted.setVisibility(View.VISIBLE);
            viewHolder.mImageThroughIcon.setVisibility(View.GONE);
            viewHolder.mTxtEventName.setAlpha(0.5f);
            viewHolder.mImgTaskCompleted.setAlpha(0.5f);
            viewHolder.mImageThroughIcon.setAlpha(0.5f);
            return;
        }
    }

    private static class ViewHolder {
        TextView mTxtEventName;
        ImageView mImageTask;
        ViewGroup mTaskLayout;
        ImageView mImgTaskCompleted;
        ImageView mImageThroughIcon;

        public ViewHolder(View view) {
            mTxtEventName = (TextView) view.findViewById(R.id.txtEventName);
            mImageTask = (ImageView) view.findViewById(R.id.imgTask);
            mTaskLayout = (ViewGroup) view.findViewById(R.id.todoListLayout);
            mImgTaskCompleted = (ImageView) view.findViewById(R.id.imgTaskCompleted);
            mImageThroughIcon = (ImageView) view.findViewById(R.id.throughIcon);
        }
    }
}
