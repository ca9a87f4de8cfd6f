package com.ixroto.kandy.api.services.events;

public interface IncomingCall2 {
    String getCallId();
    String getFrom();
    String getPushMethod();
    String getPushType();
    String getSdp();
    boolean getSessionData();
    String getSessionId();
    String getSource();
    String getTimestamp();
    String isPstn();
    String isVideo();
    void setSdp(java.lang.String arg0);
}
