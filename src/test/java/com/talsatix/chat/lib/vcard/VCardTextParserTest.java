/*
 * Runs VCardTextParser over text with a collecting VCardHandler and checks the entries it builds,
 * including the rejection of a card that never ends.
 */
package com.talsatix.chat.lib.vcard;

import static org.junit.Assert.assertEquals;

import com.talsatix.chat.lib.vcard.model.VCardEntry;
import com.talsatix.chat.lib.vcard.model.VCardHandler;
import com.talsatix.chat.lib.vcard.model.parser.VCardException;
import com.talsatix.chat.lib.vcard.model.parser.VCardTextParser;

import org.junit.Test;

public class VCardTextParserTest {

    private static VCardHandler parse(String text) throws VCardException {
        VCardHandler handler = new VCardHandler();
        new VCardTextParser().parse(text, "UTF-8", handler);
        return handler;
    }

    @Test
    public void readsVersion21WithQuotedPrintableFoldedBase64AndBareTypes() throws Exception {
        // Two cards in one text. The first is a 2.1 card with CRLF endings, a quoted-printable
        // soft break joining FN across lines, a space-indented base64 continuation and a blank
        // line before END. The second is a 3.0 card with bare LF endings, an item1 group prefix, a
        // comma type list in lower case and an escaped comma and newline in NOTE.
        VCardHandler handler = parse("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:J=C3=B6hn=20=\r\nDoe\r\n"
                + "TEL;CELL;PREF:+1 555 1234\r\n"
                + "PHOTO;ENCODING=BASE64;TYPE=JPEG:AAAA\r\n BBBB\r\n\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\nVERSION:3.0\nitem1.EMAIL;type=WORK,internet:a@b.c\nNOTE:a\\, b\\nc\nEND:VCARD\n");
        assertEquals(2, handler.entries.size());
        VCardEntry first = handler.entries.get(0);
        assertEquals("2.1", first.version);
        assertEquals("J\u00f6hn Doe", first.getProperty("FN").value);
        assertEquals("+1 555 1234", first.getProperty("TEL").value);
        assertEquals("[CELL, PREF]", first.getProperty("TEL").types.toString());
        assertEquals("AAAABBBB", first.getProperty("PHOTO").value);
        VCardEntry second = handler.entries.get(1);
        assertEquals("item1", second.getProperty("EMAIL").group);
        assertEquals("[WORK, INTERNET]", second.getProperty("EMAIL").types.toString());
        assertEquals("a, b\nc", second.getProperty("NOTE").value);
    }

    /**
     * A text that ends before END:VCARD makes parse throw VCardException.
     */
    @Test(expected = VCardException.class)
    public void rejectsAnUnterminatedCard() throws Exception {
        parse("BEGIN:VCARD\nFN:x\n");
    }
}
