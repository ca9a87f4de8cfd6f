package com.ixroto.kandy.api.services.calls;

import android.content.Context;
import android.util.AttributeSet;

import com.ixroto.mobile.core.webrtc.view.VideoView;

/**
 * @see VideoView
 */
public class KandyView extends VideoView {

    /**
     * Inflates component based on xml description of class instance(parameters, etc..)
     *
     * @param context - kandy view context
     * @param attrs   - view attributes
     */
    public KandyView(final Context context, final AttributeSet attrs) {
        // LayoutInflater calls this two-argument constructor when the view is declared in XML, so
        // removing it breaks inflation from layouts.
        super(context, attrs);
    }
}
