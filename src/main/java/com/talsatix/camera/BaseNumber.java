/*
 * Abstract PreviewHost base that keeps the number string given to its constructor.
 */
package com.talsatix.camera;

public abstract class BaseNumber implements PreviewHost {
    protected String number;

    public BaseNumber(String number) {
        this.number = number;
    }
}
