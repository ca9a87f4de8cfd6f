/*
 * A dialog listing phone numbers for the user to pick from. setChoices must be called before the
 * dialog is created: it supplies the numbers and the listener and sets mode 2. In mode 2 the
 * header reads choose_phone_number and each choice carries FRING_OUT_CALL. A tap builds a
 * PhoneChoice, hands it to the listener with the mode, and dismisses the dialog. If no numbers
 * were set, onCreate dismisses right away.
 */
package com.talsatix.ui.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.listeners.PhonesListListener;
import com.talsatix.log.LogManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A DialogFragment containing a list of numbers
 */
public class PhonesListFragment extends DialogFragment {

	/**
	 * Shown in order, so a tapped row's index is its index in this list.
	 */
	private ArrayList<String> phoneNumbers;
	private PhonesAdapter adapter;
	private PhonesListListener listener;
	/**
	 * Only setChoices assigns it, and only the value 2. The default 0 takes the else header and
	 * leaves callType null.
	 */
	private int mode;

	/**
	 * 
	 * @param phoneNumbers numbers to show.
	 * @param listener receives the chosen number.
	 */
	public final void setChoices(ArrayList<String> phoneNumbers, PhonesListListener listener) {

		this.phoneNumbers = phoneNumbers;
		this.mode = 2;
		this.listener = listener;
	}

	@NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		adapter = new PhonesAdapter();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.base_dialog_title, null);
		TextView tx = (TextView) view.findViewById(R.id.header);

		// Mode 1 shows call_using; any other mode shows choose_phone_number.
		if (mode == 1) {
			tx.setText(R.string.call_using);
		} else {
            tx.setText(R.string.choose_phone_number);
		}
		builder.setCustomTitle(view);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
                PhoneChoice choice = new PhoneChoice();
                choice.index = which;
                // getItem returns the string from phoneNumbers, so toString gives the number
                // itself.
                choice.number = adapter.getItem(which).toString();

                // In other modes callType stays null.
                if(mode==2) {
                    choice.callType= GsmContact.CallType.FRING_OUT_CALL;
                }
                // listener comes from setChoices and must be non-null here.
                listener.onItemSelected(mode, choice);
                dismiss();
            }
		});

		return builder.create();
	}

	/**
	 * The value passed to PhonesListListener: the row index, the number text, and a call type that
	 * is set only in mode 2.
	 */
	public final class PhoneChoice implements Serializable {
		public GsmContact.CallType callType;
		public int index;
		public String number;
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Should we exist?
        if (phoneNumbers == null) {
            LogManager.instance.log("PhonesListFragment:onCreate closing since mButtons is" + " " + "null");

            dismiss();

        }
        super.onCreate(savedInstanceState);
    }

    /**
     * One row per number, inflated with the application context's inflater.
     */
    public final class PhonesAdapter extends BaseAdapter {
        LayoutInflater inflator;

        public PhonesAdapter() {
            inflator = (LayoutInflater) KandyApplication.getInstance().getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Recycled rows keep their view; only the text is replaced.
                convertView = inflator.inflate(R.layout.custom_dialog_raw, null);
            }
            TextView txt = (TextView) convertView.findViewById(R.id.textMain);
            txt.setText(phoneNumbers.get(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return phoneNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneNumbers.get(position);
        }

        @Override
        public long getItemId(int id) {
            // The id is the position itself.
            return id;
        }



    }
}
