/*
 * Base activity for the no-code registration screens. Creating one marks the application as
 * pending validation and records a screen view. Subclasses can send the user back to the
 * registration screen, and getNoCodeClass picks which no-code screen to open.
 */
package com.tortanor.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;

public class BaseUserNoCodeActivity extends BaseUserRegistrationDialogActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.PENDING_VALIDATION);

		GoogleAnalyticsManager.trackScreenViewByType(CallEvent.VIEW_NO_CODE_SCREEN, ReportCategory.SCREEN_VIEWS);
	}

	@NonNull
	static Class getNoCodeClass()
	{
		// The email registration screen is chosen when registration_with_email is on; otherwise
		// the no-SMS-code screen is chosen.
		if (FeatureConfig.getBoolean2("registration_with_email"))
		{
			return UserEmailRegistrationActivity.class;
		}
		else
		{
			return UserNoSmsCodeActivity.class;
		}
	}

	protected void closeActivityAndGoToRegistration()
	{
		Intent intent = new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
		// When the registration screen already sits in the task, CLEAR_TOP closes the activities
		// above it, this one included. Otherwise this activity stays open.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setIntentProperties(intent);
		startActivity(intent);
	}
}
