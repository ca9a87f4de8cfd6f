/*
 * Holds SDP text with flags marking it as offer, answer or local-only.
 */
package com.ixroto.mobile.core.webrtc;

final class SdpOptions {

  boolean offer;
  boolean answer;
  boolean localOnly;
  String sdp;
	
}
