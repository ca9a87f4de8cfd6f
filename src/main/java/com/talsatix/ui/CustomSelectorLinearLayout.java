/*
 * Recolours listed child views to match this layout's pressed state: on each draw pass, every
 * ColorStyle entry's view gets its pressed or normal value, as a text colour for a plain TextView
 * or an image resource for a plain ImageView. The list comes from setItems and is read during
 * drawing.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;

import java.util.ArrayList;

/**
 * <p>A selectable LinearLayout widget, used to show an item
 * is selected when touched.</p>
 *
 */
public class CustomSelectorLinearLayout extends LinearLayout {
    /**
     * Null until setItems is called, and onDraw does nothing while it is null; the caller's list
     * is stored, so later changes to it show on the next draw.
     */
    private ArrayList<ColorStyle> items;
    /**
     * Never set to true in this class, so ImageViews always take the image-resource path.
     */
    private boolean useBackgroundColor = false;

    /**
     * Instantiates a new custom selector linear layout.
     *
     * @param context the context
     * @param attrs the attributes
     */
    public CustomSelectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the color item styles
     * @param list color items
     */
    public final void setItems(ArrayList<ColorStyle> list) {
        this.items = list;
    }


    // Handles the redrawing of the color item styles
    @Override
    protected void onDraw(Canvas canvas) {

        if(items != null) {
            for (int i = 0; i < items.size(); i++) {

                // Class names are compared exactly, so subclasses such as EditText or ImageButton
                // match neither branch and keep their look.
                if (items.get(i).getView().getClass().getName().equals( "android.widget.TextView" )) {
                    TextView textView = (TextView) items.get(i).getView();
                    // For TextViews both values are colour resource ids, resolved through the
                    // application's resources.
                    if ( isPressed() )
                        textView.setTextColor( KandyApplication.getInstance()
                                .getAppContext().getResources().getColor( items.get( i ).getPressedValue() ) );
                    else
                        textView.setTextColor(KandyApplication.getInstance()
                                 .getAppContext().getResources().getColor(items.get(i).getNormalValue()));

                } else if (items.get(i).getView().getClass().getName().equals( "android.widget.ImageView" )) {
                    ImageView imageView = (ImageView) items.get( i ).getView();

                    if (isPressed())
                    {
                        // When background colour is used the values are taken as raw colour ints;
                        // otherwise they are drawable resource ids.
                        if(useBackgroundColor)
                            imageView.setBackgroundColor(items.get(i).getPressedValue());
                        else
                            imageView.setImageResource(items.get(i).getPressedValue());
                    }else {
                        if(useBackgroundColor)
                            imageView.setBackgroundColor(items.get(i).getNormalValue());
                        else
                            imageView.setImageResource(items.get(i).getNormalValue());
                    }
                }
            }
        }
    }
}
