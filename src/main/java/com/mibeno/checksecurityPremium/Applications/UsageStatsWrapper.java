package com.mibeno.checksecurityPremium.Applications;

import android.app.usage.UsageStats;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Immutable row data. usageStats is null for an app with no usage in the queried period.
 */
public final class UsageStatsWrapper implements Comparable<UsageStatsWrapper>{
    private final UsageStats usageStats;
    private final Drawable appIcon;
    private final String appName;

    public UsageStatsWrapper(UsageStats usageStats, Drawable appIcon, String appName) {
        this.usageStats = usageStats;
        this.appIcon = appIcon;
        this.appName = appName;
    }

    public UsageStats getUsageStats() {
        return usageStats;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    /*
    This method serves to order applications by date of last use,
    If an application has never been used in reality it will be located at the bottom of the app list,
    if an application has two occurrences, the most recent will be located above the less recent
     */
    @Override
    public int compareTo(@NonNull UsageStatsWrapper usageStatsWrapper) {
        // Null stats sort after all others, and two nulls compare equal.
        if (usageStats == null && usageStatsWrapper.getUsageStats() != null) {
            return 1;
        }

        if (usageStatsWrapper.getUsageStats() == null && usageStats != null) {
            return -1;
        }

        if (usageStatsWrapper.getUsageStats() == null && usageStats == null) {
            return 0;
        }

        // Arguments are reversed for descending order: lastTimeUsed 2000 sorts before 1000.
        return Long.compare(usageStatsWrapper.getUsageStats().getLastTimeUsed(), usageStats.getLastTimeUsed());
    }
}
