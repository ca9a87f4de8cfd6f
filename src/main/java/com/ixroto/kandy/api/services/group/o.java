package com.ixroto.kandy.api.services.group;

public abstract class o {
    public abstract void a(int arg0, java.lang.String arg1);
    public abstract void a(java.util.List<com.ixroto.kandy.api.services.group.i> arg0);
}
