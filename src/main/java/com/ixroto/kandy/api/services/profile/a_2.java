package com.ixroto.kandy.api.services.profile;

public interface a_2 {
    String c();
    String d();
    java.util.Date e();
}
