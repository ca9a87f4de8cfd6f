package com.ixroto.kandy.api.services.billing;

import java.util.Date;

/**
 * One entry in the list returned by MessageSummary.getRecords.
 */
public interface UsageRecord {
    Date getTimestamp();
    double getDuration();
}
