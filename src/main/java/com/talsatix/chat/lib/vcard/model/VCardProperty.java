package com.talsatix.chat.lib.vcard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One content line of a vCard: "item1.TEL;TYPE=CELL:+1 555 1234" gives group "item1", name "TEL",
 * types [CELL] and value "+1 555 1234".
 */
public final class VCardProperty {
    /** Group prefix before the name, or null. */
    public String group;
    /** Upper-cased property name. */
    public String name;
    /** Upper-cased TYPE values, also the bare parameters of vCard 2.1 ("TEL;CELL;PREF:"). */
    public final List<String> types = new ArrayList<String>();
    /** ENCODING parameter, upper-cased, or null. */
    public String encoding;
    /** CHARSET parameter, or null. */
    public String charset;
    /** Value, decoded from quoted-printable and unescaped; BASE64 values stay Base64 text. */
    public String value;

    @Override
    public String toString() {
        return name + types + ":" + value;
    }
}
