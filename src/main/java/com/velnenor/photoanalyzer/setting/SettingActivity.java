/*
 * Shows one of two dialogs, chosen by the launching intent's action: a yes/no first-time prompt,
 * or a dialog with a switch for photo analysis. Each dialog exit dismisses the dialog, sets a
 * result and finishes. Settings are read and written off the main thread by UpdateSettingTask,
 * which writes only the entries in its input map that differ from the stored values and returns
 * both current values. mDialog is shared state: each listener acts only while it is non-null and
 * then clears it, so a later callback for the same dialog does nothing. In configuration mode,
 * onResume starts a read-only task that refreshes the switch, and onPause cancels it.
 */
package com.velnenor.photoanalyzer.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velnenor.photoanalyzer.R;

import java.util.HashMap;

/**
 * This activity is changed between two modes.<br>
 * First time showing mode: a yes/no dialog is shown to the user. It's an asking mode.<br>
 * Configuration setting mode: a dialog is shown with a toggle for photo analysis.
 * It's a configuration setting mode.
 */
public class SettingActivity extends Activity {

    private static final boolean DEBUG = false;
    private static final String TAG = "[Photo Analyzer]" + "SettingActivity";
    /**
     * The dialog on screen, or null once a listener or onDestroy has dismissed it. Listeners test
     * it so that only the first exit callback sets a result and finishes.
     */
    private Dialog mDialog = null;
    /**
     * Pending switch state. The switch listener and the refresh task write it, and only the OK
     * button stores it.
     */
    private boolean mIsNewPhotoAnalysisEnable = false;
    /**
     * Only the refresh task from onResume is kept here so onPause can cancel it. Write tasks
     * started by the buttons are not kept, so they are not cancelled.
     */
    private UpdateSettingTask mUpdateSettingTask;

