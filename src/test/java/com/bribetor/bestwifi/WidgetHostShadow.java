package com.bribetor.bestwifi;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's widget host drops updates sent by provider, and partial ones; as a launcher's host
 * would, this one applies them to every widget of that provider, a partial one merged into the
 * views that the widget last got.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
	private final Map<Integer, RemoteViews> lastViews = new HashMap<>();

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@Override
	@Implementation
	protected void updateAppWidget(int appWidgetId, RemoteViews views) {
		lastViews.put(appWidgetId, views);
		super.updateAppWidget(appWidgetId, views);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int appWidgetId : appWidgetIds) {
			RemoteViews merged = lastViews.get(appWidgetId).clone();
			merged.mergeRemoteViews(views);
			updateAppWidget(appWidgetId, merged);
		}
	}
}
