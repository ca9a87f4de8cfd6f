/*
 * A usage entry with a timestamp and a duration, exposed through the inherited a and b.
 */
package com.ixroto.kandy.api.services.billing;

import java.util.Date;

public interface UsageRecord extends com.ixroto.kandy.api.services.b.a_2 {
    Date getTimestamp();
    double getDuration();

    @Override
    default Date a() {
        return getTimestamp();
    }

    @Override
    default double b() {
        return getDuration();
    }
}
