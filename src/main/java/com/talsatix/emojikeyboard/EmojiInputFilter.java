package com.talsatix.emojikeyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.talsatix.log.LogManager;

/**
 * This filter will be use for manipulation with edittext. Add and replace tags with emoticons.
 *
 */

public final class EmojiInputFilter implements  InputFilter {

    private Context              context;
    /**
     * Used only to size icons to the line height; when null, drawable bounds stay unset.
     */
    private TextView             textView;

    /**
     * Holds the full text of the latest multi-character insert. The owning view reads it to skip
     * nested passes and clears it after each pass.
     */
    @Nullable
    public String pendingTag;

    public EmojiInputFilter(Context context,                     TextView textView) {
        this.context  = context;
        this.textView = textView;
    }


    /**
     * Returning null keeps the proposed change; any other value replaces the inserted source.
     */
    @Nullable
    @Override
    public CharSequence filter(@NonNull CharSequence source, int start, int end, @NonNull Spanned dest, int dstart, int dend) {
        CharSequence result = null;

        // If user paste text in EditText Than need to build tag from received string
        if (source.length() >= 2) {
            // Any insert of two or more characters is recorded and wrapped. A null result from
            // buildTaggedText lets text without emoji pass unchanged.
            pendingTag = new String(source.toString());
            result = buildTaggedText(source);
        } else if (source.length() == 0) {
            if ((dend - dstart) <= 2) {
                String tag = dest.subSequence(dstart, dend).toString();
                // Deleting a lone bracket is not treated as an emoji deletion.
                if (!"]".equals(tag) && !"[".equals(tag)) {
                    // A two-character delete checks the four characters ending at dend; for
                    // dstart=5, dend=7 it checks dest[3,7). On a match, the deleted range becomes
                    // the marker "[~2~]", which replaceTagsWithIcons removes together with the two
                    // characters before it.
                    if (((dend - dstart) == 2) && dstart >= 2) {
                        tag = dest.subSequence(dstart - 2, dend).toString();
                        if (isEmojiCode(tag)) {
                            result = "[~2~]";
                        }
                    } else if (((dend - dstart) == 1) && dstart > 0) {
                        tag = dest.subSequence(dstart - 1, dend).toString();
                        if (isEmojiCode(tag)) {
                            result = "[~1~]";
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param source
     *            {@link CharSequence} with original String
     * @return {@link String} with tagged text. If source don't contain emojis
     *         then return null.
     */
    @Nullable
    private String buildTaggedText(@NonNull CharSequence source) {
        // Scans left to right. At each position a two-character code is tried before a
        // four-character one. A match becomes "[code]" and other characters are copied one by one.
        StringBuilder result = new StringBuilder();

        int i = 0;
        boolean hasEmoji = false;
        while (i < source.length()) {
            boolean emoji = false;
            int j = i;

            // The two-character window needs j+2 <= length.
            if (j < source.length() - 1) {
                String sm2 = source.subSequence(j, j + 2).toString();

                if (isEmojiCode(sm2)) {
                    emoji = true;
                    j += 2;
                    result.append("[" + sm2 + "]");
                } else {
                    // The four-character window needs j+4 <= length.
                    if (j < source.length() - 3) {
                        String sm4 = source.subSequence(j, j + 4).toString();

                        if (isEmojiCode(sm4)) {
                            emoji = true;
                            j += 4;
                            result.append("[" + sm4 + "]");
                        }
                    }
                }
            }

            if (emoji) {
                hasEmoji = true;
                i = j;
            } else {
                result.append(source.subSequence(i, i + 1).toString());
                i++;
            }
        }

        return hasEmoji ? result.toString() : null;
    }



    /**
     * Check if tag also is emoji code.
     *
     * @param tag
     *            tag of emoji.
     * @return true if is emoji tag
     */
    private boolean isEmojiCode(@NonNull String tag) {
        // True only when a code can be derived and a drawable named "emoji_" plus that code
        // exists.
        String tagResourceKey = toEmojiCode(tag);
        if (tagResourceKey != null
                && getEmojiResourseId(tagResourceKey) != 0) {
            return true;
        }

        return false;
    }

    /**
     * This method get emoji code by it's unicode.
     *
     * @param unicodechar
     *            emoji unicode char
     * @return emoji code
     */
    private static String toEmojiCode(@NonNull String unicodechar) {
        // The code is the lowercase hex of the first code point. With four chars, the code point
        // at index 2 is appended after "_". With two chars where the first is below 58 and the
        // second's hex is "20e3", the result is "00" + hex + "_20e3"; for example 0x31 gives
        // "0031_20e3".
        String tagForEmoji = null;
        try {
            // An empty string throws here and is reported as null.
            int unicode = unicodechar.codePointAt(0);
            tagForEmoji = Integer.toHexString(unicode);
            if (unicodechar.length() == 4) {
                int next = unicodechar.codePointAt(2);
                if (next > 0) {
                    tagForEmoji = tagForEmoji + "_" + Integer.toHexString(next);
                }
            } else if (unicodechar.length() == 2 && unicode < 58) {
                String longVer = Integer
                        .toHexString(unicodechar.codePointAt(1));
                if ("20e3".equals(longVer)) {
                    tagForEmoji = "00" + tagForEmoji + "_" + longVer;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return tagForEmoji;
    }

    /**
     * Returns 0 when no drawable of that name exists in the package.
     */
    private int getEmojiResourseId(String fileName) {
        return context.getResources().getIdentifier("emoji_" + fileName,
                                                    "drawable", context.getPackageName());
    }

    /**
     * This method will find emoji tags and replace it with real emoji icons.
     *
     * @param text
     *            {@link Spannable} edit text content.
     */
    public final synchronized void replaceTagsWithIcons(@NonNull Spannable text) {

        LogManager.logger.debug("EmojiInputFilter:emotifySpannable text");
        // Process replacement only if text length is longer than 0 symbol
        if (text.length() > 0) {
            int startedAt = 0;
            int length    = 0;
            int i         = 0;
            boolean isFoundTag = false;
            StringBuilder sb = null;

            // A tag or unclosed bracket run of seven or more characters is abandoned and the scan
            // continues. Tags of 4 or 6 characters are processed.
            while (i < text.length()) {
                String sign = text.subSequence(i, i + 1).toString();
                // A new "[" restarts collection even if a tag is still open.
                if (sign.equals("[")) {
                    sb = new StringBuilder();
                    sb.append(sign);
                    isFoundTag = true;
                    length = 1;
                    startedAt = i;
                    LogManager.logger.debug(
                            "Entering tag at " + i);
                }
                else if (isFoundTag) {
                    sb.append(sign);
                    length++;

                    if (length > 6) {
                        isFoundTag = false;
                    } else if (sign.equals("]")) {
                        isFoundTag = false;
                        String tag = sb.toString();
                        int finishedAt = startedAt + length;
                        // A marker deletes itself plus one or two preceding characters, then the
                        // scan stops because later indices no longer hold. This requires startedAt
                        // >= 1 or 2.
                        if (tag.equals("[~1~]")) {
                            ((Editable) text).delete(startedAt - 1, finishedAt);
                            break;
                        } else if (tag.equals("[~2~]")) {
                            ((Editable) text).delete(startedAt - 2, finishedAt);
                            break;
                        } else {
                            // Check if current tag already is emoji
                            ImageSpan[] spans = text.getSpans(startedAt,
                                                              finishedAt, ImageSpan.class);
                            // An ImageSpan already in range means the tag was converted earlier
                            // and is left as is.
                            if (spans.length == 0) {
                                // Replaces tag with emoji icon.
                                if (setIconSpan(text, length, startedAt, finishedAt,
                                                tag)) {
                                    ((Editable) text).delete(startedAt, startedAt + 1);
                                    ((Editable) text).delete(finishedAt - 2, finishedAt - 1);
                                    // Removing both brackets shifts text left by two. For "[ab]"
                                    // at 0..3, i goes from 3 to 1, and the i++ below resumes right
                                    // after "ab".
                                    i--;
                                    i--;
                                }
                            } else {
                                LogManager.logger.debug(
                                        "Tag already exists: " + tag
                                                + ", started at: " + startedAt
                                                + ", finished at " + finishedAt
                                                + ", length: " + length);
                            }
                        }
                    }
                }
                i++;
            }
        }
        LogManager.logger.debug("EmojiInputFilter:emotifySpannable end");
    }

    /**
     * Replace tag with icon inside spannable
     *
     * @param spannable
     *            edit text spannable
     * @param charCount
     *            count of symbols inside tag.
     * @param tagStartedAt
     *            start index of tag
     * @param tagFinish
     *            end index of tag
     * @param tag
     *            tag that need to be replaced with emoji icon
     */
    private boolean setIconSpan(Spannable spannable, int charCount, int tagStartedAt, int tagFinish, String tag) {
        boolean result = true;
        LogManager.logger.debug(
                "Setting Tag: " + tag + ", started at: " + tagStartedAt
                        + ", finished at " + tagFinish + ", length: "
                        + charCount);
        // Strips the brackets; "[XY]" gives "XY", whose code must again match a drawable.
        String emojiId = tag.substring(1, tag.length() - 1);
        try {
            // A zero resource id throws and is caught below, returning false so the caller keeps
            // the brackets.
            Drawable smile = context.getResources().getDrawable(getEmojiResourseId(toEmojiCode(emojiId)));
            if (textView != null) {
                smile.setBounds(0, 0, this.textView.getLineHeight(), this.textView.getLineHeight());
            }
            ImageSpan span = new ImageSpan(smile, ImageSpan.ALIGN_BOTTOM);
            // The span covers only the characters between the brackets, so it stays on them after
            // the brackets are deleted.
            spannable.setSpan(span, tagStartedAt + 1, tagFinish - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception exception) {
            LogManager.logger.error(
                    "Error while setting icon:" + tag + ", started at: "
                            + tagStartedAt + ", finished at " + tagFinish
                            + ", length: " + charCount);
            result = false;
        }

        return result;
    }
}
