/*
 * Detects the device being turned from face up to face down and reports it once through the
 * abstract onPhoneFlipped, but only while the remote flag read by isFeatureDisabled is on. The
 * constructor picks the first accelerometer; addSensorListener then registers the shared
 * sensorListener. That listener tracks state across readings in flipDetected and unregisters
 * itself after firing, so a caller must call addSensorListener again to catch the next flip.
 */
package com.tortanor.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.List;

/**
 * Class to listen change in orientation of phone and callback
 */
public abstract class AccelerometerManager {
    /**
     * Stays null when the feature is off at construction, because the constructor returns before
     * the lookup.
     */
    private SensorManager sensorManager;
    Sensor accelerometer;
    boolean hasAccelerometer;
    boolean flipDetected;

    public AccelerometerManager(@NonNull Context context) {
        if (isFeatureDisabled()) {
            LogManager.logger.debug("AccelerometerManager:AccelerometerManager is disabled so not doing init");
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // A device with no accelerometer leaves hasAccelerometer false, so addSensorListener
        // quietly registers nothing.
        if (sensors != null && sensors.size() > 0) {
            hasAccelerometer = true;
            accelerometer = sensors.get(0);
        } else {
            LogManager.logger.debug("AccelerometerManager: accelerometer not present  ");
            hasAccelerometer = false;
        }
    }

    private static boolean isFeatureDisabled() {
        return !FeatureConfig.getBoolean2("featureEnable_mute_ringtone_on_phone_flip");
    }

    public abstract void onPhoneFlipped();

    @NonNull
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(@NonNull SensorEvent sensorEvent) {
            // Reads the z axis: a positive value while face up arms the detector, and a reading
            // below -7 afterwards counts as the flip. For example, readings of 9.6, 4.0 and then
            // -8.3 arm at 9.6 and fire at -8.3. Readings between -7 and 0 change nothing, so a
            // phone held on edge neither arms nor fires.
            float y = sensorEvent.values[2];
            if (y > 0.0F) {
                flipDetected = true;
            } else if (flipDetected && y < -7.0F) {
                // Disarms before the callback, so a flip fires only once even if more events
                // arrive before unregistering takes effect.
                flipDetected = false;
                onPhoneFlipped();
                removeSensorListener();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    public final void removeSensorListener() {
        if (isFeatureDisabled()) {
            LogManager.logger.debug("AccelerometerManager:removeAccelerometerListener is disabled returning");
            return;
        }
        LogManager.logger.debug("AccelerometerListener:removeAccelerometerListener() removing accelerometer listener  ");
        sensorManager.unregisterListener(sensorListener);
    }

    public final void addSensorListener() {
        if (isFeatureDisabled()) {
            LogManager.logger.debug("AccelerometerManager:addAccelerometerListener is disabled returning");
            return;
        }
        if (hasAccelerometer) {
            LogManager.logger.debug("AccelerometerListener:addAccelerometerListener() registering accelerometer listener  ");
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
