/*
 * Item-click callback that adds onItemSelected, which receives a long item key.
 */
package com.talsatix.ui.topbar;

import android.widget.AdapterView;

public interface ItemSelectionListener extends AdapterView.OnItemClickListener {
    public void onItemSelected(long itemId);
}
