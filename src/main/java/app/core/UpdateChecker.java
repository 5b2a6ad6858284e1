/*
 * Checks Google Play for a newer version of the app and, when one is available and a flexible
 * update is allowed, tells the user and starts the flexible update flow. The AsyncTask background
 * step only issues the asynchronous info request; its success listener does the check and starts
 * the update.
 */
package app.core;

import android.app.Activity;
import android.content.IntentSender;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.utils.AppUtils;

public class UpdateChecker extends AsyncTask {

    private Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog is shown and the update flow started right away, without waiting for the user to
     * answer.
     */
    private void promptUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfoTask,
                              AppUpdateInfo result) {
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            AppUtils.showErrorDialog(activity, activity.getString(R.string.want_update));
            startUpdate(activity, appUpdateManager, appUpdateInfoTask);
        }
    }

    /**
     * Called only from the success listener, so the task has already completed and getResult()
     * returns its info.
     */
    private void startUpdate(Activity activity, AppUpdateManager appUpdateManager,
                             Task<AppUpdateInfo> appUpdateInfoTask) {
        if (activity == null || appUpdateManager == null || appUpdateInfoTask == null) {
            return;
        }
        AppUpdateInfo appUpdateInfo = appUpdateInfoTask.getResult();
        if (appUpdateInfo == null) {
            return;
        }
        try {
            // 39314 is the request code that identifies this flow in the activity's result
            // callback.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                    AppUpdateType.FLEXIBLE, activity, 39314);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * True means the info request was issued, not that an update exists; false means no usable
     * activity.
     */
    protected Boolean checkForUpdate(Void... param) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(
                result ->
                        promptUpdate(appUpdateManager, appUpdateInfoTask, result)
        );
        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The background thread only starts the request; the result arrives later through the
        // listener.
        return checkForUpdate();
    }
}
