/*
 * Abstract callback that takes either a list of groups or a response code and error.
 */
package com.ixroto.kandy.api.services.group;

public abstract class GroupListCallback {
    public abstract void a(int responseCode, java.lang.String err);
    public abstract void a(java.util.List<com.ixroto.kandy.api.services.group.GroupInfo> arg0);
}
