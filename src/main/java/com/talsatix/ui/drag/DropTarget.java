package com.talsatix.ui.drag;

import android.graphics.Rect;

/**
 * Method signatures match those of View, so a View subclass supplies most of them.
 */
public interface DropTarget
{
    int getLeft();

    int getTop();

    void onDrop(int position, Object obj);

    void onDragOver(int position);

    void getHitRect(Rect rect);

    void getLocationOnScreen(int a[]);
}
