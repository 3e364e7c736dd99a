/*
 * Shows the exercises of one routine, lets the user open each one, and sends the user on to a
 * rating screen when the routine is finished. On each resume it checks whether the safety policy
 * has been signed off. Only while no exercises are loaded does that check go on to fetch the
 * routine's calendar event, store its sets in ExerciseLocalDatabase under the tick signature and
 * read them back for display. Later resumes re-read the local rows so that the completion counts
 * refresh. A tapped exercise is held in selectedExercise and is launched either at once or after
 * RoutineSafetyInformationActivity returns RESULT_OK, depending on showUserPolicy.
 */
package com.calvirio.routines;

import android.content.Intent;
import android.icu.text.NumberFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvirio.R;
import com.calvirio.ZimmerActivity;
import com.calvirio.login.UserPolicyManager;
import com.calvirio.network.Resource;
import com.calvirio.network.calendar.CalendarEventApi;
import com.calvirio.network.security.UserPolicyApi;
import com.calvirio.network.security.UserPolicyResponse;
import com.calvirio.network.security.UserPolicyType;
import com.calvirio.utils.AppHelper;
import com.calvirio.utils.DialogHelper;
import com.calvirio.utils.Global;

import java.util.ArrayList;

public class RoutineListActivity extends ZimmerActivity implements View.OnClickListener, RoutineSetsAdapter.RoutineAdapterHandler {

    /**
     * Local store of exercise rows. Every read and count in this class is keyed by tickSignature.
     */
    private ExerciseLocalDatabase localDatabase;
    private String routineHeading;
    private Button mBtnFinishRoutine;
    /**
     * Boxed from getIntExtra with a default of -1, so a missing "eventId" extra gives -1 rather
     * than null.
     */
    private Integer routineId;
    private String tickSignature;
    private String eventDate;
    /**
     * Starts as true, so until the sign-off check succeeds, any tapped exercise goes through the
     * safety screen first.
     */
    private boolean showUserPolicy = true;
    /**
     * Request code that onActivityResult matches to pick out the safety screen's result.
     */
    private static final int REQUEST_POLICY_SAFETY = 1;

    private ListView mRoutineListView;
    private TextView mTxtCountOfExercises;

    /**
     * Stays empty until the first download. Its size decides whether onResume redraws from the
     * database and whether a successful sign-off check starts a download.
     */
    private ArrayList<Exercise> exerciseArrayList = new ArrayList<>();

    /**
     * Exercise waiting to be launched while the safety screen is open; launchExercise clears it.
     */
    private Exercise selectedExercise = null;

    private RoutineSetsAdapter routineSetsAdapter;

    @Override
    public ViewType getViewType() {
        return ViewType.CURVED_HEADER;
    }

    @Override
    protected Integer getViewResID() {
        return R.layout.activity_routine_list;
    }

