/*
 * Collects the account details gathered during registration. These include the user id, password,
 * names, contact data, domain, access token and provisioning info, plus collaboration settings
 * that start as a new instance. toString masks the password, and hasOptionalData reports whether a
 * phone number or email was supplied.
 */
package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.events.ProvisionInfo;
import com.talsatix.launch.CollaborationData;
import com.talsatix.log.LogManager;

public final class RegistrationData {
    private String userId;
    private String password;
    private String phoneNumber;
    private String email;
    private String mood;
    public  String firstName;
    public  String lastName;
    private String nickname;
    private String countryCode;
    private String domain;
    private String accessToken;
    private ProvisionInfo registrationParams;
    /**
     * By default auto login and accepted terms start true, while verified starts false.
     */
    private boolean autoLogin = true;
    private boolean verified = false;
    private boolean acceptedTerms = true;
    /**
     * Created up front, so getSettings returns a non-null value unless setSettings is given null.
     */
    private CollaborationData settings = new CollaborationData();

    @NonNull
    @Override
    public final String toString() {
        // The password prints as asterisks, and the access token and domain are left out.
        return "UserId=" + userId + " Password=*** Nickname=" + nickname + " PhoneNumber=" + phoneNumber + " Email=" + email + " Mood=" + mood;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getDomain() {
        return domain;
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final boolean hasOptionalData() {
        LogManager.logger.verbose("RegistrationData:getUserProvidedOptionalData mPhoneNumber=" + phoneNumber + " mEmail=" + email);
        // An empty string counts as not provided. For example, an empty phone with a non-empty
        // email gives true, while both empty or null gives false.
        boolean phoneProvided = phoneNumber != null && phoneNumber.length() > 0;
        boolean emailProvided = email != null && email.length() > 0;
        return phoneProvided || emailProvided;
    }


    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public final void setRegistrationParams(ProvisionInfo registrationParams) {
        this.registrationParams = registrationParams;
    }

    public final CollaborationData getSettings() {
        return settings;
    }

    public final void setSettings(CollaborationData settings) {
        this.settings = settings;
    }
}
