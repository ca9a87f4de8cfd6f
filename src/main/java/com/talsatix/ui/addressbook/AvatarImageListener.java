/*
 * Receives the result of an image loader request and puts the bitmap into the row's avatar view. A
 * failed load or a null bitmap is only logged, and the avatar keeps what it showed before.
 */
package com.talsatix.ui.addressbook;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talsatix.log.LogManager;

/**
 * Sets MVAS avatar images.
 */
final class AvatarImageListener implements ImageLoader.ImageListener {
	final ContactListAdapter adapter;
	final ContactListAdapter.ViewHolder holder;

	AvatarImageListener(ContactListAdapter adapter, ContactListAdapter.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		LogManager.logger.debug("NamesArrayAdapter:populateMvasItem .new ImageListener() {...}:onErrorResponse failed to load image ");

	}

	@Override
	public final void onResponse(@NonNull ImageLoader.ImageContainer response, boolean isImmediate) {
		Bitmap bitmap = response.getBitmap();
		// Volley's ImageLoader can call back at once with a null bitmap while the download is
		// still running; that call lands in the log branch.
		if (bitmap != null)
			holder.avatar.setImageBitmap(bitmap);
		else
			LogManager.logger.debug("NamesArrayAdapter:populateMvasItem image is null");
	}
}