    @Override
    protected void onInitialize() {

        // All four values come from the launching intent; tickSignature and eventDate stay null if
        // those extras are absent.
        this.routineHeading = getIntent().getStringExtra("eventName");
        this.routineId = getIntent().getIntExtra("eventId", -1);
        this.tickSignature = getIntent().getStringExtra("eventTickSignature");
        this.eventDate = getIntent().getStringExtra("eventDate");

        localDatabase = new ExerciseLocalDatabase(this);

        mRoutineListView = findViewById(R.id.routinesListView);

        mBtnFinishRoutine = findViewById(R.id.btnFinishRoutine);
        mTxtCountOfExercises = findViewById(R.id.txtCountOfExercises);
        mBtnFinishRoutine.setOnClickListener(RoutineListActivity.this);

        TextView txtHeadline = findViewById(R.id.txtHeadline);
        txtHeadline.setText(this.routineHeading);

        setToolbarTitleString(R.string.gen_routine);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btnFinishRoutine) {

            // If every exercise is completed, the user goes straight to rating with no
            // confirmation. The completed count is queried from the database again on each click.
            if (exerciseArrayList.size() == localDatabase.getCompletedCount(tickSignature)) {

                finishRoutine();

            } else if (localDatabase.getCompletedCount(tickSignature) == 0) {

                // If nothing is completed yet, the confirmation gets null for both button
                // callbacks, unlike the partial case below, where "yes" calls finishRoutine.
                DialogHelper.customAlertDialog(RoutineListActivity.this, R.string.routine_are_you_sure, R.string.routine_complete_confirm, R.string.gen_yes, R.string.gen_no, null, null);

            } else {

                // If some but not all exercises are completed, confirming calls finishRoutine.
                DialogHelper.customAlertDialog(RoutineListActivity.this, R.string.routine_are_you_sure, R.string.routine_complete_confirm, R.string.gen_yes, R.string.gen_no, view -> finishRoutine(), null);
            }
        }
    }

    /**
     * Finishes routine
     */
    private void finishRoutine() {
        // Passes the routine's identity to the rating screen. routineId is sent as a string, so a
        // missing eventId arrives as "-1". This activity itself is not finished here.
        Intent rateRoutineIntent = new Intent(RoutineListActivity.this, RateRoutineActivity.class);
        rateRoutineIntent.putExtra("eventDate", eventDate);
        rateRoutineIntent.putExtra("tickSignature", tickSignature);
        rateRoutineIntent.putExtra("workoutId", routineId.toString());
        rateRoutineIntent.putExtra("routineName", routineHeading);
        startActivity(rateRoutineIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*
         Check the safety policy sign-off; if nothing is loaded yet,
          download the routine's exercises afterwards
        */
        // Evaluate internet state
        if (!Global.isNetworkConnected(this)) {
            // With no connection, the sign-off check and any download are skipped for this resume.
            DialogHelper.internetCheckDialog(this);
        } else {
            getSignedOffDisclaimer();
        }

        /*
        If local storage has items, display those items.
         */
        if (exerciseArrayList.size() > 0) {

            // Reached only after a first load, for example on return from an exercise. Reading the
            // rows again picks up any completion state stored since the last load.
            this.exerciseArrayList = localDatabase.getExercises(this.tickSignature);

            //set exercise count
            mTxtCountOfExercises.setText(getString(R.string.routine_exercise_completed_count,
                    NumberFormat.getInstance().format(localDatabase.getCompletedCount(this.tickSignature)),
                    NumberFormat.getInstance().format(this.exerciseArrayList.size())));
            mTxtCountOfExercises.setVisibility(View.VISIBLE);

            // A new adapter sorts this list in place before it is bound.
            routineSetsAdapter = new RoutineSetsAdapter(this.exerciseArrayList, this);
            mRoutineListView.setAdapter(routineSetsAdapter);
            routineSetsAdapter.notifyDataSetChanged();

            // The finish button appears only once at least one exercise is completed.
            if (localDatabase.getCompletedCount(this.tickSignature) >= 1) {
                mBtnFinishRoutine.setVisibility(View.VISIBLE);
            } else {
                mBtnFinishRoutine.setVisibility(View.GONE);
            }
        }

        setHasBackIcon(true);
        setHasHelpIcon(true);
    }

    @Override
    public boolean onHelpButtonPressed() {

        // Fetches the safety policy each time the help icon is pressed and shows its description
        // in a dialog. Touch is disabled while the request is loading.
        var userDataSignedOffResource = UserPolicyManager.userPolicy(UserPolicyType.POLICY_SAFETY);

        userDataSignedOffResource.observe(this, resource -> {
            if (resource instanceof Resource.Loading) {
                //loading
                enableTouch(false);
            } else if (resource instanceof Resource.Success) {
                //success
                enableTouch(true);
                UserPolicyResponse userPolicyResponse = ((Resource.Success<UserPolicyResponse>) resource).getData();
                String message = String.valueOf(AppHelper.INSTANCE.fromEscapedHtml(userPolicyResponse.getDescription()));
                DialogHelper.alertDialog(RoutineListActivity.this, this.getResources().getString(R.string.routine_safety), this.getResources().getString(R.string.gen_okay), message, ContextCompat.getDrawable(RoutineListActivity.this, R.drawable.ic_question_circle), null);
                setResult(RESULT_OK);

            } else if (resource instanceof Resource.Error) {
                //error
                enableTouch(true);
                Resource.Error error = (Resource.Error) resource;
                // A 401 shows the time-out dialog; any other error shows the general system issue
                // dialog.
                if (error.getError().getStatusCode() == 401) {
                    DialogHelper.timeOutDialog(this);
                } else {
                    DialogHelper.systemIssueDialog(this);
                }
            }
        });
        // Returns true straight away, because the outcome of the request only arrives later
        // through the observer.
        return true;
    }

    /**
     * Gets patient routine calendar event
     */
    private void getPatientRoutinesCalendarEvent() {
        //exercises
        var eventResource = CalendarEventApi.getCalendarEvent(
                "EventType_Exercises",
                routineId,
                false
        );

        // Loading blocks touch, and Success stores and shows the sets. Any other state falls to
        // the last branch.
        eventResource.observe(this, resource -> {
            if (resource instanceof Resource.Loading) {
                //loading
                enableTouch(false);
            } else if (resource instanceof Resource.Success) {
                //success
                enableTouch(true);
                CalendarEventApi.CalendarEventResponse event = ((Resource.Success<CalendarEventApi.CalendarEventResponse>) resource).getData();

                if (event != null) {
                    ArrayList<CalendarEventApi.RoutineSet> routineSets = event.getRoutine().getSets();
                    // Each set becomes one local row tagged with tickSignature. Its sequence is
                    // its index in the response, so the third set gets "2".
                    for (int i = 0; i < routineSets.size(); i++) {
                        CalendarEventApi.RoutineSet set = routineSets.get(i);
                        Exercise exercise = new Exercise();
                        exercise.setId(String.valueOf(set.getId()));
                        exercise.setContentId(String.valueOf(set.getContentId()));
                        exercise.setExercise(set.getExercise());
                        exercise.setReps(String.valueOf(set.getReps()));
                        exercise.setThumbnailUrl(set.getThumbnailUrl());
                        exercise.setUrl(set.getUrl());
                        exercise.setTick(tickSignature);
                        exercise.setSequence(Integer.toString(i));
                        exercise.setUnit(set.getUnit());
                        localDatabase.upsertExercise(exercise);
                    }
                }
                // The list is read back from the database rather than built from these objects, so
                // stored completion fields are included. This read also runs when event is null.
                this.exerciseArrayList = localDatabase.getExercises(this.tickSignature);

                //Display Excercises
                if (this.exerciseArrayList.size() > 0) {

                    routineSetsAdapter = new RoutineSetsAdapter(this.exerciseArrayList, this);
                    mRoutineListView.setAdapter(routineSetsAdapter);
                    routineSetsAdapter.notifyDataSetChanged();

                    //set exercise count
                    mTxtCountOfExercises.setText(getString(R.string.routine_exercise_completed_count,
                            NumberFormat.getInstance().format(localDatabase.getCompletedCount(this.tickSignature)),
                            NumberFormat.getInstance().format(this.exerciseArrayList.size())));

                    mTxtCountOfExercises.setVisibility(View.VISIBLE);

                    if (localDatabase.getCompletedCount(this.tickSignature) >= 1) {

                        mBtnFinishRoutine.setVisibility(View.VISIBLE);
                    } else {

                        mBtnFinishRoutine.setVisibility(View.GONE);
                    }
                }
            } else {
                enableTouch(true);
                // Covers Error and any other state. The dialog's action leaves the screen through
                // onBackPressed.
                DialogHelper.systemIssueDialog(this, view -> onBackPressed());
            }
        });
    }

    /**
     * Gets signed off disclaimer
     */
    private void getSignedOffDisclaimer() {
        // Asks whether the user has signed off the safety policy, using the POLICY_SAFETY_OLD
        // type.
        var userDataSignedOffResource = UserPolicyApi.getUserPolicyActivity(UserPolicyType.POLICY_SAFETY_OLD);

        userDataSignedOffResource.observe(this, resource -> {
            if (resource instanceof Resource.Loading) {
                //loading
                enableTouch(false);
            } else if (resource instanceof Resource.Success) {
                //success

                Resource.Success<Boolean> success = (Resource.Success) resource;
                Boolean signedOff = success.getData();
                // A null or false answer both mean the safety screen must be shown. Only an
                // explicit true lets exercises open directly, for example true gives
                // showUserPolicy false.
                showUserPolicy = signedOff == null || !signedOff;
                // Exercises are downloaded only while the list is empty. Once it is filled, later
                // checks just re-enable touch.
                if (exerciseArrayList.size() == 0) {
                    getPatientRoutinesCalendarEvent();
                } else {
                    enableTouch(true);
                }
            } else if (resource instanceof Resource.Error) {
                //error
                Resource.Error error = (Resource.Error) resource;
                // A 401 shows the time-out dialog; other errors show a system issue dialog whose
                // action backs out of the screen.
                if (error.getError().getStatusCode() == 401) {
                    DialogHelper.timeOutDialog(this);
                } else {
                    DialogHelper.systemIssueDialog(this, view -> onBackPressed());
                }
            }
        });
    }

    /**
     * Routine clicked
     *
     * @param selectedExercise {@link com.calvirio.routines.Exercise}
     */
    @Override
    public void routineClicked(Exercise selectedExercise) {

        // Kept in a field because the safety screen's result arrives later, in onActivityResult.
        this.selectedExercise = selectedExercise;
        if (!showUserPolicy) {
            launchExercise();
        } else {
            Intent intent = new Intent(this, RoutineSafetyInformationActivity.class);
            startActivityForResult(intent, REQUEST_POLICY_SAFETY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted safety screen launches the pending exercise. A cancelled one leaves
        // selectedExercise set until the next tap replaces it.
        if (requestCode == REQUEST_POLICY_SAFETY && resultCode == RESULT_OK) {
            launchExercise();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches exercise
     *
     */
    private void launchExercise() {
        if (this.selectedExercise != null) {
            var exercise = this.selectedExercise;
            // Cleared before launching, so a repeated call finds null and cannot open the same
            // exercise twice.
            this.selectedExercise = null;

            Intent routineExerciseIntent = new Intent(this, RoutineExerciseActivity.class);
            // Only six fields are passed; the sequence, the completion state and the content id
            // are not sent.
            routineExerciseIntent.putExtra("setId", exercise.getId());
            routineExerciseIntent.putExtra("exerciseName", exercise.getExercise());

            routineExerciseIntent.putExtra("url", exercise.getUrl());
            routineExerciseIntent.putExtra("reps", exercise.getReps());
            routineExerciseIntent.putExtra("thumbnailUrl", exercise.getThumbnailUrl());
            routineExerciseIntent.putExtra("unit", exercise.getUnit());

            startActivity(routineExerciseIntent);
        }
    }
}
