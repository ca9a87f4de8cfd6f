/*
 * Voicemail status, read through two int-valued accessors, h and i.
 */
package com.ixroto.kandy.api.services.d;

public interface VoiceMailStatusInfo {
    int h();
    int i();
}
