/*
 * Shows a popup list of labels from a key-to-label map just below an anchor view, and reports the
 * key of the tapped label to a listener. setItems must be called before show: while the map is
 * null, show does nothing and onCreateView dismisses. onCreateView builds one tagged TextView per
 * entry, onCreateDialog places the window, and FilterItemClickListener reads the tag back on a
 * tap. The last chosen key is kept in the static selectedId, which every instance shares, so the
 * next dialog draws that row in the selected style.
 */
package com.talsatix.ui.topbar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

import java.util.HashMap;

public class FilterDialogFragment extends DialogFragment {
    /**
     * Its screen position and height set the dialog's vertical offset; when it is null, the dialog
     * sits near the top of the screen.
     */
    private View anchorView;
    private ItemSelectionListener itemSelectionListener;
    /**
     * Keys are the ids reported on a tap and values are the shown labels. It is null until
     * setItems, and that null is what show and onCreateView check.
     */
    private HashMap<Long, String> itemLabels;
    /**
     * Static, so the choice outlives a dismissed dialog and is shared by all instances. It is null
     * until the first tap, and until then only a null key would match it.
     */
    private static Long selectedId;

    /**
     * The dialog lists the labels below the anchor and reports the chosen key to the listener.
     */
    public void setItems(View anchorView, HashMap<Long, String> itemLabels, ItemSelectionListener itemSelectionListener) {
        this.anchorView = anchorView;
        this.itemLabels = itemLabels;
        this.itemSelectionListener = itemSelectionListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The system recreates the dialog (after a rotation, say) without setItems: it closes.
        if (itemLabels == null) {
            dismiss();
            return null;
        }
        View layout = inflater.inflate(R.layout.menu_dialog, container, false);
        LinearLayout itemsLayout = (LinearLayout) layout.findViewById(R.id.itemsLayout);
        // i is the entry's position, used to fetch the key at the same position from keySet; this
        // pairing relies on a HashMap's keySet and values iterating in the same order.
        int i = 0;
        FilterItemClickListener listener = new FilterItemClickListener();
        for (String label : itemLabels.values()) {
            LayoutInflater inflaterTmp = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row inflates a fresh template; clearing its children frees the TextView from
            // that parent, which the addView below requires.
            LinearLayout itemLayout = (LinearLayout) inflaterTmp.inflate(R.layout.filter_seperator_layout, null);
            TextView textView = (TextView) itemLayout.findViewById(R.id.menu_dialog_list_row_text);
            itemLayout.removeAllViews();
            textView.setText(label);
            textView.setTypeface(KandyApplication.getInstance().getTypeface(R.string.font_base_normal));
            // The Long key stored here is what FilterItemClickListener reads back and reports.
            textView.setTag(itemLabels.keySet().toArray()[i]);
            textView.setOnClickListener(listener);
            if (getActivity() != null) {
                // 12 times scaledDensity in pixels equals 12sp; for example, a scaledDensity of
                // 2.0 gives 24px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * getActivity().getResources().getDisplayMetrics().scaledDensity);
            }
            itemsLayout.addView(textView);
            // Only the last entry gets round-cornered drawables; with three entries, positions 0
            // and 1 are sharp and position 2 is round.
            if (itemLabels.size() - 1 != i) {
                // The row whose key matches selectedId gets the fixed selected background and
                // green text; every other row gets a selector background that reacts to presses.
                if (selectedId == null ? itemLabels.keySet().toArray()[i] == null
                        : selectedId.equals(itemLabels.keySet().toArray()[i])) {
                    textView.setBackgroundResource(R.drawable.filter_sharp_selected);
                    textView.setTextColor(getResources().getColor(R.color.general_green));
                } else {
                    textView.setBackgroundResource(R.drawable.filter_item_sharp_selector);
                }
            } else {
                if (selectedId == null ? itemLabels.keySet().toArray()[i] == null
                        : selectedId.equals(itemLabels.keySet().toArray()[i])) {
                    textView.setBackgroundResource(R.drawable.filter_round_selected);
                    textView.setTextColor(getResources().getColor(R.color.general_green));
                } else {
                    textView.setBackgroundResource(R.drawable.filter_item_round_selector);
                }
            }
            i++;
        }

        return layout;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogBaseTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();

        View anchorView = this.anchorView;

        final Window d = dialog.getWindow();
        d.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams params = d.getAttributes();
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        // 25dp converted to pixels and rounded up: 50 at density 2.0, and 38 at density 1.5 (37.5
        // rounded up).
        int margin = (int) Math.ceil(25 * metrics.density);
        int[] locationOnScreen = new int[2];
        if (anchorView == null) {
            locationOnScreen[1] = 0;
        } else {
            anchorView.getLocationOnScreen(locationOnScreen);
        }
        int yOffset = locationOnScreen[1];

        // place the dialog right below the anchor view
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // For example, an anchor top at 200px with height 100px and a margin of 50px gives y = 200
        // + 100 - 1 - 50 = 249. Without an anchor, y is -1 - margin.
        params.y = yOffset + (anchorView == null ? 0 : anchorView.getHeight()) - 1 - margin;

        window.setAttributes(params);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Showing is skipped while itemLabels is null: there is nothing to list.
        if (itemLabels != null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * One instance serves every row built in onCreateView; the tapped view's tag identifies the
     * entry.
     */
    public final class FilterItemClickListener implements View.OnClickListener {
        @Override
        public final void onClick(@NonNull View v) {
            // The selection is stored before the listener runs, so the next dialog built shows
            // this row as selected; the tag unboxes from Long.
            selectedId = (long) v.getTag();
            long lItemId = (long) v.getTag();
            // The listener receives the key cast to int, and only after that does the dialog
            // close.
            FilterDialogFragment.this.itemSelectionListener.onItemSelected((int)(lItemId));
            FilterDialogFragment.this.dismiss();
        }
    }


}
