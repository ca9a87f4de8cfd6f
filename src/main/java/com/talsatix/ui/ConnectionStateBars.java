/*
 * Shows connection state as coloured bars inflated from a layout, green when connected and red
 * when not. Each setter picks the colour resource on the calling thread and passes the background
 * change to the application's runOnUiThread. Three bar views are found, but only the Kandy and
 * SPiDR bars have setters.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

/**
 * The connections states feed back control extends LinearLayout
 *
 */
public class ConnectionStateBars extends LinearLayout {

    /**
     * Prefix for this class's log lines.
     */
    private final String logTag = "ConnectionStateBars";

    /**
     * Shows the KANDY connection state
     */
    @NonNull
    private final TextView kandyStateView;

    /**
     * Shows the SPiDR connection state
     */
    @NonNull
    private final TextView spidrStateView;

    /**
     * Network state bar; looked up at construction but not changed by any method here.
     */
    @NonNull
    private final TextView networkStateView;

    /**
     * Creates a connection state bars control
     * @param context shall be nonnull
     */
    public ConnectionStateBars(@NonNull Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true the layout is added under this view and this view is returned, so
        // the lookups below search the inflated children.
        final View contactsView = inflater.inflate(R.layout.connection_state_layout, this, true);

        kandyStateView = (TextView) contactsView.findViewById(R.id.connection_state_kandy);
        spidrStateView = (TextView) contactsView.findViewById(R.id.connection_state_spidr);
        networkStateView = (TextView) contactsView.findViewById(R.id.connection_state_network);
    }

    /**
     * Sets the KANDY connection state
     * @param state whether KANDY is connected
     */
    public final void setKandyConnected(final boolean state) {

        LogManager.logger.verbose(logTag + ": setKANDYConnected: " + state);
        // The colour is computed before posting so the runnable captures a final int.
        final int color = stateColor(state);
        // The field is final and set in the constructor, so this is null only if the layout lacks
        // the view id.
        if (kandyStateView != null)
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kandyStateView.setBackgroundResource(color);
                }
            });
    }

    /**
     * Sets the spider connection state
     * @param state whether SPiDR is connected
     */
    public final void setSpidrConnected(final boolean state) {

        LogManager.logger.debug(logTag + ": setSPiDrConnected: " + state);
        final int color = stateColor(state);
        if (spidrStateView != null)
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spidrStateView.setBackgroundResource(color);
                }
            });
    }

    /**
     * Returns a colour resource id, not a colour value, which is why callers pass it to
     * setBackgroundResource.
     */
    @ColorRes
    private static int stateColor(final boolean state){
        if (state)
            return R.color.green_200;
        else
            return R.color.red;
    }
}
