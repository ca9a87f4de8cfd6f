/*
 * Fragment that ends registration: it shows a title, the description passed to newInstance, and a
 * continue button. The button notifies the host activity through RegistrationFinishedListener, but
 * only when the host implements that interface. The soft keyboard is hidden when the view is
 * created.
 */
package com.tortanor.ui.register;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

public class CongratsFragment extends Fragment{

    public static String TAG = "CongratsFragment";

    @NonNull
    private static String descriptionKey = "description_key";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment {@link CongratsFragment}.
     */
    @NonNull
    public static CongratsFragment newInstance(final String description) {
        final Bundle bundle = new Bundle();
        bundle.putString(descriptionKey, description);
        final CongratsFragment fragment = new CongratsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Allows us to communicate to the parent activity that selection is complete.
     */
    private RegistrationFinishedListener listener;

    public interface RegistrationFinishedListener {
        void onRegistrationFinished();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves listener null, so Continue then does
        // nothing.
        if (activity instanceof RegistrationFinishedListener) {
            listener = (RegistrationFinishedListener) activity;
        }
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflating with a null root means layout parameters on the layout's root element are not
        // applied from a parent.
        final View layout = inflater.inflate(R.layout.congrats_fragment, null);

        // hide keyboard
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed using the container's window token, so any field still focused in
        // the host loses its soft keyboard.
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);

        return layout;
    }

    @Override
    public void onViewCreated(
            @NonNull final View view,
            final Bundle savedInstanceState) {

        final Typeface baseLightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);
        final Typeface baseNormalFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);

        final TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
        titleTextView.setTypeface(baseNormalFont);

        final TextView descriptionTextView = (TextView) view.findViewById(R.id.description_textview);
        String description = "";
        final Bundle arguments = getArguments();
        if (arguments != null) {
            final String passedDescription = arguments.getString(descriptionKey);
            // A missing or empty description leaves the text view empty, since description starts
            // as an empty string.
            if (!TextUtils.isEmpty(passedDescription)) {
                description = passedDescription;
            }
        }
        descriptionTextView.setText(description);
        descriptionTextView.setTypeface(baseNormalFont);

        final Button continueButton = (Button) view.findViewById(R.id.continueBtn);
        continueButton.setTypeface(baseLightFont);
        // Removing the transformation shows the button label exactly as written.
        continueButton.setTransformationMethod(null);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The null check covers hosts that do not implement the listener.
                if (listener != null) {
                    listener.onRegistrationFinished();
                }
            }
        });
    }
}
