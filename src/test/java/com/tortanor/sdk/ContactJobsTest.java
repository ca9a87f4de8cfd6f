package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroto.kandy.addressbook.contact.AddressBookContact;
import com.ixroto.kandy.addressbook.contact.AddressBookUploadPersonalParams;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.handlers.contact.parsers.HintsCallback;
import com.ixroto.kandy.providers.ProviderType;
import com.talsatix.AccountRequestBuilder;
import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.ui.addressbook.BlockContactsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 16/17/21: the address book, its hints and the block list. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /** Job 16: the uploaded book, as BuddyList builds and sends it, gives back a hint for the number of a user. */
    @Test
    public void uploadedBookHintsTheOtherUser() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone();
        GsmContact friend = new GsmContact();
        friend.addPhoneNumber(other.getJSONObject("user_data").getString("user_phone_number"), GsmContact.PhoneType.MOBILE, false, null);
        ContactCallbacks book = KandyCore.getInstance().getComponent(ProviderType.ADDRESS_BOOK).getContactCallbacks();
        AtomicReference<Object> uploaded = new AtomicReference<>();
        book.uploadDeviceAddressBook(new AddressBookUploadPersonalParams(Collections.singletonList(new AccountRequestBuilder(friend).buildRequest())),
                new VoidCallback() {
                    public void onResult() {
                        uploaded.set(true);
                    }

                    public void handleEvent(int code, String err) {
                        uploaded.set(SdkSteps.failed(code, err));
                    }
                });
        SdkSteps.await("upload", uploaded);
        AtomicReference<Object> hints = new AtomicReference<>();
        book.getDeviceAddressBook(new HintsCallback() {
            public void onHints(List<AddressBookContact> list) {
                hints.set(list);
            }

            public void handleEvent(int code, String err) {
                hints.set(SdkSteps.failed(code, err));
            }
        });
        List<?> list = (List<?>) SdkSteps.await("hints", hints);
        assertEquals(other.getString("full_user_id"), ((AddressBookContact) list.get(0)).getFullUserId());
    }

    /** Job 21: a blocked user is on the server's block list and the app's cache, until unblocked. */
    @Test
    public void blockThenUnblock() throws Exception {
        SdkSteps.signUpAndLogin();
        UserId user = new UserId(SdkSteps.otherPhone().getString("full_user_id"), TServiceId.EOFServiceId);
        AtomicReference<Object> blocked = new AtomicReference<>();
        BlockContactsHelper.blockContact(new GsmContact(user), new BlockContactsHelper.ConfirmationListener() {
            public void onConfirm() {
                blocked.set(true);
            }

            public void onCancel() {
                blocked.set(new AssertionError("block failed"));
            }
        });
        SdkSteps.await("block", blocked);
        SdkSteps.await("cached block list", () -> BlockContactsHelper.isBlockedContact(user) ? true : null);
        AtomicReference<Object> unblocked = new AtomicReference<>();
        BlockContactsHelper.unblockContact(new GsmContact(user), new BlockContactsHelper.UnblockCallback() {
            public void onUnblockSucceeded(List<com.ixroto.kandy.api.services.calls.p> done, List<com.ixroto.kandy.api.services.calls.p> notFound) {
                unblocked.set(done);
            }

            public void onUnblockFailed(int code, String err) {
                unblocked.set(SdkSteps.failed(code, err));
            }
        });
        assertEquals(1, ((List<?>) SdkSteps.await("unblock", unblocked)).size());
        SdkSteps.await("cache cleared", () -> BlockContactsHelper.isBlockedContact(user) ? null : true);
    }
}
