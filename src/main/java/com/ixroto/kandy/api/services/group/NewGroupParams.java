package com.ixroto.kandy.api.services.group;

/** The parameters of a new group, as the app creates them. */
public class NewGroupParams extends GroupMediaItem {
}
