package com.talsatix;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * One shared instance. The private constructor keeps it the only one.
	 */
	static final AudioManager.OnAudioFocusChangeListener INSTANCE = new AudioFocusListener();

	private AudioFocusListener()
	{
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		CallManager.doNothing();
	}
}
