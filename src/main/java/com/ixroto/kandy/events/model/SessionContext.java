package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.services.events.CallReport;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.events.Identity;
import com.ixroto.kandy.api.services.events.KandyUser;
import com.ixroto.kandy.api.services.events.User;

import org.json.JSONObject;

/**
 * The CallReport getters expose the fields under other names: getIdentity returns info and
 * getSendStatistics returns context.
 */
public final class SessionContext implements CallReport {

  private long timestamp;

  /**
   * Both start as empty objects, so their getters return non-null until a setter is passed null.
   */
  private User context = new User();

  private Domain info = new Domain();

  private JSONObject data;

  @Override
  public final Identity getIdentity() {
    return info;
  }

  @Override
  public final KandyUser getSendStatistics() {
    return context;
  }

/**
   * Sets the timestamp.
   * 
   * @param timestamp
   *            the new timestamp
   */
  public final void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }

/**
   * Sets the info.
   * 
   * @param info
   *            the new info
   */
  public final void setInfo(final Domain info) {
    this.info = info;
  }

/**
   * Sets the context.
   * 
   * @param context
   *            the new context
   */
  public final void setContext(final User context) {
    this.context = context;
  }

  @Override
  public final void loadFromJson(final JSONObject data) {
    // Only keeps the reference. Nothing is parsed, so timestamp, info and context keep their
    // current values.
    this.data = data;
  }

/**
   * Gets the timestamp.
   * 
   * @return the timestamp
   */
  @Override
  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Gets the context.
   * 
   * @return the context
   */
  public final User getContextValue() {
    return context;
  }

/**
   * Gets the info.
   * 
   * @return the info data
   */
  public final Domain getInfoValue() {
    return info;
  }

/**
   * Gets the data.
   * 
   * @return the data
   */
  public final JSONObject getData() {
    return data;
  }

}
