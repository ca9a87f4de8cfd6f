package com.ixroto.kandy.api.services.conference;

public interface ag {
    void a(com.ixroto.kandy.api.services.conference.af arg0);
    void a(com.ixroto.kandy.api.services.conference.p arg0);
    void a(org.json.JSONObject arg0);
    void addUsers(com.ixroto.kandy.api.services.conference.ConferenceInvitees arg0);
    void addUsers(java.util.List<com.ixroto.kandy.api.services.conference.ConferenceParticipant> arg0);
    String b();
    boolean d();
    boolean e();
}
