/*
 * Turns vCard text into calls on a VCardHandler. unfold first rebuilds the logical lines, then
 * parse sends each non-blank line through parseLine, which splits group, name and parameters and
 * decodes the value. BEGIN:VCARD and END:VCARD lines open and close entries, and other lines reach
 * onProperty only while an entry is open. A depth counter tracks nesting, so an entry inside
 * another is started and ended in order. The parse fails on an END with no open entry, on text
 * with no BEGIN, and on an entry left open.
 */
package com.talsatix.chat.lib.vcard.model.parser;

import com.talsatix.chat.lib.vcard.model.VCardHandler;
import com.talsatix.chat.lib.vcard.model.VCardProperty;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses vCard 2.1, 3.0 and 4.0 text (RFC 2425/2426/6350) and reports every entry and property
 * to a {@link VCardHandler}. Folded lines are joined, quoted-printable values (with soft line
 * breaks) are decoded in their CHARSET, and text escapes (\n \, \; \\) are undone. Base64 values
 * are handed on as their Base64 text.
 */
public final class VCardTextParser {

    public void parse(String text, String charset, VCardHandler handler) throws VCardException {
        if (text == null) {
            throw new VCardException("no vCard text");
        }
        List<String> lines = unfold(text);
        // depth is the number of open entries; any records whether a BEGIN was ever seen.
        int depth = 0;
        boolean any = false;
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            // Every non-blank line is parsed, even outside an entry, so a line without ':' throws
            // wherever it is.
            VCardProperty property = parseLine(line, charset);
            // The name is already upper-cased and the value is trimmed and compared ignoring case,
            // so "begin: vcard " also opens an entry.
            if ("BEGIN".equals(property.name) && "VCARD".equalsIgnoreCase(property.value.trim())) {
                depth++;
                any = true;
                handler.onEntryStarted();
            } else if ("END".equals(property.name) && "VCARD".equalsIgnoreCase(property.value.trim())) {
                if (depth == 0) {
                    throw new VCardException("END:VCARD without BEGIN:VCARD");
                }
                depth--;
                handler.onEntryEnded();
            } else if (depth > 0) {
                handler.onProperty(property);
            }
        }
        // When these throw, the handler keeps whatever it received up to that point.
        if (!any) {
            throw new VCardException("no BEGIN:VCARD found");
        }
        if (depth != 0) {
            throw new VCardException("BEGIN:VCARD without END:VCARD");
        }
    }

    /**
     * Joins folded lines: a line starting with a space or tab continues the one before, and a
     * quoted-printable line ending in '=' continues on the next line.
     */
    private static List<String> unfold(String text) {
        // CRLF and lone CR both become LF; the limit -1 keeps trailing empty strings, which become
        // blank lines that parse skips.
        String[] raw = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        boolean softBreak = false;
        for (String line : raw) {
            // A soft break wins over folding: the trailing '=' is cut and the next raw line is
            // appended whole, leading space included. "NOTE;QUOTED-PRINTABLE:ab=" followed by "cd"
            // gives "NOTE;QUOTED-PRINTABLE:abcd".
            if (current != null && softBreak) {
                current.setLength(current.length() - 1);
                current.append(line);
            } else if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // Only the single leading space or tab is removed. A continuation line at the very
                // start has no line to join, so it starts a line of its own.
                current.append(line.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(line);
            }
            String joined = current.toString();
            // This is checked again after every join, so a chain of soft breaks keeps joining.
            softBreak = joined.endsWith("=") && isQuotedPrintable(joined);
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static boolean isQuotedPrintable(String line) {
        // Only the name and parameters before the first colon are searched. Both
        // ENCODING=QUOTED-PRINTABLE and the bare 2.1 form match, but the same word inside the
        // value does not.
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.ENGLISH).contains("QUOTED-PRINTABLE");
    }

    private static VCardProperty parseLine(String line, String defaultCharset) throws VCardException {
        int colon = indexOfUnquoted(line, ':');
        if (colon < 0) {
            throw new VCardException("line without ':' - " + line);
        }
        VCardProperty property = new VCardProperty();
        String[] head = splitUnquoted(line.substring(0, colon), ';');
        String name = head[0].trim();
        // The last dot splits group from name: "a.b.TEL" gives group "a.b" and name "TEL".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            property.group = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        property.name = name.toUpperCase(Locale.ENGLISH);
        for (int i = 1; i < head.length; i++) {
            String param = head[i].trim();
            int eq = param.indexOf('=');
            // A parameter without '=' counts as a TYPE value. Parameters other than TYPE, ENCODING
            // and CHARSET are read and dropped, so "PREF=1" is lost, while a bare "PREF" becomes a
            // type.
            String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase(Locale.ENGLISH);
            String values = eq < 0 ? param : param.substring(eq + 1).trim();
            // Surrounding quotes are stripped, so TYPE="home,work" gives the types HOME and WORK.
            if (values.length() > 1 && values.startsWith("\"") && values.endsWith("\"")) {
                values = values.substring(1, values.length() - 1);
            }
            if ("TYPE".equals(key)) {
                for (String type : values.split(",")) {
                    if (type.trim().length() > 0) {
                        addType(property, type.trim().toUpperCase(Locale.ENGLISH));
                    }
                }
            } else if ("ENCODING".equals(key)) {
                property.encoding = values.toUpperCase(Locale.ENGLISH);
            } else if ("CHARSET".equals(key)) {
                property.charset = values;
            }
        }
        // The value is everything after the first unquoted colon. It is not trimmed and may hold
        // further colons.
        String value = line.substring(colon + 1);
        if ("QUOTED-PRINTABLE".equals(property.encoding)) {
            // The property's own CHARSET wins over the charset given to parse; when both are null,
            // decodeQuotedPrintable uses UTF-8.
            value = decodeQuotedPrintable(value, property.charset != null ? property.charset : defaultCharset);
        } else if (property.encoding != null && (property.encoding.equals("B") || property.encoding.equals("BASE64"))) {
            // Folding leaves spaces and tabs inside Base64 text, so they are removed here.
            value = value.replace(" ", "").replace("\t", "");
        }
        // Unescaping runs after QP decoding; Base64 values skip it.
        if (property.encoding == null || "QUOTED-PRINTABLE".equals(property.encoding) || "8BIT".equals(property.encoding)) {
            value = unescape(value);
        }
        property.value = value;
        return property;
    }

    /** vCard 2.1 also writes the ENCODING value as a bare parameter ("TEL;CELL;QUOTED-PRINTABLE:"). */
    private static void addType(VCardProperty property, String type) {
        if ("QUOTED-PRINTABLE".equals(type) || "BASE64".equals(type) || "8BIT".equals(type)) {
            property.encoding = type;
        } else {
            property.types.add(type);
        }
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // "=" followed by two hex digits of either case becomes one byte: "caf=C3=A9" read as
            // UTF-8 gives "café".
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '=' && i == value.length() - 1) {
                // trailing soft break
            } else {
                // Any other character, including an '=' without two hex digits after it, is
                // written as the single byte that write(int) keeps.
                bytes.write(c);
            }
        }
        try {
            return bytes.toString(charset != null ? charset : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new VCardException("unknown charset " + charset);
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash followed by any character yields that character, and 'n' or 'N' yields a
            // newline: "a\,b\nc" becomes "a,b", a newline, then "c". A lone trailing backslash
            // stays as it is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int indexOfUnquoted(String s, char ch) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each double quote flips the quoted state, and the searched character is ignored
            // while it is set.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ch && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String[] splitUnquoted(String s, char ch) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int next;
        // Each search starts on the rest of the string with the quote state reset. Empty parts are
        // kept ("A;;B" gives "A", "", "B"), and the result always has at least one element.
        while ((next = indexOfUnquoted(s.substring(start), ch)) >= 0) {
            parts.add(s.substring(start, start + next));
            start += next + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
