/*
 * A labelled phone entry: a name and a PhoneNumberType, plus the number URI inherited from
 * PhoneNumberHolder, which starts unset.
 */
package com.ixroto.kandy.api.services.addressbook;

public class LabeledAddress extends PhoneNumberHolder implements PhoneNumberInfo {

    private String name;
    private PhoneNumberType type;

    public LabeledAddress(String name, PhoneNumberType type) {
        this.name = name;
        this.type = type;
    }
    public final String getName() {
        return name;
    }
    /** The number, as the app names it. */
    public final String getNumber() {
        // Returns the name field, the same value as getName and b, not the inherited URI.
        return name;
    }
    public final PhoneNumberType getType() {
        return type;
    }

    @Override

    public final String toString() {
        // For example, name "office" with type WORK prints "office [WORK]".
        return name + " [" + type + "]";
    }

    @Override
    public final String b() {
        return getName();
    }
}
