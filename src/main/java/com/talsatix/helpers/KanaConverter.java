package com.talsatix.helpers;

/**
 * A utility class. converts {@code char} adapting the Japanese rules.
 */
public final class KanaConverter {

    /**
     * Converts the Japanese hiragana character to its group head character.<br>
     * Example:<br>
     * If the given character is "い", this returns head character (i.e. あ) of the 1st group.<br>
     * If the given character is "る", this returns head character (i.e. ら) of the 9th group.
     *
     * @param c Character.
     * @return Group head character which corresponds to the given character,
     *          or it self if the given character was not in any group.
     */
    public static char toGroupHead(char c) {
        // Characters outside the Hiragana block are returned unchanged without scanning the
        // groups.
        if (Character.UnicodeBlock.HIRAGANA == Character.UnicodeBlock.of(c))
        {
            for (HiraganaGroup group : HiraganaGroup.values()) {
                if (group.inRange(c)) {
                    return group.index();
                }
            }
        }
        return c;
    }

    /**
     * Each pair bounds a row in code-point order, so voiced forms fall inside their base row; for
     * example, が lies between か and ご. Characters outside every row, such as ぁ or ん, are returned
     * unchanged.
     */
    private enum HiraganaGroup {
        GROUP1('あ', 'お'),
        GROUP2('か', 'ご'),
        GROUP3('さ', 'ぞ'),
        GROUP4('た', 'ど'),
        GROUP5('な', 'の'),
        GROUP6('は', 'ぽ'),
        GROUP7('ま', 'も'),
        GROUP8('や', 'よ'),
        GROUP9('ら', 'ろ'),
        GROUP10('わ', 'を');

        private final char mFrom;
        private final char mTo;

        HiraganaGroup(char from, char to) {
            mFrom = from;
            mTo = to;
        }

        public final boolean inRange(char c) {
            if (mFrom <= c && c <= mTo) {
                return true;
            }
            return false;
        }

        public final char index() {
            return mFrom;
        }
    }
}
