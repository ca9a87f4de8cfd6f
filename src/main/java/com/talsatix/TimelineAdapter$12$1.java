package com.talsatix;

import com.talsatix.config.FeatureConfig;

import java.util.ArrayList;

final class TimelineAdapter$12$1 implements Runnable {
    final TimelineAdapter$12 this$1;
    final ArrayList events;

    TimelineAdapter$12$1(TimelineAdapter$12 this0, ArrayList list) {
        this.this$1 = this0;
        this.events = list;
    }

    @Override
    public final void run() {
        // Invite checks run only with this feature flag on, and always before access$3900 applies
        // the list.
        if (FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call")) {
            TimelineAdapter.access$5100(this$1.this$0, this.events);
        }
        TimelineAdapter.access$3900(this$1.this$0, this$1.filter, this.events, this$1.fromStart, this$1.onFilterChanged);
    }
}
