package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lorsaria.maxbatteryoptimizer.utils.TimeUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads the package's Play Store details page off the main thread. It then reports one of the
 * result codes below to resultListener from onPostExecute.
 */
class ASyncCheck extends AsyncTask<String, Integer, Integer> {

    private final int codeSuccess = 0;
    private final int codeUpToDate = 1;
    private final int codeNetworkError = 2;
    private final int codeUnpublished = 3;
    private final int codeStoreError = 4;
    private PackageInfo packageInfo;
    private String latestVersion;
    private String updateTime;
    private ASyncCheckResult resultListener;
    private VersionCall versionCall;

    /**
     * Public constructor that sets the result handler, the package info to check and the version callback.
     */
    public ASyncCheck(ASyncCheckResult resultListener, PackageInfo installedPackage, VersionCall handler) {
        this.resultListener = resultListener;
        packageInfo = installedPackage;
        versionCall = handler;
    }

    /**
     * The meat of this class, reads HTML code and flags an update notice if neccessary.
     *
     * @param params Not in use.
     * @return Integer corresponding to a flag in this class.
     */
    @Override
    protected Integer doInBackground(String... params) {
        // Connect and read HTML
        try {
            Document currentHTMLSource = Jsoup.connect(System.getProperty("store.details.url", "https://play.google.com/store/apps/details?id=") + packageInfo.packageName)
                    .get();

            Elements allPassedDivElements = currentHTMLSource.getElementsByTag("div");

            // Single-element arrays let the lambda below update values that the compiler requires
            // to be effectively final.
            final Element[] lastUpdatedRow = {null};
            final Element[] currentVersionRow = {null};
            final int[] foundCount = {0};

            // stream needs API 24 (N). It runs in order on one thread, like the plain loop below,
            // and skips the rest once both labels have been seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // using java 8
                allPassedDivElements.stream().forEach(eachDiv -> {
                    if (foundCount[0] == 2) {
                        return;
                    }

                    if (eachDiv.text().equalsIgnoreCase("updated")) {
                        lastUpdatedRow[0] = eachDiv.parent();
                        foundCount[0] = foundCount[0] + 1;
                    }

                    if (eachDiv.text().equalsIgnoreCase("current version")) {
                        currentVersionRow[0] = eachDiv.parent();
                        foundCount[0] = foundCount[0] + 1;
                    }
                });
            } else {
                for (Element eachDiv : allPassedDivElements) {
                    if (eachDiv.text().equalsIgnoreCase("updated")) {
                        lastUpdatedRow[0] = eachDiv.parent();
                        foundCount[0] = foundCount[0] + 1;
                    }

                    if (eachDiv.text().equalsIgnoreCase("current version")) {
                        currentVersionRow[0] = eachDiv.parent();
                        foundCount[0] = foundCount[0] + 1;
                    }

                    if (foundCount[0] == 2) {
                        break;
                    }
                }
            }

            // get value of last update date
            String lastUpdatedDateString = lastUpdatedRow[0].getElementsByTag("span").get(0).text();
            // get value of last version
            latestVersion = currentVersionRow[0].getElementsByTag("span").get(0).text();

            // format last updated date to standard
            if (lastUpdatedDateString != null) {
                updateTime = TimeUtils.formatShortDate(lastUpdatedDateString);
            }

            // A version with no parsed date yields codeStoreError, a version with a date yields
            // codeSuccess, and no version yields codeUnpublished.
            if (latestVersion != null) {
                if (updateTime == null) {
                    return codeStoreError;
                } else if (updateTime != null) {
                    return codeSuccess;
                } else if (latestVersion != null) {
                    return isValidVersion(latestVersion) == true ? codeSuccess : codeStoreError;
                } else return codeSuccess;
            } else {
                return codeUnpublished;
            }
        } catch (UnknownHostException e) {
            return codeNetworkError;
        } catch (HttpStatusException e) {
            return codeUnpublished;
        } catch (IOException e) {
            return codeNetworkError;
        }
    }

    /**
     * Method to flag the result handler after determining if an update notice is necessary or not.
     *
     * @param result Integer holding one of the result codes of this class.
     */
    @Override
    protected void onPostExecute(Integer result) {
        // The version is passed on only if it parses as an int once the dots are removed. "1.2.3"
        // becomes 123 and is kept. Text, or a digit string too long for an int, is sent as "0".
        if (result == codeSuccess) {
            if (!TextUtils.isEmpty(latestVersion)) {
                try {
                    Integer.parseInt(latestVersion.replace(".", ""));
                    resultListener.onVersionFetched(packageInfo, latestVersion, updateTime, versionCall);
                } catch (NumberFormatException e) {
                    resultListener.onVersionFetched(packageInfo, "0", updateTime, versionCall);
                }
            } else
                resultListener.onVersionFetched(packageInfo, "0", updateTime, versionCall);
        } else if (result == codeNetworkError) {
            resultListener.onNetworkError(packageInfo, versionCall);
        } else if (result == codeUpToDate) {
            resultListener.onNoUpdateFound(packageInfo, versionCall);
        } else if (result == codeUnpublished) {
            resultListener.onUnpublished(packageInfo, versionCall);
        } else if (result == codeStoreError) {
            resultListener.onStoreError(packageInfo, versionCall);
        }
    }

    /**
     * String.matches needs the whole string to match. Only five-character strings with a digit in
     * the middle pass, so "1.2.3" matches but "1.10.2" does not.
     */
    private boolean isValidVersion(String version) {
        if (version.matches("..[0-9]..")) {
            return true;
        } else {
            return false;
        }
    }
}
