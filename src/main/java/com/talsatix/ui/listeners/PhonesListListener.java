/*
 * Callback receiving the id and phone choice picked in the phones list.
 */
package com.talsatix.ui.listeners;

import com.talsatix.ui.frag.PhonesListFragment;

public interface PhonesListListener {
  public void onItemSelected(int id, PhonesListFragment.PhoneChoice phone);
}
