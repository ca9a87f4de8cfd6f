package com.ixroto.kandy.api.services.events;

public interface UserInfoListener {
    void onError(int arg0, java.lang.String arg1);
}
