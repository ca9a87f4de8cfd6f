package com.ixroto.kandy.api;

/** The global settings that KandyGlobalSettings keeps. */
public interface KandySettings extends KandyApi {
}
