package com.talsatix.ui.eventlog;

import android.support.annotation.Nullable;

import com.talsatix.UserId;

/**
 * Identity holder: a user id with a label and a subtitle.
 */
public final class EventIdentity {

    /**
     * Row id, -1 when not set
     */
    protected long rowId;

    /**
     * The label
     */
    @Nullable
    private String label;

    /**
     * The subtitle
     */
    protected String subtitle;

    /**
     * The user id
     */
    protected UserId userId;

    /**
     * rowId starts at -1 (not set) and subtitle starts empty. The label is stored as given and may
     * be null.
     */
    public EventIdentity(UserId userId, @Nullable String label) {
        this.subtitle = "";
        this.rowId = -1;
        this.userId = userId;
        this.label = "";
        this.label = label;
    }

    public final UserId getUserId() {
        return userId;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Nullable
    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
}
