package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.pm.PackageInfo;

/**
 * Public interface for receiving the result of an update check.
 */
public interface VersionCall {
    /**
     * Method called upon completion of gathering of latest version from the Play Store.
     *
     * @param packageInfo   package info of application
     * @param latestVersion Version information fetched from the Play Store.
     * @param updateTime    time information fetched from the Play Store.
     * @param updateNeeded  Boolean to indicate if a new version is available or not.
     */
    void onResult(PackageInfo packageInfo, String latestVersion, String updateTime, boolean updateNeeded);
}
