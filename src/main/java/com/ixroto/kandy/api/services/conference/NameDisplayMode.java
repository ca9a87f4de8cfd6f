/*
 * Maps each display mode to the lower-case text its toString returns, such as NICKNAME to
 * "nickname".
 */
package com.ixroto.kandy.api.services.conference;

public enum  NameDisplayMode {
  NONE,
  ALL,
  NICKNAME;

  @Override
  public final String toString() {
    switch (this) {
      case NONE:
        return "none";
      case ALL:
        return "all";
      case NICKNAME:
        return "nickname";
      default: return super.toString();
    }

  }
}
