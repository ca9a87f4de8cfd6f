/*
 * Bound service that hands the widget host a FavoritesWidgetFactory built from the application
 * context and the request intent, which carries the widget id.
 */
package com.tortanor.ui.favoriteswidget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {


	@NonNull
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new FavoritesWidgetFactory(getApplicationContext(), intent);
	}
}
