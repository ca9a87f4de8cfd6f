package com.ixroto.kandy.api.services.i;

public interface a_2 {
    java.util.Date b();
}
