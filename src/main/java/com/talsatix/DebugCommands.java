/*
 * Recognises dialled debug codes and switches the app into debug mode. isDebugCommand, gated by a
 * feature flag, opens an info or configuration screen for a matching prefix. isDebugCode only
 * tests the string. enableDebugMode stores the flag, turns logging on and shows a toast.
 */
package com.talsatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.ConfigurationSettingsActivity;
import com.tortanor.ui.InfoActivity;

public final class DebugCommands extends BaseActivity
{
	@NonNull
	public static String	deviceModel	= "Unknown";

	public static int		state		= 0;

	public static boolean		debugEnabled;
	public static int			retryCount;
	public static int			maxRetries;

	public static boolean isDebugCommand(@Nullable String number)
	{
		if (!FeatureConfig.getBoolean2("featureShow_debugMode"))
		{
			return false;
		}

		if (number == null)
		{
			return false;
		}

		// Prefix match, so trailing characters still count: "*48268487#1" opens the configuration
		// screen here, though isDebugCode rejects it.
		if (number.startsWith("*48268486#") || number.startsWith("48268486@cheatsmodet.tom") || number.startsWith("*#22#"))
		{
			KandyApplication.getInstance().getRecentActivity().startActivity(new Intent(KandyApplication.getInstance().getAppContext(), InfoActivity.class));
			return true;
		}
		else if (number.startsWith("*48268487#"))
		{
			KandyApplication.getInstance().getRecentActivity().startActivity(new Intent(KandyApplication.getInstance().getAppContext(), ConfigurationSettingsActivity.class));
			return true;
		}
		return false;
	}

	public static boolean isDebugCode(@Nullable String number)
	{
		// No feature flag check and no side effects; these are exact matches except "*#22#", which
		// is also a prefix test here.
		boolean result;
		result = number != null && (number.equals("*48268486#") || number.equals("48268486@cheatsmodet.tom") || number.equals("*48268487#") || number.startsWith
				("*#22#"));
		return result;
	}

	public static void enableDebugMode(@NonNull SharedPreferences preferences)
	{
		SharedPreferences.Editor editor = preferences.edit();

		final String message = "Debug  mode " +
								" enabled ";
		editor.putBoolean("DEBUG_MODE_STATE", true);
		// commit writes synchronously, so the flag is stored before logging is switched on.
		editor.commit();
		if (FeatureConfig.isLogsEnabled() == false)
		{
			FeatureConfig.setLogsEnabled(true);
			KandyApplication.getInstance().getStartPreferences();
			LogManager.reset();
		}
		com.ixroto.kandy.api.KandySdk.getLogger();
		com.ixroto.kandy.api.d.LogSettings.a(5);
		// The toast is posted to the main looper, so this method can be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(KandyApplication.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
