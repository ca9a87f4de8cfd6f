/*
 * Base for handlers that stores the EventCallback given through setConfig; subclasses must still
 * provide initialize and submitRequest.
 */
package com.ixroto.kandy.base.handler;

import com.ixroto.kandy.events.model.EventCallback;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;

public abstract class BaseHandler implements HandlerCallback {
    private EventCallback config;

    public final EventCallback getConfig() {
        return config;
    }

    @Override
    public final void setConfig(final EventCallback config) {
        this.config = config;
    }
}
