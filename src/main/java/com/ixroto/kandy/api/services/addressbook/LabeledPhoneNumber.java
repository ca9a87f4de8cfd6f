/*
 * A name-and-type entry like LabeledAddress, with its URI from PhoneNumberHolder. It is final and
 * does not implement PhoneNumberInfo, so it cannot be placed in ContactInfo's LabeledAddress list.
 */
package com.ixroto.kandy.api.services.addressbook;

public final class LabeledPhoneNumber extends PhoneNumberHolder {

    private String name;
    private PhoneNumberType type;

    public LabeledPhoneNumber(String name, PhoneNumberType type) {
        this.name = name;
        this.type = type;
    }
    public final String getName() {
        return name;
    }
    public final PhoneNumberType getType() {
        return type;
    }

    @Override

    public final String toString() {
        return name + " [" + type + "]";
    }
}
