/*
 * Adapts the shared FloatingActionButton helpers to one screen. Each icon and action query passes
 * a slot index of 0, 1 or 2 with the stored action tag, and action calls also pass the stored
 * activity. One feature flag, read through FeatureConfig, picks single or multi mode and also
 * decides whether the main action does anything, so the two stay in step.
 */
package com.talsatix.ui.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.FloatingActionButton;

public class FabActionProvider implements FloatingActionButton.FabActionHandler {
    @Nullable
    String               actionTag = null;
    @Nullable
    AppCompatActivity activity = null;

    public FabActionProvider(String actionTag, AppCompatActivity activity) {
        this.actionTag = actionTag;
        this.activity = activity;
    }

    @Override
    public int getMainActionButtonResourceId() {
        // Returns -1 instead of a resource id, so no main-button icon is supplied from here.
        return -1;
    }

    @Override
    public int getFirstActionIconResourceId() {
        return FloatingActionButton.getIconResourceAtPos(0, actionTag);
    }

    @Override
    public int getSecondActionIconResourceId() {
        return FloatingActionButton.getIconResourceAtPos(1, actionTag);
    }

    @Override
    public int getTheardActionIconResourceId() {
        return FloatingActionButton.getIconResourceAtPos(2, actionTag);
    }

    @NonNull
    @Override
    public ButtonActionMode getButtonActionMode() {
        // The flag is read on every call rather than cached, so a config change shows up the next
        // time the mode is asked for.
        if (FeatureConfig.getBoolean2("featureShow_dialer_floationg_action_button")) {
            return ButtonActionMode.SINGLE;
        } else {
            return ButtonActionMode.MULTI;
        }
    }

    @Override
    public void executeMainAction() {
        // In single mode the main button runs slot 0, the same action as executeFirstAction. In
        // multi mode this method does nothing.
        if (FeatureConfig.getBoolean2("featureShow_dialer_floationg_action_button")) {
            FloatingActionButton.doFabActionAtPos(0, actionTag, activity);
        }
    }

    @Override
    public void executeFirstAction() {
        FloatingActionButton.doFabActionAtPos(0, actionTag, activity);
    }

    @Override
    public void executeSecondAction() {
        FloatingActionButton.doFabActionAtPos(1, actionTag, activity);
    }

    @Override
    public void executeTheardAction() {
        FloatingActionButton.doFabActionAtPos(2, actionTag, activity);
    }
}
