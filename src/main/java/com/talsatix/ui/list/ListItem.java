/*
 * One row of an ItemAdapter, which supplies its layout, its view type and its binding.
 */
package com.talsatix.ui.list;

import android.view.View;

public interface ListItem {
    ViewType getViewType();
    void bindView(View view);
    int getLayoutId();
}
