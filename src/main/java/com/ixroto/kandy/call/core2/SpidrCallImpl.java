/*
 * Call participant built from a user URI; all behavior comes from CallParticipantBase.
 */
package com.ixroto.kandy.call.core2;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.call.core.base.CallParticipantBase;

public final class SpidrCallImpl extends CallParticipantBase {

    public SpidrCallImpl(UserUri from){
        super(from);
    }

}
