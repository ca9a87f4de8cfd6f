package com.talsatix.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base fragment class for the UI fragments.
 */
public abstract class BaseKandyFragment extends Fragment {

    /**
     * Called when the activity has been created; calls the superclass.
     *
     * @param savedInstanceState the fragment's previously saved state, if there is one
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Adds nothing yet, but overriding subclasses must still call super, which Fragment
        // checks.
        super.onActivityCreated(savedInstanceState);
    }
}
