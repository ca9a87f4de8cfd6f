package com.ixroto.kandy.api;

/** The SDK's global settings as the core hands them out. */
public interface KandyApi extends SdkSettings {
    boolean isCertificatePinningEnabled();
}
