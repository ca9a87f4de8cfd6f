package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.services.events.SessionState;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.events.Identity;
import com.ixroto.kandy.api.services.events.KandyUser;
import com.ixroto.kandy.api.services.events.User;

import org.json.JSONObject;

/**
 * The SessionState getters expose the fields under other names: getIdentity returns info and
 * getSendStatistics returns context.
 */
public final class SessionContext implements SessionState, com.ixroto.kandy.api.KandySdk.Session {

  private long timestamp;

  /**
   * Both start as empty objects, so their getters return non-null until a setter is passed null.
   */
  private User context = new User();

  private Domain info = new Domain();

  private JSONObject data;

  /** The last login reply, kept so a refreshed access token can be written back into it. */
  private JSONObject cachedLogin;

  @Override
  public final Identity getIdentity() {
    return info;
  }

  @Override
  public final KandyUser getSendStatistics() {
    return context;
  }

  /** The facade's names for the signed-in user, the domain, the clock offset and the stored configuration. */
  @Override
  public final KandyUser a() {
    return getSendStatistics();
  }

  @Override
  public final Identity b() {
    return getIdentity();
  }

  @Override
  public final long c() {
    return getTimestamp();
  }

  @Override
  public final void a(final JSONObject configuration) {
    loadFromJson(configuration);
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

  /*
   * The session is read under many names. The user (credentials, tokens, device) and the domain
   * (name, keys, domain token) are the two objects behind all of them; the JSON kept by
   * loadFromJson is the server configuration, and the timestamp is the clock offset to the server.
   */

  public final User getUser() {
    return context;
  }

  public final User getUserSettings() {
    return context;
  }

  public final User getUserState() {
    return context;
  }

  public final User getKandyUser() {
    return context;
  }

  public final User getSession() {
    return context;
  }

  public final User getCurrentUser() {
    return context;
  }

  public final User getActiveUser() {
    return context;
  }

  public final User getDeviceInfo() {
    return context;
  }

  public final User getDevice() {
    return context;
  }

  public final Domain getDomain() {
    return info;
  }

  public final Domain getDomainSettings() {
    return info;
  }

  public final Domain getDomainState() {
    return info;
  }

  public final Domain getKandyDomain() {
    return info;
  }

  public final Domain getAccount() {
    return info;
  }

  public final Domain getAccountSettings() {
    return info;
  }

  public final Domain getAuthSettings() {
    return info;
  }

  public final Domain getApiCredentials() {
    return info;
  }

  public final Domain getAuthState() {
    return info;
  }

  public final void setDomain(final Domain domain) {
    setInfo(domain);
  }

  public final JSONObject getServerConfiguration() {
    return data;
  }

  public final void setServerConfiguration(final JSONObject configuration) {
    loadFromJson(configuration);
  }

  public final JSONObject getCachedLogin() {
    return cachedLogin;
  }

  public final void setCachedLogin(final JSONObject cachedLogin) {
    this.cachedLogin = cachedLogin;
  }

  /** Local clock minus server clock, in milliseconds. */
  public final void setTimeCorrection(final long offset) {
    setTimestamp(offset);
  }

  public final void setServerTimeOffset(final long offset) {
    setTimestamp(offset);
  }

  public final long getTimeOffset() {
    return timestamp;
  }

}
