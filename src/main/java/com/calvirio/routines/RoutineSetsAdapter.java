/*
 * Binds the routine's exercises to list rows. Each row shows the name, a reps or minutes line, and
 * either a to-do icon or a completed icon. The constructor sorts the list it is given in place and
 * keeps that same list object, so the caller sees the new order. Taps on rows not marked "1" are
 * passed to RoutineAdapterHandler.routineClicked, which RoutineListActivity implements.
 */
package com.calvirio.routines;

import android.content.Context;
import android.icu.text.NumberFormat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.R;

import java.util.ArrayList;
import java.util.Collections;

public class RoutineSetsAdapter extends BaseAdapter {

    private ArrayList<Exercise> exercises;
    private RoutineAdapterHandler handler;

    /**
     * RoutineSetsAdapter
     *
     * @param exercises List of exercises
     * @param handler   Routine adapter handler
     */
    public RoutineSetsAdapter(ArrayList<Exercise> exercises, RoutineAdapterHandler handler) {
        this.exercises = exercises;
        // Sorts by the natural order of Exercise. Because the caller's list object is kept, the
        // caller's list is reordered too.
        Collections.sort(this.exercises);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return exercises.size();
    }

    @Override
    public Object getItem(int position) {
        return exercises.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the sorted order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Exercise exercise = exercises.get(position);
        View view;
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. The holder stored in the tag
        // saves repeated findViewById calls.
        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_routine_list, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Re-enabled on every bind, because a recycled row may have been disabled by a tap on a
        // completed exercise.
        holder.mTaskLayout.setEnabled(true);
        holder.mTaskLayout.setOnClickListener(v -> {
            // A tap on a completed row ("1") only disables that row; any other value passes the
            // exercise to the handler.
            if (exercise.getCompleted().equals("1")) {
                holder.mTaskLayout.setEnabled(false);
            } else {
                handler.routineClicked(exercise);
            }
        });

        holder.mTxtEventName.setText(exercise.getExercise());

        // set text according to the exercise_complete status
        setAssignedText(exercise, holder, view);

        // Only "0" shows the to-do image; any other value, including "1", shows the completed
        // image.
        if (exercise.getCompleted().equals("0")) {
            holder.mImgTaskCompleted.setVisibility(View.GONE);
            holder.mImageTask.setVisibility(View.VISIBLE);
        } else {
            holder.mImgTaskCompleted.setVisibility(View.VISIBLE);
            holder.mImageTask.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    /**
     * ViewHolder
     *
     */
    private class ViewHolder {
        ImageView mImageTask;
        TextView mtxtReps;
        TextView mTxtEventName;
        ImageView mImgTaskCompleted;
        LinearLayout mTaskLayout;

        ViewHolder(View view) {
            mTxtEventName = view.findViewById(R.id.txtEventName);
            mtxtReps = view.findViewById(R.id.txtReps);
            mImageTask = view.findViewById(R.id.imgTask);
            mImgTaskCompleted = view.findViewById(R.id.imgTaskCompleted);
            mTaskLayout = view.findViewById(R.id.todoListLayout);
        }
    }

    /**
     * Receives taps on rows that are not marked completed.
     */
    public interface RoutineAdapterHandler {
        void routineClicked(Exercise exercise);
    }

    /**
     * Sets assigned text
     *
     * @param exercise {@link com.calvirio.routines.Exercise}
     * @param holder   Holds the row's views
     * @param view     the view
     */
    private void setAssignedText(Exercise exercise, ViewHolder holder, View view) {
        // Uses the reps wording by default and switches to the minutes wording when the unit is
        // "Minutes".
        int rId = R.string.routine_exercise_completed_reps;
        holder.mtxtReps.setVisibility(View.VISIBLE);

        // completed reps are marked as -1
        if (TextUtils.equals("-1", exercise.getCompletedReps())) {

            if (exercise.getUnit() != null && exercise.getUnit().equals("Minutes")) {
                rId = R.string.routine_exercise_completed_minutes;
            }

            holder.mtxtReps.setText(view.getResources().getString(rId,
                    "0",
                    "0"));

        } else {
            // if reps is not provided
            if (exercise.getReps() == null) {
                // With no assigned reps, the line is hidden.
                holder.mtxtReps.setVisibility(View.GONE);

                return;
            }
            int intReps;
            String repsInString;
            String repsCompleteInString = null;
            try {
                // Non-numeric reps also hide the line. A value such as "10" parses and is
                // formatted for the current locale.
                intReps = Integer.parseInt(exercise.getReps());
                repsInString = NumberFormat.getInstance().format(intReps);
            } catch (NumberFormatException e) {
                holder.mtxtReps.setVisibility(View.GONE);

                return;
            }

            // if completed value is null or empty or is equal to 0
            if (TextUtils.isEmpty(exercise.getCompleted()) || exercise.getCompleted().equals("0")) {
                // show the assigned reps or minutes
                if (exercise.getUnit() != null && exercise.getUnit().equals("Minutes")) {
                    holder.mtxtReps.setText(view.getResources().getQuantityString(

                            R.plurals.routine_min_count_pluralization, intReps, intReps));
                } else {
                    holder.mtxtReps.setText(view.getResources().getQuantityString(

                            R.plurals.routine_rep_count_pluralization, intReps, intReps));
                }
                return;

            } else if (exercise.getCompleted() != null && exercise.getCompletedReps() != null) {

                // For a completed exercise with completedReps set, that value is parsed and
                // formatted, and a non-numeric value hides the line. If completedReps is null,
                // repsCompleteInString stays null and is still passed to the format below.
                try {
                    int repsCompleteInInt = Integer.parseInt(exercise.getCompletedReps());
                    repsCompleteInString = NumberFormat.getInstance().format(repsCompleteInInt);
                } catch (NumberFormatException e) {
                    holder.mtxtReps.setVisibility(View.GONE);
                    return;
                }
            }


            // set different wordings if reps is in minutes
            if (exercise.getUnit() != null && exercise.getUnit().equals("Minutes")) {
                rId = R.string.routine_exercise_completed_minutes;
            }

            // The first argument is the completed amount and the second the assigned one, so
            // completedReps "8" with reps "10" gives ("8", "10").
            holder.mtxtReps.setText(view.getResources().getString(rId,
                    repsCompleteInString,
                    repsInString));
        }
    }
}
