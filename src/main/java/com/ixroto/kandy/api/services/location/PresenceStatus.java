package com.ixroto.kandy.api.services.location;

/**
 * An enumeration providing the status values of a location.
 */
public enum PresenceStatus {
  /** Active */
  ACTIVE(0) {
    // The overrides give the lower-case text sent as a location's status.
    @Override
    public final String toString() {
      return "active";
    }
  },
  /** Unknown */
  UNKNOWN(1) {
    @Override
    public final String toString() {
      return "unknown";
    }
  },
  /** Blocked */
  BLOCKED(2) {
    @Override
    public final String toString() {
      return "blocked";
    }
  },
  /** Updating */
  UPDATING(3) {
    @Override
    public final String toString() {
      return "updating";
    }
  };

  /**
   * Declaring private variable for assigning the status codes
   */
  private int mValue;

  private PresenceStatus(int value) {
    mValue = value;
  }

  /**
   * Converting status code to integer
   * 
   * @return Converts to Integer
   */
  public int toInt() {
    // The code passed to the constructor, from 0 for ACTIVE to 3 for UPDATING.
    return mValue;
  }
}
