/*
 * For each widget instance, attaches a list adapter backed by WidgetService and a click template
 * that opens SplashActivity marked as launched from the widget. It then pushes the layout to the
 * widget manager.
 */
package com.tortanor.ui.favoriteswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.talsatix.R;
import com.tortanor.ui.SplashActivity;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds)
	{
		int n = appWidgetIds.length;

		for (int i = 0; i < n; i++)
		{
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Putting the intent's own URI into its data makes the intents for different widget
			// ids unequal, because intent equality ignores extras. Without this, the system could
			// reuse one adapter for every widget.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);

			widget.setRemoteAdapter(appWidgetIds[i], R.id.words, intent);

			Intent namesIntent = new Intent(context, SplashActivity.class);
			namesIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			namesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			namesIntent.putExtra("launched_from_widget", true);
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every
			// widget, with its extras refreshed on each pass.
			PendingIntent goToNamesIntent = PendingIntent.getActivity(context, 0, namesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			widget.setPendingIntentTemplate(R.id.words, goToNamesIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
