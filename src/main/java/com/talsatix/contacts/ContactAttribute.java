/*
 * Mutable holder for one contact attribute as a type string and a value string, with plain getters
 * and setters and no checks.
 */
package com.talsatix.contacts;

/**
 * The user account contact attributes
 */
public final class ContactAttribute {
    private String value;
    private String type;

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setType(String value) {
        this.type = value;
    }

    public final String getType() {
        return this.type;
    }
}
