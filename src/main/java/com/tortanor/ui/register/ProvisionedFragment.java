/*
 * Lets a provisioned user pick one of three SMS options and continue. Checking a radio button maps
 * its view id to an SmsOption and reports it to the host through ProvisionedListener; the continue
 * button reports separately, so a user can continue without choosing. The listener is taken in
 * onAttach and stays null when the host does not implement the interface, in which case choices
 * and clicks are ignored.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

public class ProvisionedFragment extends Fragment {

    public static String fragmentTag = "ProvisionedFragment";

    public enum SmsOption {
        /**
         * These int values are what gets stored, and fromInt maps a stored value back to its
         * constant.
         */
        DO_NOT_SEND(0), DO_NOT_ASK(1), ASK_BEFOR_SEND(2);

        int value;

        SmsOption(int val) {
            value = val;
        }

        public final int getValue() {
            return value;
        }

        @NonNull
        public static SmsOption fromInt(int i) {
            for (SmsOption type : SmsOption.values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }
            return DO_NOT_SEND;
        }
    }

    private ProvisionedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProvisionedListener) {
            listener = (ProvisionedListener) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.logger.debug("PROVISION_FLOW:" + getClass().getSimpleName());
        return inflater.inflate(R.layout.provisioned_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        RadioGroup radioG = (RadioGroup) view.findViewById(R.id.options_radiogroup);
        radioG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if(listener != null){
                    // Starts as DO_NOT_SEND so an id outside the three buttons, such as -1 when
                    // the group is cleared, still reports a value.
                    SmsOption option = SmsOption.DO_NOT_SEND;
                    if(id == R.id.option1_radio_button){
                        option = SmsOption.DO_NOT_SEND;
                    }
                    if(id == R.id.option2_radio_button){
                        option = SmsOption.DO_NOT_ASK;
                    }
                    if(id == R.id.option3_radio_button){
                        option = SmsOption.ASK_BEFOR_SEND;
                    }
                    LogManager.logger.debug("PROVISION_FLOW: SMS option selected " + option.name());
                    // Reported on every change, so the host always holds the latest choice.
                    listener.onOptionSelected(option);
                }
            }
        });
        final Typeface baseLightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);
        final Typeface baseRegularFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);

        RadioButton button1 = (RadioButton) view.findViewById(R.id.option1_radio_button);
        button1.setTypeface(baseRegularFont);

        RadioButton button2 = (RadioButton) view.findViewById(R.id.option2_radio_button);
        button2.setTypeface(baseRegularFont);

        RadioButton button3 = (RadioButton) view.findViewById(R.id.option3_radio_button);
        button3.setTypeface(baseRegularFont);

        ((TextView) view.findViewById(R.id.provisioned_fragment_title)).setTypeface(baseRegularFont);
        ((TextView) view.findViewById(R.id.description_textview)).setTypeface(baseRegularFont);


        Button joinButton = (Button) view.findViewById(R.id.continueBtn);
        joinButton.setTypeface(baseLightFont);
        // Clearing the transformation keeps the label text exactly as written in resources.
        joinButton.setTransformationMethod(null);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogManager.logger.debug("PROVISION_FLOW: " + getClass().getSimpleName() + " continue clicked");
                if (listener != null) {
                    listener.onContinueClicked();
                }
            }
        });

        TextView provisionedFootNote = (TextView) view.findViewById(R.id.center_text_view);
        // The footnote is optional in the layout; when present it is styled and made visible here.
        if (provisionedFootNote != null) {
            // getDimension returns pixels, so the size is applied with the pixel unit to avoid
            // scaling twice.
            float TextSize = getResources().getDimension(R.dimen.registration_text_size_30);
            String tSTR = getResources().getString(R.string.provisioned_foot_note);
            int providedFootNoteTextColor = getResources().getColor(R.color.registration_text);
            provisionedFootNote.setTypeface(baseLightFont);
            provisionedFootNote.setTransformationMethod(null);
            provisionedFootNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
            provisionedFootNote.setText(tSTR);
            provisionedFootNote.setTextColor(providedFootNoteTextColor);
            provisionedFootNote.setVisibility(View.VISIBLE);
        }

    }

    public interface ProvisionedListener {
        public void onContinueClicked();

        public void onOptionSelected(SmsOption option);
    }
}
