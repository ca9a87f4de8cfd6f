package com.ixroto.kandy.api.services.calls.stats;

public interface ReceiveAudioCategory {

}
