package com.talsatix.helpers;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Builds the intents that hand a mail to the user's mail app.
 */
public final class EmailHelper {

    private EmailHelper() {
    }

    /**
     * An ACTION_SEND mail intent to the given addresses; a null subject or body is left out.
     * Callers may add an EXTRA_STREAM attachment.
     */
    @NonNull
    public static Intent createEmailIntent(@NonNull String[] to, @Nullable String subject, @Nullable String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }
}
