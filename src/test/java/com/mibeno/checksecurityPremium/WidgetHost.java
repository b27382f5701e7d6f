/*
 * The launcher's part that Robolectric's AppWidgetManager shadow lacks: updateAppWidget(ComponentName,
 * views), what SpyWidget.pushWidgetUpdate calls, redraws every widget of that provider, as the
 * system's AppWidgetService does. Tests put it in with @Config(shadows = WidgetHost.class).
 */
package com.mibeno.checksecurityPremium;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
