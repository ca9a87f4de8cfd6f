/*
 * Turns a finished call into a timeline entry for the call log. setCallData or setBuddyCallData
 * picks the remote user and contact, then packs service id, remote name and formatted duration
 * into one ';'-separated data string. setData unpacks that string into serviceId, remoteNumber and
 * durationText. Those fields then drive the title, the duration subtext and the redial path in
 * startAction, so those methods depend on data having been set first. Subclasses supply the call
 * type, the call state, the color and the title resource id.
 */
package com.talsatix.event;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;

import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.camera.CallType;
import com.talsatix.camera.DialPlanFactory;
import com.talsatix.camera.PreviewHost;
import com.talsatix.camera.RouteFlags;
import com.talsatix.comm.answer.CallException;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

public abstract class CallEvent extends TimelineEvent {

    /**
     * Filled in readFromCursor from remoteNumber; the setCallData path does not set it.
     */
    protected PreviewHost callInfo;
    /**
     * durationText, remoteNumber and serviceId are the three fields of the data string, always
     * filled together by setData.
     */
    protected String                  durationText;
    /**
     * Fixed at construction from the subclass's title resource and returned as is by getLabel.
     */
    protected Spannable               titleText;
    protected String                  remoteNumber;
    protected TServiceId serviceId;



    public CallEvent() {
        setNotified(false);
        // The overridable getSortOrder2 is called while constructing, so each subclass's return
        // value is used as a string resource id; the TimelineEvent default is -1.
        String title = KandyApplication.getInstance().getStringResource(getSortOrder2());
        titleText = new SpannableString(title);
    }

    /**
     * The remote address starts as contactNumber when given, else call2.e(). A non-null
     * contactNumberStr replaces it with an EOFServiceId user. When call2.d() differs from
     * CallHelper.resolveCallType(call2), the id is rebuilt from call2.e().a() without a leading
     * plus, under EfringIn when call2.m() is true and EfringOut otherwise. The last step that
     * applies wins.
     */
    public final void setCallData(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call2, com.ixroto.kandy.api.services.calls.UserAddress contactNumber, String         contactNumberStr, long duration) {
        com.ixroto.kandy.api.services.calls.UserAddress kandyRecord = call2.e();
        com.ixroto.kandy.api.services.calls.UserAddress number = null;

        UserId remoteUserId = null;
        if (contactNumber == null) {
            number = kandyRecord;
        } else {
            number = contactNumber;
        }

        LogManager.logger.a("CallEvent:setCallData " + call2 + " and KandyRecord:" + kandyRecord + "");
        remoteUserId = UserIdConverter.fromKandyRecord(number);

        if(contactNumberStr!=null)
        {
            remoteUserId = new UserId(contactNumberStr, TServiceId.EOFServiceId);
        }

        if(call2.d() != CallHelper.resolveCallType(call2))
        {
            String localAddress = CallHelper.stripLeadingPlus(call2.e().a());
            boolean isVideoCall = call2.m();

            if(isVideoCall)
            {
                remoteUserId =new UserId(localAddress, com.talsatix.TServiceId.EfringIn);
            }
            else
            {
                remoteUserId =new UserId(localAddress, com.talsatix.TServiceId.EfringOut);
            }
        }

        // Try to get the buddy (we might know this person already).
        GsmContact contact = KandyApplication.getInstance().getCallManager().getFarEnd();

        // The call manager's current far end is reused only when its name equals the resolved name
        // exactly; otherwise setUserId resolves a contact. Either way userId ends up taken from
        // the chosen contact.
        if( contact!=null &&
            contact.getUserId().getName().equals(remoteUserId.getName()) )
        {
            setBuddy(contact);
        }
        else
        {
            setUserId(remoteUserId);
        }

        setDidIn(call2.z());

        // When call2.h() is null, the existing timestamp is kept.
        if (call2.h() != null) {
            setTimestamp(call2.h());
        }
		
        // A duration of -1 means use call2.i(); any other value, including 0, overrides it.
        long dur = call2.i();
        if(duration != -1){
            dur = duration;
        }

        // getUserId() is read after the contact step, so the packed service id and name come from
        // the chosen contact rather than from remoteUserId.
        setCallInfo(getUserId(), dur);
    }

    public final void setBuddyCallData(@NonNull Buddy buddy, final long duration) {
        LogManager.logger.a("CallEvent:setCallData buddy: " + buddy);
        setBuddy(buddy);
        setCallInfo(buddy.getUserId(), duration);
    }

    /**
     * Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 s. Example: name alice
     * with 3725000 ms gives "<byte>;alice;1:02:05", and 65000 ms gives "<byte>;alice;01:05". The
     * name must not contain ';', because setData splits on it and reads exactly three fields.
     */
    private void setCallInfo(@NonNull UserId userId, final long duration) {
        setData(String.valueOf(userId.getServiceId().toByte())+";" +
                        userId.getName()                +";" +
                        DateUtils.formatElapsedTime(duration/1000));
    }

    @Override
    public final void setData(@NonNull String data) {
        super.setData(data);
        // Fewer than three fields make the index reads throw, and Byte.decode throws
        // NumberFormatException on a non-numeric first field. split drops trailing empty fields,
        // so an empty duration field also fails here.
        String[] pattern = data.split(";");
        serviceId = TServiceId.fromByte(Byte.decode(pattern[0]));
        remoteNumber = pattern[1];
        durationText = pattern[2];
    }


