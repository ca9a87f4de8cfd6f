/*
 * Passes JSON straight to BillingResponseHandler.onSuccess and captures what it hands the
 * callback: the summary on success, or the code through handleEvent.
 */
package com.ixroto.kandy.listener.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ixroto.kandy.api.services.billing.MessageSummary;
import com.ixroto.kandy.api.services.billing.UsageCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The credit screen reads the billing details: credit (never below zero), packages and DIDs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingResponseHandlerTest {
    private MessageSummary usage;
    private int error;

    /**
     * JUnit makes a new test instance for each test, so usage starts null and error starts 0 every
     * time.
     */
    private final UsageCallback callback = new UsageCallback() {
        @Override
        public void onUsage(MessageSummary summary) {
            usage = summary;
        }

        @Override
        public void handleEvent(int code, String message) {
            error = code;
        }
    };

    @Test
    public void parsesDetailsAndClampsNegativeCredit() throws Exception {
        // Credit -2.5 must become cost 0. Of the three package entries, only the first object
        // yields a record; the number 7 and the empty object add none. Its balance 3.5 reads back
        // as the record's duration, end_timestamp 1500 as its time in milliseconds, and the DID as
        // the first tag.
        new BillingResponseHandler(callback).onSuccess(new JSONObject("{\"details\":{\"credit\":-2.5,"
                + "\"currency\":\"USD\",\"dids\":[\"+15550100\"],\"packages\":[{\"package_id\":\"p1\","
                + "\"balance\":3.5,\"end_timestamp\":1500,\"properties\":[{\"name\":\"IP_TO_PSTN\"}]},7,{}]}}"));
        assertEquals(0, usage.getCost(), 0);
        assertEquals(1, usage.getRecords().size());
        assertEquals(3.5, usage.getRecords().get(0).getDuration(), 0);
        assertEquals(1500L, usage.getRecords().get(0).getTimestamp().getTime());
        assertEquals("+15550100", usage.getTags().get(0));
    }

    @Test
    public void missingDetailsReports10501() throws Exception {
        new BillingResponseHandler(callback).onSuccess(new JSONObject("{}"));
        assertEquals(10501, error);
        assertNull(usage);
    }
}
