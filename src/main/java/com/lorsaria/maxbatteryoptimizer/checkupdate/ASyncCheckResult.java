package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.pm.PackageInfo;

/**
 * Public interface for receiving the result from ASyncCheck.
 */
public interface ASyncCheckResult {

    /**
     * Method called when the version information was read from the Play Store.
     */
    void onVersionFetched(PackageInfo packageInfo, String result, String lastUpdate, VersionCall versionCall);

    /**
     * Method called to indicate that a new version is not available on the Play Store.
     *
     * @param packageInfo package info of application
     * @param versionCall version call
     */
    void onNoUpdateFound(PackageInfo packageInfo, VersionCall versionCall);

    /**
     * Method called to indicate that there is a problem with Internet connection.
     */
    void onNetworkError(PackageInfo packageInfo, VersionCall versionCall);

    /**
     * Method called to indicate that this app is not published on Play Store.
     */
    void onUnpublished(PackageInfo packageInfo, VersionCall versionCall);

    /**
     * Method called to indicate that there was a problem with the data from the Play Store.
     */
    void onStoreError(PackageInfo packageInfo, VersionCall versionCall);
}
