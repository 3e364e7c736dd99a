/*
 * Final screen after a routine is rated. It shows how many exercises were completed for the tick
 * signature and the rating passed as "seekBarFeedback", and back is disabled. The done button
 * calls clearExercises, which takes no tick, and returns to HomeActivity.
 */
package com.calvirio.routines;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvirio.R;
import com.calvirio.ZimmerActivity;
import com.calvirio.home.HomeActivity;

public class RoutinesCompletedActivity extends ZimmerActivity {

    @Override
    protected Integer getViewResID() {
        return R.layout.activity_routine_completion;
    }

    @Override
    public void onBackPressed() {
        //block out the back button
    }

    @Override
    protected void onInitialize() {
        // Both extras are null if absent, and the rating string is put into the text as given.
        String seekBarProgress = getIntent().getStringExtra("seekBarFeedback");
        String tick = getIntent().getStringExtra("tickSignature");

        var localDatabase = new ExerciseLocalDatabase(this);
        TextView textViewExercisesCompleted = findViewById(R.id.txtExercisesCompleted);
        // The count is read here, before the done button clears the rows.
        textViewExercisesCompleted.setText(getString(R.string.routine_exercises_completed, localDatabase.getCompletedCount(tick)));

        TextView textViewRatingRoutine = findViewById(R.id.txtRoutineRating);

        textViewRatingRoutine.setText(getString(R.string.routine_rating, seekBarProgress));

        findViewById(R.id.routineCompleteDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clear out the local rows for the completed workout
                localDatabase.clearExercises();

                Intent intentRoutineComplete = new Intent(RoutinesCompletedActivity.this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP removes the activities above an existing HomeActivity
                // and reuses that instance instead of creating a new one.
                intentRoutineComplete.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentRoutineComplete);
                finish();
            }
        });
    }
}
