/*
 * A result type that exposes one Date and extends the LastSeenDate contract.
 */
package com.ixroto.kandy.api.services.dates;

import java.util.Date;

public interface DateProvider extends com.ixroto.kandy.api.services.i.LastSeenDate {
    Date getDate();
}