    @Override
    public void startAction(@NonNull BaseKandyActivity context) {
        GsmContact buddy;

        // Dispatch uses the subclass's getCallType; only VIDEO, AUDIO and GROUP_CALL have
        // branches, and any other value does nothing.
        switch (getCallType()) {
            case VIDEO:
                // The cast requires getBuddy to return a GsmContact. The contact takes this
                // event's display name and is rebuilt from its own user id before the call starts.
                buddy = (GsmContact)getBuddy();
                buddy.setDisplayName(this.getDisplayName());
                buddy.buildFromUserId(buddy.getUserId());

                ContactsActionsHelper.startCall(buddy, (Activity) context, false);
            break;

            case AUDIO:
                // Any attachment makes this open the dialer instead of placing a call.
                if( getAttachments() != null && getAttachments().size() > 0) {
                    openDialer();
                } else {
                    // serviceId comes from the data string; if setData has not run, it is null and
                    // this first branch is taken. ESIPServiceId and EfringOut entries instead dial
                    // remoteNumber through a looked-up contact: callNumberChecked for MVAS_CONTACT
                    // contacts, callNumber for all others.
                    if( serviceId != com.talsatix.TServiceId.ESIPServiceId &&
                        serviceId != com.talsatix.TServiceId.EfringOut     ) {
                        buddy = (GsmContact) getBuddy();
                        buddy.setDisplayName(this.getDisplayName());
                        buddy.buildFromUserId(buddy.getUserId());
                        ContactsActionsHelper.startCall(buddy, context, false);
                    } else {
                        buddy = ContactsManager.getContactByUserId(userId,
                                                                   ContactsManager.ContactBuildMode.IF_NOT_BUILT);

                        if ( buddy.getNetworkType() == ContactDTO.ContactSource.MVAS_CONTACT ) {
                            ContactsActionsHelper.callNumberChecked(buddy,
                                                                    serviceId,
                                                                    context,
                                                                    remoteNumber,
                                                                    context.getSupportFragmentManager());
                        } else {
                            ContactsActionsHelper.callNumber(buddy,
                                                             serviceId,
                                                             context,
                                                             remoteNumber,
                                                             context.getSupportFragmentManager());
                        }
                    }

                }

                break;

            case GROUP_CALL:
                openDialer();

                LogManager.logger.b("CallEvent:activate not making call since we are the only participent and we dont call ourself");
                break;
        }
    }

    @Override
    public CharSequence getLabel() {
        return titleText;
    }

    /**
     * Falls back from the displayName title to remoteNumber from the data string, then to the user
     * id's name.
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();

        if (title != null) {
            return title;
        }

        if (remoteNumber != null) {
            return remoteNumber;
        }

        return userId.getName();
    }

    @Override
    public String getSubText() {
        if(durationText == null){
            return "";
        }
        // Labels are prepended from the seconds end, each right after its number. Example:
        // "1:02:05" has three parts and builds "1"+hr+"02"+min+"05"+sec. "01:05" has only two
        // parts, so only the minute and second labels appear.
        String[] formattedNumbers = durationText.split(":");
        String[] hourMinutesSecondsStr = {
                resources.getString(R.string.time_line_call_duration_hr),
                resources.getString(R.string.time_line_call_duration_min),
                resources.getString(R.string.time_line_call_duration_sec)};
        // Now we have arrays: formattedNumbers, hourMinutesSecondsStr
        StringBuilder out = new StringBuilder();
        int i , iMax;
        for(i=0, iMax = Math.min(formattedNumbers.length, 3); i < iMax; i++) {
            out.insert(0, hourMinutesSecondsStr[2 - i])
                    .insert(0, formattedNumbers[formattedNumbers.length - 1 - i]);
        }
        LogManager.logger.b("CallEvent:getEventDuration mDurationText = "+durationText);
        return out.toString();
    }

    @Override
    public int getTextColor() {
		// Only the FIRST_MODE state uses the subclass's call-type color; every other state uses
		// the outgoing message text color.
		if ((getCallState() == RouteFlags.FIRST_MODE)) {
			return getCallTypeColor();
		}
		return R.color.outgoing_message_text;
	}
	
    @Override
    public abstract int getCallTypeColor();

    @Nullable public abstract int getCallState();

    protected abstract CallType getCallType();

    @Override
    public boolean isIncoming() { return true; }

    @Override
    public int getColorRes() { return R.drawable.ic_stat_notify_call; }

    /** Notification rank, as MissedCallEvent's: below in-call events (100). */
    @Override
    public int getLayoutRes() { return 10; }

    @Override
    @Nullable public String getSubtitle() { return null; }

    @Override
    @Nullable public String getContactName() { return null; }

    @Override
    @Nullable public String getTag() { return null; }

    @Override
    @Nullable public Intent getIntent() { return null; }

    @Override
    public int getCategory() { return 1; }

    @Override
    public void readFromCursor(final Cursor c) throws CallException {
        super.readFromCursor(c);
        // callInfo is derived after the base read, so it reflects whatever remoteNumber that read
        // left behind.
        callInfo = DialPlanFactory.createNumber(remoteNumber);
    }

    @Override
    public final boolean canMerge() { return false; }

}
