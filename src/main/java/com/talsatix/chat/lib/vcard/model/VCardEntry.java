package com.talsatix.chat.lib.vcard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact: the properties between BEGIN:VCARD and END:VCARD, in file order.
 */
public final class VCardEntry {
    /** VERSION value ("2.1", "3.0", "4.0"), or null before it is read. */
    public String version;
    public final List<VCardProperty> properties = new ArrayList<VCardProperty>();

    /**
     * @return the first property of that name, or null
     */
    public VCardProperty getProperty(String name) {
        for (VCardProperty property : properties) {
            if (property.name.equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
