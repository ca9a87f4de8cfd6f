/*
 * Wraps a WebRTC video snapshot as a Snapshot by decoding its byte data into a Bitmap once, in the
 * constructor that convert reaches, and keeps its rotation and time stamp as given. Width and
 * height are then read from that decoded bitmap.
 */
package com.ixroto.mobile.impl.services.call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixroto.mobile.api.services.call.Snapshot;
import com.ixroto.mobile.core.webrtc.WebRTCVideoSnaphot;

/**
 * The <code>VideoSnaphot</code> implements <code>Snapshot</code>, contains single
 * snaphot from the video feed.
 */
public class VideoSnaphot implements Snapshot {

	private Bitmap bitmap;

	private int rotation;

	private long timeStamp;

	private VideoSnaphot(byte[] data, int width, int height, int rotation,
			long timeStamp) {
		super();
		this.rotation = rotation;
		this.timeStamp = timeStamp;
		bitmap = getBitmapFromYuvImageData(data);
	}

	public static VideoSnaphot convert(WebRTCVideoSnaphot snaphot) {
		return new VideoSnaphot(snaphot.getData(), snaphot.getWidth(),
				snaphot.getHeight(), snaphot.getRotation(), snaphot.getTimeStamp());
	}

	private Bitmap getBitmapFromYuvImageData(byte[] data) {
		// decodeByteArray returns null when the bytes are not a decodable image, and the next line
		// then throws a NullPointerException out of the constructor and out of convert.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		final Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight());
		return scaledBitmap;
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getRotation() {
		return rotation;
	}

	@Override
	public Bitmap getSnapshot() {
		return bitmap;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}
}
