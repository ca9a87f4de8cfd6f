package com.ixroto.kandy.api.services.groups;

public interface GroupParticipant {
    String getParticipant();
    String getRecord();
    boolean isAdmin();
    boolean isMuted();
    void setAdmin(boolean arg0);
    void setMuted(boolean arg0);
}
