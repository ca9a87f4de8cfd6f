/*
 * Supplies the rows of the favorites home-screen widget. onDataSetChanged loads the favorite
 * contacts from the database table and caches their count. getViewAt turns one contact into a cell
 * with its name, call-type icon, photo and online marker, plus the extras a tap should carry.
 * items stays null until onDataSetChanged has run.
 */
package com.tortanor.ui.favoriteswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.DatabaseHelper;
import com.talsatix.db.FavoritesTable;
import com.talsatix.helpers.CallActionHelper;
import com.talsatix.ui.addressbook.ImageDownloader;

import java.util.ArrayList;

public final class FavoritesWidgetFactory implements RemoteViewsService.RemoteViewsFactory
{

	@Nullable
	private Context context = null;

	private ArrayList<GsmContact> items;

	private int widgetId;

	public FavoritesWidgetFactory(Context context, @NonNull Intent intent)
	{
		this.context = context;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate()
	{

	}

	@Override
	public void onDataSetChanged()
	{
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "fring.db");
		FavoritesTable favoritesTable = (FavoritesTable) dbHelper.getTable("Favorites_Table");
		// The current contact ids are passed to getFavorites, and the result replaces the whole
		// list on every refresh.
		items = favoritesTable.getFavorites(ContactsManager.getAllContactIds());
		count = items.size();
	}

	@Override
	public void onDestroy()
	{
	}

	/**
	 * Stays 0 until onDataSetChanged has run, so the host requests no rows while items is still
	 * null.
	 */
	private int count = 0;

	@Override
	public int getCount()
	{
		return count;
	}

	@NonNull
	@Override
	public RemoteViews getViewAt(int position)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_cell);
		rv.setTextViewText(android.R.id.text1, items.get(position).getName());
		rv.setImageViewResource(R.id.contacsIcon, CallActionHelper.getActionIconRes(items.get(position).getCallType()));
		if (items.get(position).isOnline())
		{
			rv.setViewVisibility(R.id.widget_fring_logo, View.VISIBLE);
		}
		else
		{
			rv.setViewVisibility(R.id.widget_fring_logo, View.GONE);
		}
		// Falls back to the bundled widget icon when no photo is returned for the contact id.
		Bitmap bitmap = ImageDownloader.loadNativeContactImage(Long.toString(items.get(position).getContactId()));
		if (bitmap == null)
		{
			rv.setImageViewResource(R.id.image, R.drawable.widget_icon);
		}
		else
		{
			rv.setImageViewBitmap(R.id.image, bitmap);
		}
		// The fill-in intent carries only extras. They are merged into the pending-intent template
		// that WidgetProvider sets on the list, so a tap opens that template's activity with this
		// contact's details.
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("widget_action_detail", items.get(position).getCallType().toInt());
		extras.putString("buddyUserId", items.get(position).getUserId().toString());
		extras.putLong("buddyContactId", items.get(position).getContactId());
		extras.putBoolean("is_fring_user", items.get(position).isOnline());
		intent.putExtras(extras);
		rv.setOnClickFillInIntent(R.id.widget_cell, intent);

		return rv;
	}

	@Nullable
	@Override
	public RemoteViews getLoadingView()
	{
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, not contact ids, and hasStableIds is false, so an id names a row
		// only until the list is reloaded.
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}
}
