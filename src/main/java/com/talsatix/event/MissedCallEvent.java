/*
 * Shared base for the missed voice and video call events. getIntent opens HistoryLogsActivity, the
 * event counts as incoming and notified, the sub text is empty, and the text color is the missed
 * call red. Subclasses supply the call type, event type, label, icon and subtitle drawable.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.KandyApplication;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.ui.HistoryLogsActivity;

public abstract class MissedCallEvent extends CallEvent {
    @NonNull
    @Override
    public final Intent getIntent() {
        // Built fresh on each call. FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
        // existing HistoryLogsActivity in the task instead of stacking another one.
        final Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), HistoryLogsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public final long store(EventsTable contactsDb) {
        return super.store(contactsDb);
    }

    @Override
    public int getDescriptionColor() {
        return R.color.call_log_missed_call_red_color;
    }

    @Override
    public int getCallTypeColor() {
        return R.color.call_log_missed_call_red_color;
    }

    @NonNull
    @Override
    public final String getSubText() {
        return "";
    }

    @Override
    public final boolean isIncoming() {
        return true;
    }

    @Override
    public final int getColorRes() {
        return R.drawable.ic_stat_notify_missed_call;
    }

    @Override
    public final int getLayoutRes() {
        return 10;
    }

    @Override
    public final boolean isNotified() {
        return true;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_misscall_arrow;
    }

    @Override
    public int getLayoutRes2() {
        return R.string.time_line_event_type_missed;
    }

    @Override
    public int getSortOrder2() {
        return R.string.time_line_event_type_missed_call;
    }

    @Override
    public final int getTextColor() {
        return R.color.call_log_missed_call_red_color;
    }
}
