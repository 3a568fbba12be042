/*
 * Second-stage callbacks that UpdateChecker implements and invokes on itself: the first two carry
 * the fetched version and update time, and the rest carry only the package and the VersionCall to
 * notify.
 */
package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.pm.PackageInfo;

interface UpdateCheckerResult {
    void onUpdateAvailable(PackageInfo packageInfo, String latestVersion, String updateTime, VersionCall versionCall);

    void onUpToDate(PackageInfo packageInfo, String latestVersion, String updateTime, VersionCall versionCall);

    void onNoUpdate(PackageInfo packageInfo, VersionCall versionCall);

    void reportNetworkError(PackageInfo packageInfo, VersionCall versionCall);

    void reportUnpublished(PackageInfo packageInfo, VersionCall versionCall);

    void reportStoreError(PackageInfo packageInfo, VersionCall versionCall);
}
