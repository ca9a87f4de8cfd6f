/*
 * Exposes device registration for push and notification sending as a lazily created singleton with
 * no state of its own. Each call fetches the push handler from the KandyCore components at that
 * moment, so KandyCore must be set up before registerDevice or sendNotification is used.
 */
package com.ixroto.kandy.impl.services.push;

import android.content.Context;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;

import java.util.Map;

public final class PushService implements com.ixroto.kandy.api.services.push.PushService
{
    private static PushService instance;

    private PushService()
    {
        KandyLog.logDebug("KandyPushService", "initialize KandyPushService");
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances.
     */
    public static synchronized PushService getInstance()
    {
        if (instance == null)
        {
            instance = new PushService();
        }
        return instance;
    }

    @Override
    public final void registerDevice(final Context context, final Map<String, String> parameters, final VoidCallback callback)
    {
        KandyCore.getInstance().getComponents().getPushHandler().initialize(context, parameters, callback);
    }

    @Override
    public final void sendNotification(final String notification, final String address, final VoidCallback callback)
    {
        KandyCore.getInstance().getComponents().getPushHandler().submitRequest(notification, address, callback);
    }
}
