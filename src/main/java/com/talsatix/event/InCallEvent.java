/*
 * Event for a call in progress that builds its texts from string resources and opens the call
 * screen on demand. The shown name comes from the Buddy set by setCall, or from userId when no
 * call is set. getIntent and startAction each ask the call manager for the active call at the
 * moment they run, and produce no screen without one.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.BaseKandyActivity;

public class InCallEvent extends BaseEvent {

    /**
     * Set only by setCall; while it is null, the name texts fall back to userId.
     */
    protected Buddy call;

    public final void setCall(@NonNull Buddy call) {
        this.call = call;
        // Writes the buddy's user id straight into the field instead of going through setUserId,
        // so applyContact is not run here.
        this.userId = call.getUserId();
    }

    @Override
    public final void setUserId(UserId userId) {
        // Stores the id through super, then calls applyContact with a null GsmContact; the cast
        // picks that overload.
        super.setUserId(userId);
        applyContact((GsmContact) null);
    }

    public InCallEvent() {
        // Starts with the unread flag cleared.
        setUnreadFlag(false);
    }

    @Override
    @Nullable
    public final Intent getIntent() {
        // Returns null when there is no active call. With one, activeCall.m() chooses between the
        // call manager's getCallScreenClass and getCallScreenActivityClass.
        final com.ixroto.kandy.api.services.calls.KandyCall activeCall = KandyApplication.getInstance()
                .getCallManager().getActiveCall();
        final Intent intent;
        if (activeCall != null)
        {
            // Create a new instance of the call activity and bring it to the front.
            if (activeCall.m())
            {
                intent = new Intent(KandyApplication.getInstance().getAppContext(), KandyApplication.getInstance().getCallManager().getCallScreenClass());
            }
            else
            {
                intent = new Intent(KandyApplication.getInstance().getAppContext(), KandyApplication.getInstance().getCallManager().getCallScreenActivityClass());
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else
        {
            intent = null;
        }

        return intent;
    }

    @Override
    public EventType getEventType() {
        return EventType.IN_CALL;
    }

    @Override
    public final CharSequence getLabel() {
        // Throws NullPointerException if neither call nor userId is set; getSubtitle builds the
        // same text the same way.
        final String name = call != null ? call.getName() : userId.getName();
        return String.format(resources.getString(R.string.notification_in_call_text), name);
    }

    @Override
    public final String getSubtitle() {
        final String name = call != null ? call.getName() : userId.getName();
        return String.format(resources.getString(R.string.notification_in_call_text), name);
    }

    @Override
    @NonNull
    public final String getContactName() {
        return resources.getString(R.string.notification_in_call_ticker);
    }

    @Override
    @Nullable
    public final String getTitle() {
        return null;
    }

    @Override
    @NonNull
    public final String getTag() {
        return resources.getString(R.string.notification_in_call_title);
    }

    @Override
    public final void startAction(@NonNull BaseKandyActivity activity) {
        // Unlike getIntent, this always starts getCallScreenActivityClass, ignores m() and adds no
        // flags; with no active call it only logs an error.
        if (KandyApplication.getInstance().getCallManager()
                .getActiveCall() != null) {
            final Class<AudioCallScreenActivity> activityClass = KandyApplication.getInstance()
                    .getCallManager().getCallScreenActivityClass();
            final Intent intent = new Intent(activity, activityClass);
            activity.startActivity(intent);
        } else {
            LogManager.logger
                    .error("InCallEvent:activate No active call");
        }
    }

    @Override
    public final boolean isIncoming() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final boolean isNotified() {
        return true;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.top_fring_call;
    }

    @Override
    public final int getColorRes() {
        return R.drawable.ic_stat_notify_call;
    }

    @Override
    public final int getLayoutRes() {
        return 100;
    }
}
