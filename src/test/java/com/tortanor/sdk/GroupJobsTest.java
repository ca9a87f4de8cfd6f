package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;

import com.talsatix.GroupManager;
import com.talsatix.StatusListener;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.GroupRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 35/36: groups created and managed through the app's group manager. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Test
    public void createdAndRenamedGroupHoldsBothMembers() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone();
        AtomicReference<Object> created = new AtomicReference<>();
        GroupManager.getInstance().createGroup(Collections.singletonList(new UserId(other.getString("full_user_id"), TServiceId.EOFServiceId)), listener(created));
        GroupRecord group = (GroupRecord) SdkSteps.await("group created", created);
        AtomicReference<Object> renamed = new AtomicReference<>();
        GroupManager.getInstance().updateGroupName(group.getUserId(), "team", listener(renamed));
        SdkSteps.await("group renamed", renamed);
        JSONArray groups = SdkSteps.rest("GET", "/v1.3/users/chatgroups?key=" + other.getString("user_access_token"), null).getJSONArray("groups");
        assertEquals(1, groups.length());
        assertEquals("team", groups.getJSONObject(0).getString("group_name"));
        assertEquals(2, groups.getJSONObject(0).getJSONArray("members").length());
    }

    private static StatusListener listener(AtomicReference<Object> result) {
        return new StatusListener() {
            public void onUpdate(GroupRecord record) {
                result.set(record);
            }

            public void onErrorMessage(int code, String err) {
                result.set(SdkSteps.failed(code, err));
            }
        };
    }
}
