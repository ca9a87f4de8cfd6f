/*
 * Timeline entry that carries only an event type: the constructor keeps the type on the object and
 * also stores its int code under "type" in the inherited values map. Every display getter returns
 * an empty default (null, 0 or -1) except getSubtitleRes, which points to the storyline_text
 * drawable. The item cannot be clicked or merged, and startAction does nothing.
 */
package com.talsatix.chat.feed;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.R;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.tortanor.ui.BaseKandyActivity;

public final class StorylineItem extends TimelineEvent {

    EventType type;

    public StorylineItem(@NonNull EventType type) {
        this.type = type;
        this.values.put("type", type.toInt());
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    @Nullable
    public String getTitle() {
        return null;
    }

    @Override
    @Nullable
    public CharSequence getLabel() {
        return null;
    }

    @Override
    public int getColorRes() {
        return 0;
    }

    @Override
    @Nullable
    public String getSubtitle() {
        return null;
    }

    @Override
    @Nullable
    public String getContactName() {
        return null;
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return -1;
    }

    @Override
    public int getLayoutRes2() {
        return -1;
    }

    @Override
    public int getSubtitleRes() {
        return R.drawable.storyline_text;
    }

    @Override
    public boolean canMerge() {
        return false;
    }

    @Override
    @Nullable
    public String getTag() {
        return null;
    }

    @Override
    @NonNull
    public EventType getEventType() {
        // The type field is package-visible and writable, so a null there falls back to
        // TIME_LINE_DATE instead of being returned.
        if (this.type == null) {
            return EventType.TIME_LINE_DATE;
        }
        return this.type;
    }

    @Override
    @Nullable
    public Intent getIntent() {
        return null;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void startAction(BaseKandyActivity activity) {

    }

    @Override
    public boolean isIncoming() {
        return false;
    }
}