    /**
     * Shared by both buttons of the first-time dialog; the which argument tells them apart.
     */
    private DialogInterface.OnClickListener mFirstDialogClickListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
                switch (which) {
                    // User declined
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Throughout this activity RESULT_FIRST_USER means declined or cancelled,
                        // and RESULT_OK means accepted or saved.
                        setResult(Activity.RESULT_FIRST_USER);
                        break;

                    // User accepted: enable photo analysis
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write runs in the background; the result is set and the activity
                        // finishes without waiting for it.
                        disableFirstTimeStatus();
                        setResult(Activity.RESULT_OK);
                        break;

                    default:
                        // Just in case
                        setResult(Activity.RESULT_FIRST_USER);
                        break;
                }
                finish();
            }
        }
    };

    /**
     * Runs when the first-time dialog is cancelled, such as by the back key, because
     * showFirstDialog turns off cancelling on outside touches. It is treated the same as No.
     */
    private DialogInterface.OnCancelListener mFirstDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * The action of the launching intent selects the mode.
         * 1. "com.velnenor.photoanalyzer.intent.action.SHOW_FIRST_TIME": first time dialog.
         * 2. "com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING":
         *    configuration setting dialog.
         * 3. Anything else: finish immediately.
         */
        Intent launchingIntent = getIntent();
        // The action may be null; the constant-first equals calls then return false, and the code
        // reaches the finish branch.
        String action = launchingIntent.getAction();

        if ("com.velnenor.photoanalyzer.intent.action.SHOW_FIRST_TIME".equals(action)) {
            showFirstDialog();
        } else if ("com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING".equals(action)) {
            showConfigurationSettingDialog();
        } else {
            // Any other action, or no action, shows nothing. updateConfigurationSettingView also
            // returns early for such an action.
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and on each return to the foreground, reloading the stored value
        // into the switch.
        updateConfigurationSettingView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUpdateSettingTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, and the isCancelled check in
            // onPostExecute guards the same case.
            mUpdateSettingTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Starts a read-only UpdateSettingTask (null input map). Its result copies the stored enable
     * value into mIsNewPhotoAnalysisEnable and the switch. It does this only in configuration mode
     * and only while a dialog exists.
     */
    private void updateConfigurationSettingView() {
        Intent launchingIntent = getIntent();
        String action = launchingIntent.getAction();

        if (!"com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING".equals(action)) {
            return;
        }

        if (mDialog == null) {
            return;
        }

        // The application context keeps the static task from holding a reference to this activity.
        mUpdateSettingTask = new UpdateSettingTask(getApplicationContext(), null) {
            @Override
            protected void onPostExecute(HashMap<String, Boolean> map) {
                if (isCancelled()) {
                    return;
                }

                if (map == null) {
                    return;
                }

                // doInBackground always puts this key with a boolean, so unboxing the value does
                // not fail.
                mIsNewPhotoAnalysisEnable = map.get("photo_analysis_enable");

                // The dialog may have been dismissed while the task ran, so it is checked again
                // before the switch is looked up.
                if (mDialog != null && mDialog.isShowing()) {
                    Switch photoAnalysisSwitch = (Switch)mDialog
                            .findViewById(R.id.switch_for_photo_analysis);
                    photoAnalysisSwitch.setChecked(mIsNewPhotoAnalysisEnable);
                }
            }
        };
        mUpdateSettingTask.execute();
    }

    /**
     * Builds the switch dialog. OK stores mIsNewPhotoAnalysisEnable; Cancel and back discard it.
     */
    private void showConfigurationSettingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.photoanalyzer_dialog_setting_title_txt);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate the page layout
        View settingPage = inflater.inflate(R.layout.configuration_setting, null);

        // View the container of photo analysis switch
        View photoAnalysisLayout = settingPage.findViewById(R.id.enabled_layout_for_photo_analysis);
        // The container is made visible here whatever the layout sets.
        photoAnalysisLayout.setVisibility(View.VISIBLE);

        // set the photo analysis switch
        Switch photoAnalysisSwitch
                = (Switch)settingPage.findViewById(R.id.switch_for_photo_analysis);
        // The initial state is read synchronously from the stored setting. The task started in
        // onResume refreshes it afterwards.
        photoAnalysisSwitch.setChecked(SettingUtility
                .isPhotoAnalysisEnable(getApplicationContext()));
        photoAnalysisSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the choice is recorded; nothing is stored until OK is pressed.
                mIsNewPhotoAnalysisEnable = isChecked;
            }
        });

        // set the dialog view
        dialogBuilder.setView(settingPage);

        // set the cancel listener
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            }
        });

        // set the positive(OK) button
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDialog != null) {
                    HashMap<String, Boolean> inputMap
                            = new HashMap<String, Boolean>(1);
                    inputMap.put("photo_analysis_enable",
                            mIsNewPhotoAnalysisEnable);
                    // The task writes only if the value differs from the stored one. For example,
                    // if the stored value is enabled and the switch is on, nothing is written.
                    UpdateSettingTask task
                            = new UpdateSettingTask(getApplicationContext(), inputMap);
                    task.execute();

                    mDialog.dismiss();
                    mDialog = null;
                    setResult(Activity.RESULT_OK);
                    // finish does not wait for the write task to complete.
                    finish();
                }
            }
        });

        // set the negative(cancel) button
        dialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }
                    }
                });

        // show dialog
        mDialog = dialogBuilder.show();
    }

    /**
     * Builds the first-time yes/no prompt, with both buttons going to mFirstDialogClickListener.
     */
    private void showFirstDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(R.string.photoanalyzer_dialog_bg_run_conf_title_txt);
        dialogBuilder.setMessage(R.string.photoanalyzer_dialog_bg_run_conf_text_txt);
        dialogBuilder.setPositiveButton(android.R.string.yes, mFirstDialogClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, mFirstDialogClickListener);
        dialogBuilder.setOnCancelListener(mFirstDialogCancelListener);

        mDialog = dialogBuilder.create();
        // Touches outside the dialog do not cancel it, so the user must press Yes, No or back.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Call this method, it would disable the first time flag inside DB.
     * And it would save the enabled setting value in DB.
     */
    private void disableFirstTimeStatus() {
        HashMap<String, Boolean> valuesMap
                = new HashMap<String, Boolean>(2);
        // SettingUtility stores false as -1 and true as 1, so this marks the first-time prompt as
        // answered.
        valuesMap.put("photo_analysis_first_time", false);
        valuesMap.put("photo_analysis_enable", true);
        UpdateSettingTask task
                = new UpdateSettingTask(getApplicationContext(), valuesMap);
        task.execute();
    }

    /**
     * AsyncTask class used for updating and getting the status of photo analysis settings.
     * It returns the latest setting values.
     * In doInBackground(), it checks the input map whether the values of settings are changed.<br>
     * If you would like to update the value for setting, the input map must be filled before.<br>
     * If you would like to get latest setting value, the input map must be null.
     */
    private static class UpdateSettingTask
            extends AsyncTask<Void, Void, HashMap<String, Boolean>> {

        /**
         * Cleared at the end of doInBackground so the task does not keep the context after its
         * work is done.
         */
        private Context mContext;
        private HashMap<String, Boolean> mInputMap;

        public UpdateSettingTask(Context context, HashMap<String, Boolean> input) {
            mContext = context;
            mInputMap = input;
        }

        @Override
        protected HashMap<String, Boolean> doInBackground(Void... arg) {
            // The result always holds both keys, carrying the values that apply after any write.
            HashMap<String, Boolean> result = new HashMap<String, Boolean>();

            // Both stored values are read first so that unchanged entries in the input map cause
            // no write.
            boolean firstTimeStatus
                    = SettingUtility.isPhotoAnalysisFirstTimeLaunched(mContext);
            boolean photoAnalysisEnable
                    = SettingUtility.isPhotoAnalysisEnable(mContext);

            if (mInputMap != null) {
                if (mInputMap.containsKey("photo_analysis_first_time")) {
                    // Unboxing means a null value stored under this key would throw
                    // NullPointerException. The callers in this activity always put a non-null
                    // value.
                    boolean newFirstTime
                    = mInputMap.get("photo_analysis_first_time");

                    // Writes only on a change, and updates the local value so the result reflects
                    // the new state.
                    if (firstTimeStatus != newFirstTime) {
                        SettingUtility.setPhotoAnalysisFirstTimeStatus(mContext, newFirstTime);
                        firstTimeStatus = newFirstTime;
                    }
                }

                if (mInputMap.containsKey("photo_analysis_enable")) {
                    boolean newPhotoAnalysisEnable
                            = mInputMap.get("photo_analysis_enable");

                    if (photoAnalysisEnable != newPhotoAnalysisEnable) {
                        // Stored as 1 for true and -1 for false. A read treats any value other
                        // than 1 as disabled.
                        SettingUtility.setPhotoAnalysisEnable(mContext, newPhotoAnalysisEnable);
                        photoAnalysisEnable = newPhotoAnalysisEnable;
                    }
                }
            }

            result.put("photo_analysis_first_time",
                    firstTimeStatus);
            result.put("photo_analysis_enable",
                    photoAnalysisEnable);

            // Releases the context once the work is done; the task is not run again.
            mContext = null;
            return result;
        }
    }
}
