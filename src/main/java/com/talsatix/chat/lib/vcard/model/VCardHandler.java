package com.talsatix.chat.lib.vcard.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects the entries the parser reports. A vCard nested inside another (AGENT in 2.1) becomes an
 * entry of its own, listed before the one holding it.
 */
public class VCardHandler {
    public final List<VCardEntry> entries = new ArrayList<VCardEntry>();
    private final LinkedList<VCardEntry> open = new LinkedList<VCardEntry>();

    public void onEntryStarted() {
        open.push(new VCardEntry());
    }

    public void onProperty(VCardProperty property) {
        VCardEntry current = open.peek();
        if (current == null) {
            return;
        }
        if ("VERSION".equals(property.name)) {
            current.version = property.value;
        }
        current.properties.add(property);
    }

    public void onEntryEnded() {
        if (!open.isEmpty()) {
            entries.add(open.pop());
        }
    }
}
