/*
 * Builds SMS-related intents: a plain-text ACTION_SEND share intent that the caller starts, and an
 * smsto: compose intent that is started here.
 */
package com.talsatix.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

public final class SmsHelper
{
    @Nullable
    private static Bundle extras = new Bundle();

    @NonNull
    public static Intent createSharingIntent(final String destination, final String sharedText)
    {
        final Intent intent = new Intent();
        LogManager.logger.info("SMSHelper:getIntentForSharingText: destination: " + destination + " text: " +
                sharedText);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        intent.putExtra("address", destination);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * The recipient goes both in the smsto: URI and in the address extra. FLAG_ACTIVITY_NEW_TASK
     * lets a non-activity context start the intent. Nothing is caught, so an
     * ActivityNotFoundException reaches the caller when no app handles the intent.
     */
    public static void sendSms(final String destination, final String sharedText, @NonNull final Context context)
    {
        final String uri = "smsto:" + destination;
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        smsIntent.putExtra("sms_body", sharedText);
        smsIntent.putExtra("address", destination);
        smsIntent.putExtra("compose_mode", true);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsIntent);
    }
}
