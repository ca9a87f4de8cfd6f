package com.ixroto.kandy.api.services.calls;

public interface g {
    void a(com.ixroto.kandy.api.services.calls.stats.i statisticsProvider);
}
