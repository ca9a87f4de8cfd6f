/*
 * Shows the screen for users without provisioning, with a join button and, where the layout has
 * it, a skip text. Both taps go to the hosting activity through NonProvisionedListener, which is
 * taken in onAttach. A host that does not implement it gets a screen whose taps are only logged.
 */
package com.tortanor.ui.register;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

public class NonProvisionedFragment extends Fragment {

    public static String fragmentTag = "NonProvisionedFragment";

    /**
     * Null when the host does not implement the interface; both click handlers check it.
     */
    private NonProvisionedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NonProvisionedListener) {
            listener = (NonProvisionedListener) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.logger.debug("PROVISION_FLOW:" + getClass().getSimpleName());
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.non_provisioned_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        final Typeface baseLightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);
        final Typeface baseRegularFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);

        ((TextView) view.findViewById(R.id.title_textview)).setTypeface(baseRegularFont);
        ((TextView) view.findViewById(R.id.description_textview)).setTypeface(baseRegularFont);

        Button joinButton = (Button) view.findViewById(R.id.continueBtn);

        joinButton.setText(getResources().getString(R.string.non_provisioned_join_button));
        joinButton.setTypeface(baseLightFont);
        // Clearing the transformation method shows the label exactly as in the string resource,
        // without the default button upper-casing.
        joinButton.setTransformationMethod(null);
        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogManager.logger.debug("PROVISION_FLOW: " + getClass().getSimpleName() + " join clicked");
                if(listener != null){
                    listener.onJoinClicked();
                }
            }
        });

        TextView move = (TextView) view.findViewById(R.id.center_text_view);
        // The skip view is optional in the layout; without it only the join button is available.
        if (move != null) {
            move.setTypeface(baseLightFont);
            move.setTransformationMethod(null);

            // getDimension already returns pixels, so the pixel unit below keeps the size from
            // being scaled twice.
            float TextSize = getResources().getDimension(R.dimen.welcome_link_text_size);
            String tSTR = getResources().getString(R.string.non_provisioned_skip_button);
            move.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
            move.setText(tSTR);
            move.setVisibility(View.VISIBLE);

            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogManager.logger.debug("PROVISION_FLOW: " + getClass().getSimpleName() + " skip clicked");
                    if(listener != null){
                        listener.onSkipClicked();
                    }
                }
            });
        }
    }

    public interface NonProvisionedListener{
        public void onJoinClicked();
        public void onSkipClicked();
    }
}
