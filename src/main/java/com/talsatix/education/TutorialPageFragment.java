/*
 * Renders one tutorial page from three resource ids: a background image, a title and a body text.
 * newInstance stores the ids in the fragment arguments, and onCreateView reads them back. The
 * framework can therefore rebuild the page from its arguments alone.
 */
package com.talsatix.education;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

public class TutorialPageFragment extends Fragment {

    public TutorialPageFragment() {
    }

    @NonNull
    public static TutorialPageFragment newInstance(int imgResId, int titleResId, int bodyResId)
    {
        // Create the fragment through newInstance; the public no-argument constructor leaves
        // getArguments() null, and onCreateView would then throw.
        TutorialPageFragment f = new TutorialPageFragment();
        Bundle b = new Bundle();
        b.putInt("IMAGE_RESOURCE_ID", imgResId);
        b.putInt("TITLE_RESOURCE_ID", titleResId);
        b.putInt("BODY_RESOURCE_ID", bodyResId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_pager, container, false);
        RelativeLayout layPage = (RelativeLayout) rootView.findViewById(R.id.layPage);
        layPage.setBackgroundResource(getArguments().getInt("IMAGE_RESOURCE_ID"));
        TextView title = (TextView) rootView.findViewById(R.id.txtTitle);
        // These ints are string resource ids, so setText(int) resolves them; the title and body
        // use the bold and light app fonts.
        title.setText(getArguments().getInt("TITLE_RESOURCE_ID"));
        title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));
        TextView body = (TextView) rootView.findViewById(R.id.txtBody);
        body.setText(getArguments().getInt("BODY_RESOURCE_ID"));
        body.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
