/*
 * Keeps an in-memory, most-recent-first list of chat, call and room windows behind one lazily
 * created shared instance. Entries match by window type and user id only, because
 * WindowEntry.equals ignores caption and state. open moves a matching entry to index 0 or inserts
 * a new one there. close removes the matching entry and clears topWindow if it was that entry, and
 * reset drops every entry.
 */
package com.talsatix.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

public final class WindowStack {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static WindowStack instance;
    @NonNull
    private ArrayList<WindowEntry> windows;
    @Nullable
    private WindowEntry topWindow;

    private WindowStack() {
        // The capacity of 5 only presizes the array; the list grows as needed.
        windows = new ArrayList<WindowEntry>(5);
        topWindow = null;
    }

    @Nullable
    public static WindowStack getInstance() {
        if (instance == null) {
            instance = new WindowStack();
        }
        return instance;
    }

    /**
     * Builds a probe entry and relies on equals, so the caption never affects the match. Because
     * open removes a match before re-adding it, the list holds at most one entry per type and
     * user, and lastIndexOf finds that one.
     */
    private WindowEntry find(WindowType windowType, UserId userId, String caption) {
        int idx = windows.lastIndexOf(new WindowEntry(WindowState.OPEN, windowType, userId, caption));
        return idx >= 0 ? windows.get(idx) : null;
    }

    @Nullable
    public final WindowEntry open(WindowType windowType, UserId userId, String caption) {
        // An existing entry keeps its old caption; the caption argument is used only when a new
        // entry is created.
        WindowEntry windowEntry = find(windowType, userId, caption);
        if (windowEntry != null) {
            windowEntry.setType(WindowState.OPEN);
            // Removing before adding at index 0 makes the entry most recent without leaving a
            // duplicate.
            windows.remove(windowEntry);
        } else {
            windowEntry = new WindowEntry(WindowState.OPEN, windowType, userId, caption);
        }
        windows.add(0, windowEntry);
        return windowEntry;
    }

    public final void reset() {
        windows = new ArrayList<WindowEntry>();
        topWindow = null;
    }

    public final void close(WindowType windowType, UserId userId) {
        // The caption is always null here. Matching ignores it, but the probe that find builds
        // still resolves a display name through the contact lookup.
        String caption = null;
        LogManager.logger.info("WindowManager:closeWindow " + windowType + " Id:" + userId + " " + caption);
        WindowEntry windowEntry = find(windowType, userId, caption);
        if (windowEntry != null && windowEntry != null) {
            windowEntry.setType(WindowState.CLOSED);
            windows.remove(windowEntry);
            // topWindow is cleared only when it equals the removed entry, that is, when it has the
            // same type and user.
            if (topWindow != null && topWindow.equals(windowEntry)) {
                topWindow = null;
            }
        }
    }

    /**
     * Possible states of a window entry
     */
    public static final class WindowState {
        private WindowState() {
        }

        public final static int OPEN = 1;
        public final static int CLOSED = 2;
    }

    public enum WindowType {
        Chat,
        Call,
        Room
    }

    /**
     * One window record. For list lookups and hashing, its identity is windowType plus userId.
     */
    public static final class WindowEntry {
        @Nullable
        public String caption = null;
        private int type = WindowState.OPEN;
        private UserId userId;
        private WindowType windowType = WindowType.Chat;

        /**
         * With a null caption, the name comes from the buddy when the contact connection knows
         * this user, otherwise from the user id's own name. If there is no connection, caption
         * stays null.
         */
        public WindowEntry(int type, WindowType windowType, UserId userId, String caption) {
            this.type = type;
            this.windowType = windowType;
            this.userId = userId;
            if (caption != null) {
                this.caption = caption;
            } else {
                ContactManager commConnection = KandyApplication.getInstance().getCommConnection();
                if (commConnection != null) {
                    Buddy buddy = commConnection.getBuddy(this.userId);
                    if (buddy != null) {
                        this.caption = buddy.getName();
                    } else {
                        this.caption = this.userId.getName();
                    }
                }
            }
        }

        public final void setType(int type) {
            this.type = type;
        }

        @Override
        public final int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result + (this.userId == null ? 0 : this.userId.hashCode());
            result = prime * result + (((this.windowType == null ? 0 : this.windowType.hashCode())));
            return result;
        }

        @NonNull
        @Override
        public final String toString() {
            return "Window [windowType=" + this.windowType + ", mUserId=" + this.userId + ", Caption=" + this.caption
                    + "]";
        }

        /**
         * Entries are equal when both userIds are null or equal and the window types are the same;
         * caption and state are not compared.
         */
        @Override
        public final boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof WindowEntry)) {
                return false;
            }
            WindowEntry windowEntry = (WindowEntry) obj;
            if (this.userId == null) {
                if (windowEntry.userId != null) {
                    return false;
                }
            } else if (!this.userId.equals(windowEntry.userId)) {
                return false;
            }
            return this.windowType == windowEntry.windowType;
        }
    }
}
