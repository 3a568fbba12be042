/*
 * Decides whether the store version fetched by the update check is newer than the installed
 * package. isUpdateAvailable first rejects a case-insensitive exact match, and then
 * compareVersionStrings picks one of two tests. When the store string is numeric once its dots are
 * removed, compareSegments pads both dot-split segment lists and compares running concatenated
 * prefixes. Otherwise compareDates compares the installed package's last update time with the
 * store's update date through TimeUtils. Number and date parse failures are caught and printed
 * rather than thrown to the caller.
 */
package com.lorsaria.maxbatteryoptimizer.checkupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lorsaria.maxbatteryoptimizer.utils.TimeUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class VersionComparator {

    static boolean isUpdateAvailable(Context currentContext, PackageInfo packageInfo, String passedVersion, String updateTime) {
        String appCurrentVersion = packageInfo.versionName;
        // lastUpdateTime is a millisecond long turned into a string, which compareDates parses
        // back with Long.valueOf.
        String appCurrentUpdateTime = String.valueOf(packageInfo.lastUpdateTime);

        // Equal names short-circuit to false before any parsing, so "1.0" against "1.0" never
        // reaches the comparison.
        return !appCurrentVersion.equalsIgnoreCase(passedVersion) && compareVersionStrings(appCurrentVersion, passedVersion, appCurrentUpdateTime, updateTime);
    }

    private static boolean compareVersionStrings(String appCurrentVersion, String latestVersionFromPlayStore, String appCurrentUpdateTime, String latestUpdateTime) {
        boolean updateAvailable = false;

        long latestVersionAsLong = 0;
        try {
            // Dots are stripped and the rest is parsed as an int, so "1.2.3" gives 123 and takes
            // the segment path. A non-numeric string, "0.0", or a value past int range leaves 0
            // and falls back to the dates.
            latestVersionAsLong = Integer.parseInt(latestVersionFromPlayStore.replace(".", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (latestVersionAsLong > 0) {
            String[] appCurrentVersionArray = appCurrentVersion.split("\\.");

            String[] latestAppVersionArray = latestVersionFromPlayStore.split("\\.");

            // The segments are copied into LinkedLists because compareSegments appends elements,
            // and adding to a fixed-size Arrays.asList list would throw.
            LinkedList<String> appVersionSegments = new LinkedList<>(Arrays.asList(appCurrentVersionArray));
            LinkedList<String> latestVersionSegments = new LinkedList<>(Arrays.asList(latestAppVersionArray));

            updateAvailable = compareSegments(appVersionSegments, latestVersionSegments);
        } else {
            // Latest version is not numeric, so compare the update dates instead
            updateAvailable = compareDates(appCurrentUpdateTime, latestUpdateTime);
        }

        return updateAvailable;
    }

    private static boolean compareDates(String appCurrentUpdateTime, String latestUpdateTime) {
        String installedAppUpdateDate = "";

        try {
            // The installed time is formatted with formatDate and then parsed back with
            // parseDateToMillis, the same parser used for the store date. If Long.valueOf fails,
            // the string stays empty and the result is false.
            installedAppUpdateDate = TimeUtils.formatDate(Long.valueOf(appCurrentUpdateTime));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        boolean updateAvailable = false;

        if (!TextUtils.isEmpty(installedAppUpdateDate)) {
            long installedUpdateMillis = 0;
            long latestUpdateMillis = 0;

            try {
                installedUpdateMillis = TimeUtils.parseDateToMillis(installedAppUpdateDate);
                latestUpdateMillis = TimeUtils.parseDateToMillis(latestUpdateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If either parse throws, latestUpdateMillis stays 0, which does not exceed a
            // non-negative installed value, so no update is reported.
            if (latestUpdateMillis > installedUpdateMillis) {
                updateAvailable = true;
            }
        }
        return updateAvailable;
    }

    private static boolean compareSegments(List<String> appVersionSegments, List<String> latestVersionSegments) {
        // Check if update is available, comparing first digit
        try {
            // A larger leading store segment settles it at once: store "3.0" against installed
            // "2.9" returns true. A smaller or unparsable one falls through to padding and the
            // prefix loop.
            int first = Integer.parseInt(latestVersionSegments.get(0));
            int second = Integer.parseInt(appVersionSegments.get(0));

            if (first > second) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Version has multiple segments, pad for comparison
        if (appVersionSegments.size() > latestVersionSegments.size()) {
            try {
                for (int n = 0; n < appVersionSegments.size() - 1; n++) {
                    int first = 0;

                    if (n <= latestVersionSegments.size() - 1) {
                        first = latestVersionSegments.get(n).length();
                    }

                    int second = appVersionSegments.get(n).length();

                    if (second > first) {
                        for (int j = 0; j < second; j++) {
                            // Further to the right of the fragment,
                            // so lets add pad as needed
                            if (j == first) {
                                int b = first - j;

                                if (b < 0) {
                                    b = 0;
                                }

                                StringBuilder sb = null;

                                if (n <= latestVersionSegments.size() - 1) {
                                    sb = new StringBuilder(latestVersionSegments.get(n));
                                } else {
                                    sb = new StringBuilder();
                                }

                                for (int z = 0; z <= b; z++) {
                                    sb.append("0");
                                }

                                // first is 0 when the segment is absent, so the padded value is
                                // appended at the end; otherwise it replaces the segment at n.
                                if (first == 0) {
                                    latestVersionSegments.add(sb.toString());
                                } else {
                                    latestVersionSegments.set(n, sb.toString());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (appVersionSegments.size() < latestVersionSegments.size()) {
            try {
                for (int n = 0; n < latestVersionSegments.size(); n++) {
                    int first = 0;

                    if (n <= appVersionSegments.size() - 1) {
                        first = appVersionSegments.get(n).length();
                    }

                    int second = latestVersionSegments.get(n).length();

                    if (first < second) {
                        for (int j = 0; j < second; j++) {
                            // Further to the right of the fragment,
                            // so lets add pad as needed
                            if (j == first) {
                                int b = first - j;

                                if (b < 0) {
                                    b = 0;
                                }

                                StringBuilder sb = null;
                                if (n <= appVersionSegments.size() - 1) {
                                    sb = new StringBuilder(appVersionSegments.get(n));
                                } else {
                                    sb = new StringBuilder();
                                }

                                for (int z = 0; z <= b; z++) {
                                    sb.append("0");
                                }

                                if (first == 0) {
                                    appVersionSegments.add(sb.toString());
                                } else {
                                    appVersionSegments.set(n, sb.toString());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Running values are built by concatenating segments, so "1.2.3" gives 1, 12, then 123.
        // The first prefix that differs decides: a smaller installed one means an update, a larger
        // one means none. A failed parse, an int overflow or a missing store segment keeps the
        // previous value.
        boolean updateAvailable = false;
        try {
            // Everything is padded out, so parse into int values
            int i = 0;
            int installedVersionSegmentValue = 0;
            int latestVersionSegmentValue = 0;

            // Iterates installed segments only. Installed "2.1" against store "1.10" stops at 2/1
            // and returns false.
            for (String currentSegment : appVersionSegments) {
                if (i == 0) {
                    // First segment is parsed directly
                    try {
                        installedVersionSegmentValue = Integer.parseInt(appVersionSegments.get(i));
                    } catch (Exception e) {
                    }

                    try {
                        latestVersionSegmentValue = Integer.parseInt(latestVersionSegments.get(i));

                    } catch (Exception e) {
                    }
                } else {
                    // Append this segment to the running value
                    try {
                        String currentTotalStringValue = String.valueOf(installedVersionSegmentValue);

                        // Concatenation drops leading zeros from the running value: installed
                        // "0.5" starts at 0, becomes "05" and parses as 5.
                        installedVersionSegmentValue = Integer.valueOf(currentTotalStringValue.concat(appVersionSegments.get(i)));
                    } catch (Exception e) {
                    }

                    try {
                        String currentTotalStringValue = String.valueOf(latestVersionSegmentValue);

                        latestVersionSegmentValue = Integer.valueOf(currentTotalStringValue.concat(latestVersionSegments.get(i)));
                    } catch (Exception e) {
                    }
                }

                // Equal prefixes move on to the next segment, and if every prefix matches, the
                // result stays false.
                if (installedVersionSegmentValue < latestVersionSegmentValue) {
                    updateAvailable = true;
                    break;
                } else if (installedVersionSegmentValue > latestVersionSegmentValue) {
                    break;
                }

                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateAvailable;
    }
}
