/*
 * Implemented by objects that reload their sticker data when update() is called.
 */
package com.talsatix.sticker;

public interface StickersUpdatable {

    void update();
}
