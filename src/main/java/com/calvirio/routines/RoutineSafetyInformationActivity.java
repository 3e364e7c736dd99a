/*
 * Shows the safety policy text and lets the user accept it before an exercise opens. The result
 * starts as RESULT_CANCELED, so any exit without an explicit result counts as not accepted. The
 * policy description loads on creation. On the continue button, the screen either posts a sign-off
 * and returns RESULT_OK once the request succeeds, or returns RESULT_OK at once when the box is
 * unchecked.
 */
package com.calvirio.routines;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvirio.R;
import com.calvirio.ZimmerActivity;
import com.calvirio.login.UserPolicyManager;
import com.calvirio.network.Resource;
import com.calvirio.network.security.UserPolicyApi;
import com.calvirio.network.security.UserPolicyResponse;
import com.calvirio.network.security.UserPolicyType;
import com.calvirio.utils.AppHelper;
import com.calvirio.utils.DialogHelper;
import com.calvirio.utils.Global;

public class RoutineSafetyInformationActivity extends ZimmerActivity implements View.OnClickListener {

    private TextView userPolicy;
    private CheckBox checkBox;

    @Override
    public ViewType getViewType() {
        return ViewType.CURVED_HEADER;
    }

    @Override
    protected Integer getViewResID() {
        return R.layout.activity_safety_routine;
    }

    @Override
    protected void onInitialize() {
        userPolicy = findViewById(R.id.txtSafetyRoutine);
        checkBox = findViewById(R.id.checkboxRoutineAccepted);
        findViewById(R.id.btnVisitSupportSite).setOnClickListener(this);
        findViewById(R.id.rlCheckRoutine).setOnClickListener(this);

        // Default result, so that back navigation or any finish without an explicit result reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);

        // Evaluate Internet state
        if (!Global.isNetworkConnected(this)) {
            // With no connection, the policy text is not loaded.
            DialogHelper.internetCheckDialog(this);
        } else {
            getRoutinesSafetyContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHasBackIcon(true);
        setToolbarTitleString(R.string.routine_safety);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnVisitSupportSite) {

            // sign off the safety policy when the box is checked
            if (checkBox.isChecked()) {
                // When the box is checked, the result is set only after the sign-off request
                // succeeds.
                signOff();
            } else {
                // When the box is unchecked, the screen finishes with RESULT_OK without posting
                // any sign-off.
                animatedFinish(RESULT_OK);
            }
        } else if (id == R.id.rlCheckRoutine) {
            // The whole row toggles the box, not only the checkbox itself.
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * The result is set before finish so that the caller's onActivityResult receives it.
     */
    private void animatedFinish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets RESULT_CANCELED after the default back handling.
        animatedFinish(RESULT_CANCELED);
    }

    private void getRoutinesSafetyContent() {
        var userPolicyLiveData = UserPolicyManager.userPolicy(UserPolicyType.POLICY_SAFETY);

        userPolicyLiveData.observe(this, resource -> {
            if (resource instanceof Resource.Loading) {
                //loading
                enableTouch(false);
            } else if (resource instanceof Resource.Success) {
                //success
                enableTouch(true);
                Resource.Success<UserPolicyResponse> success = (Resource.Success) resource;
                UserPolicyResponse userPolicyResponse = success.getData();
                // The description is passed through AppHelper.fromEscapedHtml before display.
                userPolicy.setText(AppHelper.INSTANCE.fromEscapedHtml(userPolicyResponse.getDescription()));
            } else if (resource instanceof Resource.Error) {
                //error
                enableTouch(true);
                Resource.Error error = (Resource.Error) resource;
                if (error.getError().getStatusCode() == 401) {
                    DialogHelper.timeOutDialog(this);
                } else {
                    // Failures other than 401 close the screen as cancelled through the dialog's
                    // action.
                    DialogHelper.systemIssueDialog(this, view -> animatedFinish(RESULT_CANCELED));
                }
            }
        });
    }

    /**
     * Sign off
     */
    private void signOff() {

        // Posts acceptance of POLICY_SAFETY with true and a null third argument.
        var userPolicySignOffResource = UserPolicyApi.postUserPolicySignOff(UserPolicyType.POLICY_SAFETY, true, null);

        userPolicySignOffResource.observe(this, resource -> {
            if (resource instanceof Resource.Loading) {
                //loading
                enableTouch(false);
            } else if (resource instanceof Resource.Success) {
                //success
                enableTouch(true);
                animatedFinish(RESULT_OK);
            } else if (resource instanceof Resource.Error) {
                //error
                enableTouch(true);
                Resource.Error error = (Resource.Error) resource;
                if (error.getError().getStatusCode() == 401) {
                    DialogHelper.timeOutDialog(this);
                } else {
                    DialogHelper.systemIssueDialog(this, view -> animatedFinish(RESULT_CANCELED));
                }
            }
        });
    }

}
