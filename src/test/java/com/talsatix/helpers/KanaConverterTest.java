package com.talsatix.helpers;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact list's section index groups Japanese names by the head of their hiragana row. */
@RunWith(RobolectricTestRunner.class)
public class KanaConverterTest {

    @Test
    public void groupsHiraganaByRowHeadAndLeavesOtherCharacters() {
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals('あ', KanaConverter.toGroupHead('い'));
        assertEquals('ら', KanaConverter.toGroupHead('る'));
        assertEquals('か', KanaConverter.toGroupHead('が'));
        assertEquals('ん', KanaConverter.toGroupHead('ん'));
        assertEquals('K', KanaConverter.toGroupHead('K'));
    }
}
