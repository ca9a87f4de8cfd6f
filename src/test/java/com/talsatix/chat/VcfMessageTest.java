package com.talsatix.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 24: a shared contact card carries its number, and the message survives its JSON round trip. */
@RunWith(RobolectricTestRunner.class)
public class VcfMessageTest {

    @Test
    public void sharedCardKeepsNameAndFirstNumberThroughJson() throws Exception {
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ann.vcf");
        Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Lee\r\nTEL;CELL:+15550001\r\n"
                + "TEL;HOME:+15550002\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        VcfMessageItem sent = new VcfMessageItem("7", "Ann Lee", "text/vcard");
        sent.setData(card.getPath());
        assertEquals("+15550001", sent.getFirstPhoneNumber());

        VcfMessageItem received = (VcfMessageItem) VcfMessageItem.fromJson4(sent.toJson().toString());
        assertEquals("Ann Lee", received.getContactName());
        assertEquals("7", received.getContactId());
        assertEquals("+15550001", received.getFirstPhoneNumber());
    }
}
