/*
 * On each draw pass, switches each listed child's text colour or image between its pressed and
 * normal ColorStyle value, depending on whether this layout is pressed.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;

import java.util.ArrayList;

public class CustomSelectorRelativeLayout extends RelativeLayout {
    /**
     * Starts as an empty list rather than null, so onDraw needs no null check.
     */
    private ArrayList<ColorStyle> items = new ArrayList<ColorStyle>();

    public CustomSelectorRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        for(int i = 0; i< items.size(); i++) {

            // Only exact TextView and ImageView classes match, so subclasses are skipped; TextView
            // values are colour resource ids and ImageView values are drawable resource ids.
            if (items.get(i).getView().getClass().getName().equals( "android.widget.TextView" )) {
               TextView textView = (TextView) items.get(i).getView();

               if ( isPressed() )
                   textView.setTextColor(KandyApplication.getInstance()
                        .getAppContext().getResources().getColor(items.get(i).getPressedValue()));
                else
                   textView.setTextColor(KandyApplication.getInstance()
                        .getAppContext().getResources().getColor(items.get(i).getNormalValue()));

            } else if (items.get(i).getView().getClass().getName().equals( "android.widget.ImageView" )) {
                ImageView imageView = (ImageView) items.get( i ).getView();

                if (isPressed())
                    imageView.setImageResource( items.get(i).getPressedValue() );
                else
                    imageView.setImageResource( items.get(i).getNormalValue() );
            }
        }

    }

}
