/*
 * Long-click handler that puts a prepared clip on the clipboard and confirms it with a short
 * toast. The clip is built by the caller and handed in, so the same data is copied on every long
 * press.
 */
package com.talsatix.ui.topbar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.talsatix.R;

final class HomeNumberCopyListener implements View.OnLongClickListener
{
    private final UserMenuFragment fragmentRef;
    private final ClipboardManager   clipboardManager;
    private final ClipData           clipData;


    HomeNumberCopyListener(final UserMenuFragment fragmentRef,
                           final ClipboardManager clipboardManager,
                           final ClipData clipData)
    {
        this.fragmentRef = fragmentRef;
        this.clipboardManager = clipboardManager;
        this.clipData = clipData;
    }


    @Override
    public final boolean onLongClick(final View v) {
        final UserMenuFragment fragmentRef = this.fragmentRef;
        // Replaces whatever the clipboard held before.
        clipboardManager.setPrimaryClip(clipData);
        // getActivity() is called twice here. The fragment must still be attached, or it returns
        // null and this throws.
        Toast.makeText(fragmentRef.getActivity(),
                       fragmentRef.getActivity().getString(R.string.user_menu_list_item_home_number_copied_text),
                       Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no further long-click handling runs for the
        // view.
        return true;
    }
}
