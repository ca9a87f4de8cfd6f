/*
 * Lazily created singleton that pairs the proximity sensor with a proximity screen-off wake lock
 * stored on the application object. startListening registers a fastest-rate listener and replaces
 * any held wake lock with a new non-reference-counted one. stopListening unregisters the listener,
 * then releases and clears the lock. The listener keeps isNear up to date, and isActive and
 * isProximityBlocked combine that flag with whether the shared lock is held. Because the lock
 * lives in KandyApplication, any other code that sets or releases it changes what this class
 * reports.
 */
package com.talsatix.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.util.Arrays;

public class ProximitySensorEngine
{

    @NonNull
    private final PowerManager powerManager;
    @NonNull
    private final SensorManager sensorManager;
    /**
     * True when the last proximity event read exactly 0. Written by the listener and reset by
     * stopListening.
     */
    private boolean isNear;

    @Nullable
    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy)
        {
        }

        @Override
        public void onSensorChanged(@Nullable final SensorEvent event)
        {
            LogManager.logger.debug("ProximitySensorEngine:onSensorChanged:  event = " +
                    sensorEventToString(event));

            if (event == null)
            {
                return; // event dirty
            }

            // An event with null or empty values sets isNear to false.
            isNear = isSensorActive(event);
        }
    };

    private ProximitySensorEngine()
    {
        powerManager = (PowerManager) KandyApplication.getInstance().getAppContext().getSystemService(Context
                .POWER_SERVICE);
        sensorManager = (SensorManager) KandyApplication.getInstance().getAppContext().getSystemService(Context
                .SENSOR_SERVICE);
    }

    private static ProximitySensorEngine instance = null;

    /**
     * Creates the engine on the first call. The constructor fetches the power and sensor services
     * from the app context, so the application instance must exist before this is called.
     */
    public static ProximitySensorEngine getInstance()
    {
        if (instance == null)
        {
            synchronized (ProximitySensorEngine.class)
            {
                if (instance == null)
                {
                    instance = new ProximitySensorEngine();
                }
            }
        }

        return instance;
    }

    /**
     * Returns false while the sensor reads near. Otherwise it calls stopListening and returns true
     * only if a wake lock was held, so a call while the object is far also unregisters the sensor
     * and drops the lock.
     */
    public boolean isProximityBlocked()
    {
        if (isNear)
        {
            return false;
        }
        else
        {
            return stopListening(); // proximity was blocked until now
        }
    }

    /**
     * Returns false without touching the sensor when no held wake lock is stored. In that case a
     * listener that is still registered stays registered. Otherwise it unregisters the listener,
     * then releases and clears the shared lock, and returns true.
     */
    public boolean stopListening()
    {
        if (!isWakeLockHeld())
        {
            return false; // already  not listening
        }


        isNear = false;
        sensorManager.unregisterListener(sensorListener);
        final PowerManager.WakeLock wakeLock = KandyApplication.getInstance().getWakeLock();
        // isNear was just cleared, so this re-checks that the stored lock is still held before
        // releasing it.
        if (isActive())
        {
            wakeLock.release(); // remove power save limitations
        }

        // Clearing the stored lock makes isWakeLockHeld false, so a second stopListening returns
        // false.
        KandyApplication.getInstance().setWakeLock(null);

        return true;

    }

    public boolean isActive()
    {
        return isNear || isWakeLockHeld();
    }

    public void startListening()
    {
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_FASTEST);

        final PowerManager.WakeLock wakeLock = KandyApplication.getInstance().getWakeLock();
        if (isWakeLockHeld())
        {
            wakeLock.release();     // ensures release is really called before acquire
        }

        final PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager
                .PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PROXIMITY_SCREEN_OFF_WAKE_LOCK");
        // Not reference counted, so a single release frees the lock no matter how often acquire
        // ran.
        newWakeLock.setReferenceCounted(false);
        newWakeLock.acquire();                                                              // disable power save limitations
        KandyApplication.getInstance().setWakeLock(newWakeLock);
    }

    private static boolean isWakeLockHeld()
    {
        final PowerManager.WakeLock wakeLock = KandyApplication.getInstance().getWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * Builds the debug text for each event and tolerates a null event or a null sensor.
     */
    private static String sensorEventToString(final SensorEvent event)
    {
        if (event == null)
        {
            return "event is null";
        }

        final StringBuilder sb = new StringBuilder("timestamp = ");
        sb.append(event.timestamp).append(" values= ").append(Arrays.toString(event.values)).append(" sensor = ");
        final Sensor sensor = event.sensor;
        if (sensor == null)
        {
            sb.append("sensor null");
        }
        else
        {
            sb.append("name = ").append(sensor.getName()).append("  vendor = ").append(sensor.getVendor()).append
                    (" power = ").append(sensor.getPower()).append(" resolution = ").append(sensor.getResolution
                    ()).append(" type= ").append(sensor.getType());
        }

        return sb.toString();
    }

    /**
     * Treats only a first value of exactly 0 as near. Any distance such as 5.0 gives false.
     * Float.compare also separates -0.0 from 0, so -0.0 counts as far.
     */
    private static boolean isSensorActive(final SensorEvent event)
    {
        if (event.values == null || event.values.length == 0)
        {
            return false; // event dirty
        }

        final float acceleration = event.values[0];

        LogManager.logger.debug("ProximitySensorEngine:isSensorActive:  acceleration = " + acceleration);

        return Float.compare(acceleration, 0) == 0; // sensor active
    }
}
