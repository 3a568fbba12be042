/*
 * Connects the background store check to the caller's VersionCall. checkForUpdate starts an
 * ASyncCheck with this object as listener, and its outcome arrives through the ASyncCheckResult
 * methods. Those forward to the UpdateCheckerResult methods also implemented here, which finally
 * call versionCall.onResult. A fetched version goes through VersionComparator to set updateNeeded,
 * while error outcomes pass an empty version and an error name in the updateTime slot.
 */
package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.Context;
import android.content.pm.PackageInfo;

public class UpdateChecker implements ASyncCheckResult, UpdateCheckerResult {
    private Context context;
    private UpdateCheckerResult resultHandler;
    private ASyncCheckResult asyncResult;

    /**
     * Public constructor that initializes the context and creates new instances of the result handlers.
     *
     * @param passedContext Context where this method is being called.
     */
    public UpdateChecker(Context passedContext) {
        context = passedContext;
        // Both handler fields point at this instance, so every callback routes back into the
        // methods below.
        asyncResult = this;
        resultHandler = this;
    }

    /**
     * Public method that executes a new ASyncCheck task for the given package.
     *
     * @param packageInfo Package info of the package to check for update notices.
     */
    public void checkForUpdate(PackageInfo packageInfo, VersionCall versionCall) {
        // Each call creates a new task, since an AsyncTask instance runs only once. Results come
        // back through onPostExecute on the main thread.
        new ASyncCheck(asyncResult, packageInfo, versionCall).execute();
    }

    @Override
    public void onVersionFetched(PackageInfo packageInfo, String passedVersion, String updateTime, VersionCall versionCall) {
        boolean updateAvailable = VersionComparator.isUpdateAvailable(context, packageInfo, passedVersion, updateTime);

        if (updateAvailable) {
            resultHandler.onUpdateAvailable(packageInfo, passedVersion, updateTime, versionCall);
        } else {
            resultHandler.onUpToDate(packageInfo, passedVersion, updateTime, versionCall);
        }
    }

    @Override
    public void onNoUpdateFound(PackageInfo packageInfo, VersionCall versionCall) {
        resultHandler.onNoUpdate(packageInfo, versionCall);
    }

    @Override
    public void onNetworkError(PackageInfo packageInfo, VersionCall versionCall) {
        resultHandler.reportNetworkError(packageInfo, versionCall);
    }

    @Override
    public void onUnpublished(PackageInfo packageInfo, VersionCall versionCall) {
        resultHandler.reportUnpublished(packageInfo, versionCall);
    }

    @Override
    public void onStoreError(PackageInfo packageInfo, VersionCall versionCall) {
        resultHandler.reportStoreError(packageInfo, versionCall);
    }

    @Override
    public void onUpdateAvailable(PackageInfo packageInfo, String latestVersion, String updateTime, VersionCall versionCall) {
        versionCall.onResult(packageInfo, latestVersion, updateTime, true);
    }

    @Override
    public void onUpToDate(PackageInfo packageInfo, String latestVersion, String updateTime, VersionCall versionCall) {
        versionCall.onResult(packageInfo, latestVersion, updateTime, false);
    }

    /**
     * No onResult is sent for this outcome, so the VersionCall hears nothing back.
     */
    @Override
    public void onNoUpdate(PackageInfo packageInfo, VersionCall versionCall) {

    }

    @Override
    public void reportNetworkError(PackageInfo packageInfo, VersionCall versionCall) {
        // Callers tell errors apart by the updateTime string ("NetworkError", "Unpublished" or
        // "StoreError"), each sent with an empty version and updateNeeded false.
        versionCall.onResult(packageInfo, "", "NetworkError", false);
    }

    @Override
    public void reportUnpublished(PackageInfo packageInfo, VersionCall versionCall) {
        versionCall.onResult(packageInfo, "", "Unpublished", false);
    }

    @Override
    public void reportStoreError(PackageInfo packageInfo, VersionCall versionCall) {
        versionCall.onResult(packageInfo, "", "StoreError", false);
    }
}
