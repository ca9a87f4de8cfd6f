/*
 * Pins the static PhoneNumberValidator checks used to tell numbers, SIP addresses and names apart.
 */
package com.talsatix.chat.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dialer and call helper route a destination by these rules (PSTN number, SIP URI, name). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneNumberValidatorTest {

    @Test
    public void tellsDialableNumbersFromNamesAndEmptyInput() {
        // Spaces, brackets, dashes, a leading plus, star and hash are all allowed, but at least
        // one digit is needed: "*#" has none and so counts as a name, as do empty and null input.
        assertFalse(PhoneNumberValidator.isNotPhoneNumber("+1 (555) 123-4567"));
        assertFalse(PhoneNumberValidator.isNotPhoneNumber("*123#"));
        assertTrue(PhoneNumberValidator.isNotPhoneNumber("alice"));
        assertTrue(PhoneNumberValidator.isNotPhoneNumber("*#"));
        assertTrue(PhoneNumberValidator.isNotPhoneNumber(""));
        assertTrue(PhoneNumberValidator.isNotPhoneNumber(null));
    }

    @Test
    public void digitsOnlyForNumbersAndSipForAddresses() {
        // getDigits keeps only the digits, dropping the plus, and returns null when a letter
        // appears or no digit is left.
        assertEquals("15551234567", PhoneNumberValidator.getDigits("+1 (555) 123-4567"));
        assertNull(PhoneNumberValidator.getDigits("bob5"));
        assertNull(PhoneNumberValidator.getDigits("--"));
        // The sip: scheme is matched in any case and is optional, but a user part before the at
        // sign is needed.
        assertTrue(PhoneNumberValidator.isSipUri("SIP:bob@example.org"));
        assertTrue(PhoneNumberValidator.isSipUri("bob@example.org"));
        assertFalse(PhoneNumberValidator.isSipUri("@example.org"));
        assertFalse(PhoneNumberValidator.isSipUri("5551234"));
        assertEquals("alice", PhoneNumberValidator.normalizeForDisplay("alice"));
    }
}
