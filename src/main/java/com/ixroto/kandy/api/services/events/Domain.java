/*
 * Holds a domain's credentials and name, with the name cached in the field and written through to
 * PreferenceStore under "domainName". Reads use the field when it is non-empty and otherwise the
 * stored value, so an instance whose name was never set still returns the name last stored by any
 * setName. The url field serves as both user id and API key, the realm as both device id and API
 * secret, and several methods are aliases that delegate to one accessor.
 */
package com.ixroto.kandy.api.services.events;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.port.storage.PreferenceStore;

/**
 * Domain information; the domain name is also kept in the preference store.
 */
public final class Domain implements Identity, m {
    private String url;
    private String realm;
    private String name;
    private String alias;
    private String accessToken;


    @Override
    public final String getUserId() {
        return url;
    }

    public final void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public final String getDeviceId() {
        return realm;
    }

    public final void setRealm(final String realm) {
        this.realm = realm;
    }

    @Override
    public final String getDomain() {
    	if (!TextUtils.isEmpty(name)) {
			KandyLog.logDebug("KandyDomain", "getName: from cache");
			return name;
		} else {
			KandyLog.logDebug("KandyDomain", "getName: from SP");
	        // The field itself is passed as the default, so with nothing stored this returns null
	        // or "".
	        return PreferenceStore.getInstance().getString("domainName", name);
		}
    }

    public final void setAlias(final String alias) {
        this.alias = alias;
    }

    public final String getAlias() {
        return alias;
    }


    public final void setName(final String name) {
        this.name = name;
        // A null or empty name sets the field but keeps the stored value: after setName("a.com")
        // and then setName(""), getDomain returns "a.com" from the store.
        if (!TextUtils.isEmpty(name)) {
            KandyLog.logDebug("KandyDomain", "setName: name: " + name);
            PreferenceStore.getInstance().putString("domainName", name);
        }
    }

    @Override
    public final String c() {
        return getDomain();
    }

    public final String getName() {
        return getDomain();
    }

    /** The domain access token. */
    @Override
    public final void c(final String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /** The domain API key (kept as the url). */
    public final String getApiKey() {
        return url;
    }

    /** The domain API secret (kept as the realm). */
    public final String getApiSecret() {
        return realm;
    }

    public final void setDomain(final String name) {
        setName(name);
    }

    public final void setDomainAccessToken(final String accessToken) {
        c(accessToken);
    }

    /** The domain access token the session holds. */
    public final String getSessionToken() {
        return accessToken;
    }
}
