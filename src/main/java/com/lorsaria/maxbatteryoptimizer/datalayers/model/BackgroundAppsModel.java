/*
 * Describes one app for the optimize list. The first constructor makes an entry with no known pid;
 * the second adds a pid, a stop method and a selection state. Only selected and visible change
 * after construction, as the user ticks entries or the list hides them.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

import android.graphics.drawable.Drawable;

/**
 * A running user app as the optimize list and the stop overlays show it.
 */
public class BackgroundAppsModel {
    /**
     * -1 marks an entry made without a pid, so a pid-based stop has nothing to use.
     */
    private int processId = -1;
    private final String packageName;
    private final String appName;
    private final Drawable appIcon;
    /** True when the app is stopped by package (killBackgroundProcesses), false by its pid. */
    private boolean process;
    private boolean selected;
    /**
     * Set by both constructors; the second always passes true.
     */
    private boolean visible = true;

    public BackgroundAppsModel(String packageName, String appName, Drawable appIcon, boolean visible) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.visible = visible;
    }

    /**
     * Chains to the first constructor for the shared fields, then overwrites the pid default of
     * -1.
     */
    public BackgroundAppsModel(int processId, String packageName, String appName, Drawable appIcon,
                               boolean process, boolean selected) {
        this(packageName, appName, appIcon, true);
        this.processId = processId;
        this.process = process;
        this.selected = selected;
    }

    public int getProcessId() {
        return processId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public boolean isProcess() {
        return process;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
