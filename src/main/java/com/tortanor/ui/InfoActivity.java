/*
 * Lists diagnostic rows in a ListView backed by a SimpleAdapter over one map per row:
 * environments, outcall path, configuration download id, device id, a video stats toggle and, when
 * connected, the server address. Clicks are handled by list position: row 0 opens
 * AdminSettingsActivity, and row 4 opens a managed dialog whose choice sets
 * DebugCommands.debugEnabled. Opening the screen also calls DebugCommands.enableDebugMode with the
 * start preferences.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talsatix.KandyApplication;
import com.talsatix.DebugCommands;
import com.talsatix.R;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.tortanor.AdminSettingsActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An activity presenting a menu to selectively view some internal implementation
 * status, as well as allow the user to switch between different configurations.
 */
public class InfoActivity extends ListActivity {

	/**
	 * Map keys shared by the row maps and the SimpleAdapter; only titleKey and descriptionKey are
	 * displayed.
	 */
	private final String titleKey = "Title";
	private final String descriptionKey = "Description";
	private final String idKey = "ID";
	private final String environmentsKey = "Environments";

	/**
	 * Row ids stored in the row maps; videoStatsId is also the dialog id passed to showDialog and
	 * matched in onCreateDialog.
	 */
	private final int environmentsId = 0;
	private final int reservedIdOne = 1;
	private final int reservedIdTwo = 2;
	private final int reservedIdThree = 3;
	private final int fringOutPathId = 4;
	private final int downloadIdId = 5;
	private final int imeiId = 6;
	private final int videoStatsId = 7;
	private final int miniServerId = 8;

	/**
	 * One map per list row, in display order; click handling depends on this order.
	 */
	@NonNull
	private ArrayList<Map<String, Object>> items;

	public InfoActivity() {
		items = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<String, Object> environemntsInfo = new HashMap<String, Object>();
		environemntsInfo.put(environmentsKey, environmentsId);
		// The Environments row's title is the key string itself, "Environments".
		environemntsInfo.put(titleKey, environmentsKey);
		environemntsInfo.put(descriptionKey, "Switch between environments");
		items.add(environemntsInfo);

		Map<String, Object> fringOutPathInfo = new HashMap<String, Object>();
		fringOutPathInfo.put(idKey, fringOutPathId);
		fringOutPathInfo.put(titleKey, "OutCall Path");
		fringOutPathInfo.put(descriptionKey, FeatureConfig.getString("url_self_care"));
		items.add(fringOutPathInfo);

		Map<String, Object> downloadIdInfo = new HashMap<String, Object>();
		downloadIdInfo.put(idKey, downloadIdId);
		downloadIdInfo.put(titleKey, "Download Id");
		downloadIdInfo.put(descriptionKey, FeatureConfig.getConfigVersion());
		items.add(downloadIdInfo);

		Map<String, Object> imeiInfo = new HashMap<String, Object>();
		imeiInfo.put(idKey, imeiId);
		imeiInfo.put(titleKey, "IMEI");
		imeiInfo.put(descriptionKey, KandyApplication.getDeviceId());
		items.add(imeiInfo);

		Map<String, Object> videoStatsInfo = new HashMap<String, Object>();
		videoStatsInfo.put(idKey, videoStatsId);
		videoStatsInfo.put(titleKey, "Video Stats");
		videoStatsInfo.put(descriptionKey, "Click here to show/hide video stats.");
		items.add(videoStatsInfo);

		// The server row is added only when a connection manager exists and the connection is up;
		// an UnknownHostException drops it. As the last row, leaving it out shifts no other
		// position.
		if (KandyApplication.getInstance().getConnectionManager() != null
				&& FringConnectionManager.isConnected()) {
			try {
				String mini = FringConnectionManager.getServerAddress().toString();
				Map<String, Object> miniServerIp = new HashMap<String, Object>();
				miniServerIp.put(idKey, miniServerId);
				miniServerIp.put(titleKey, "MiniServer");
				miniServerIp.put(descriptionKey, mini);
				items.add(miniServerIp);
			} catch (UnknownHostException e) {

			}
		}

		// Each row's title and description fill textView1 and textView2 of info_item.
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.info_item, new String[] {
				titleKey, descriptionKey }, new int[] { R.id.textView1, R.id.textView2 });
		this.setListAdapter(adapter);

		DebugCommands.enableDebugMode(KandyApplication.getInstance().getStartPreferences());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Cases are list positions, not the stored ids, so inserting a row before Video Stats
		// would move it off position 4.
		switch (position) {
			case 0: {
				Intent environmentsIntent = new Intent(this, AdminSettingsActivity.class);
				startActivity(environmentsIntent);
				break;
			}

			// the "Video Stats" row is the fifth entry of the list
			case 4: {
				showDialog(videoStatsId);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		AlertDialog.Builder builder;
		switch (id) {
			// videoStatsId is a final int with a constant initializer, so it is a compile-time
			// constant and can serve as a case label. Managed dialogs are created once per id and
			// reused on later showDialog calls.
			case videoStatsId:
				// This local array shadows the items field and holds only the two dialog choices.
				final CharSequence[] items = { "Show", "Hide" };

				builder = new AlertDialog.Builder(this);
				builder.setTitle("Choose the log mode");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Choice 0 sets the static debug flag to true and choice 1 sets it to
						// false; the dialog offers no other choices.
						switch (item) {
							case 0:
								DebugCommands.debugEnabled = true;
								break;
							case 1:
								DebugCommands.debugEnabled = false;
								break;
						}
					}
				});
				result = builder.create();
				break;
			default:
				// Other ids fall back to the superclass.
				result = super.onCreateDialog(id);
		}
		return result;
	}
}
