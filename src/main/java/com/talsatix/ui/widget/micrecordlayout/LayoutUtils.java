package com.talsatix.ui.widget.micrecordlayout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

/**
 * Some utils methods for record layout
 */
final class LayoutUtils {
    /**
     * Get animation duration
     */
    public static int getShortAnimDuration(@NonNull Context context) {
        // System short animation time, in milliseconds.
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Get x-axis offset needed for centering child inside parent
     */
    public static int getCenterOffsetX(@NonNull View parent, @NonNull View child) {
        // Value for View.setX that centres child in parent. For example, parent 400 and child 80
        // give 160. Each half truncates on its own for odd sizes.
        int parentValue = parent.getWidth() / 2;
        int childValue = child.getWidth() / 2;
        return parentValue - childValue;
    }

    /**
     * Get y-axis offset needed for centering child inside parent
     */
    public static int getCenterOffsetY(@NonNull View parent, @NonNull View child) {
        int parentValue = parent.getHeight() / 2;
        int childValue = child.getHeight() / 2;
        return parentValue - childValue;
    }

    static int dpToPx(@NonNull Context context, int dpValue) {
        // Rounded to the nearest pixel. For example, 30 dp at density 2.625 is 78.75, so 79.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics()));
    }
}
