/*
 * Serializable record pairing a contact row id and user id with that contact's phone details.
 * toString prints all three for logging.
 */
package com.talsatix.dto;

import com.talsatix.PhoneContactDetail;

import java.io.Serializable;
import java.util.ArrayList;

public final class AlienContactPhoneDTO implements Serializable {
    public ArrayList<PhoneContactDetail> phoneNumbers;
    public String contactRowId;
    public String userId;

    @Override
    public String toString() {
        return "AlienContactPhoneDTO{" +
                "contactRowId='" + contactRowId + '\'' +
                ", userId='" + userId + '\'' +
                ", phoneNumbers=" + phoneNumbers +
                '}';
    }
}
