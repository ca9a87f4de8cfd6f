/*
 * Maps a fixed string of section characters to positions in a contact array for list fast-scroll,
 * matching each contact's first name character against a section with a primary-strength Collator.
 * getPositionForSection binary-searches the array and stores each result in positionCache, which
 * later calls reuse both as a direct answer and as the lower bound for the next section.
 * getSectionForPosition scans the sections linearly instead. The search only gives meaningful
 * results when items are ordered consistently with the same collation.
 */
package com.talsatix.ui.widget.pinnedheader;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.talsatix.GsmContact;
import com.talsatix.helpers.DateFormats;
import com.talsatix.helpers.KanaConverter;

import java.text.Collator;

public final class CollatedSectionIndexer implements SectionIndexer {

    /**
     * Attributes of GsmContact which can be source by this indexer.
     */
    public static final class NameSource {

        protected NameSource() {
        }

        /**
         * Name source that reads only the contact's main name.
         */
        public static final int PRIMARY = 0x01;
        /**
         * Name source that prefers the phonetic name and falls back to the main name when it is
         * null.
         */
        public static final int ALTERNATE = 0x02;

        private static final int[] VALUES = {PRIMARY, ALTERNATE};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    /**
     * May be null; getPositionForSection then returns 0.
     */
    protected GsmContact[] items;
    protected CharSequence sectionChars;

    private String[] sections;
    private int sectionCount;

    /**
     * One of the NameSource constants; any other value behaves like PRIMARY.
     */
    private final int nameSource;

    private Collator collator;

    /**
     * Cached start positions of sections, keyed by section char.
     */
    private SparseIntArray positionCache;

    public CollatedSectionIndexer(GsmContact[] items,
            @NonNull CharSequence sectionChars, int nameSource) {
        this.items = items;
        this.sectionChars = sectionChars;
        this.nameSource = nameSource;

        // Each section character becomes a one-character section string, so "ABC" yields the
        // sections "A", "B" and "C".
        sectionCount = this.sectionChars.length();
        sections = new String[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = Character.toString(this.sectionChars.charAt(i));
        }

        positionCache = new SparseIntArray(sectionCount);
        collator = Collator.getInstance();
        // Primary strength compares base letters only, so "a", "A" and "á" all fall into the same
        // section.
        collator.setStrength(Collator.PRIMARY);
    }

    @Override
    public final Object[] getSections() {
        return sections;
    }

    /**
     * Compares the first char of a GsmContact name with a section using the collator.<br />
     *
     * Hiragana chars are mapped to their group head before comparing.
     * An empty source is compared as " ".
     *
     * @return 0 if strings are equal, negative int if {@code source} is first
     * and positive int otherwise.
     */
    private int compareSection(@NonNull String source, String section) {
        String sourceChar;
        // A null or empty name compares as a single space, which places it apart from letter
        // sections.
        if (TextUtils.isEmpty(source)) {
            sourceChar = " ";
        } else {
            final char firstChar = source.charAt(0);
            // A hiragana character is replaced by the head of its group, so all characters in a
            // kana row land in one section.
            if (DateFormats.isHiragana(firstChar)) {
                sourceChar = String.valueOf(KanaConverter.toGroupHead(firstChar));
            } else {
                sourceChar = source.substring(0, 1);
            }
        }

        return collator.compare(sourceChar, section);
    }

    /**
     * Checks positionCache for first position,
     * if not found - do binary search in the storage.<br />
     *
     * The search starts from the cached position of the previous section.
     */
    @Override
    public final int getPositionForSection(int section) {
        SparseIntArray positionCache = this.positionCache;
        GsmContact[] items = this.items;

        if ((items == null) || (sectionChars == null)) {
            return 0;
        }

        // Section 0 and negative indexes map to the start of the list; larger indexes are clamped
        // to the last section.
        if (section <= 0) {
            return 0;
        }

        if (section >= sectionCount) {
            section = sectionCount-1;
        }

        int itemsSize = items.length;
        int start = 0;

        final char sectionChar = sectionChars.charAt(section);
        final String sectionString = Character.toString(sectionChar);

        int end;
        int cached = positionCache.get(sectionChar, Integer.MIN_VALUE);
        // A non-negative cached value is returned directly; a negative one is read as an upper
        // bound for the search.
        if (Integer.MIN_VALUE != cached) {
            if (cached >= 0) {
                return cached;
            }

            end = -cached;
        } else {
            end = itemsSize;
        }

        // The cached start of the previous section becomes the lower bound, which narrows the
        // search when sections are requested in order.
        if (section > 0) {
            char prevChar = sectionChars.charAt(section-1);
            int pos = positionCache.get(prevChar, Integer.MIN_VALUE);
            if (pos != Integer.MIN_VALUE) {
                start = Math.abs(pos);
            }
        }

        // With names Anna, Bob, Carl, Dan and section 'C': start=0 and end=4 give 2 (Carl, equal),
        // so end=2; then 1 (Bob, less), so start=2; the loop ends at 2.
        int childPosition = (end + start)/2;
        while (childPosition < end) {
            String childName = sectionName(childPosition);
            // A null name steps backwards without changing the bounds and stops at index 0.
            if (childName == null) {
                if (childPosition == 0) {
                    break;
                }

                --childPosition;
                continue;
            }

            int cmp = compareSection(childName, sectionString);
            if (cmp == 0) {
                // On a match the range shrinks downward to find the first matching item, stopping
                // once it reaches the lower bound.
                if (start == childPosition) {
                    break;
                }

                end = childPosition;
            } else if (cmp < 0) {
                ++childPosition;
                // Passing the last item returns items.length, which places the section after every
                // item.
                if (childPosition >= itemsSize) {
                    childPosition = itemsSize;
                    break;
                }
                start = childPosition;
            } else {
                end = childPosition;
            }

            childPosition = (start + end)/2;
        }

        positionCache.put(sectionChar, childPosition);
        return childPosition;
    }

    @Override
    public final int getSectionForPosition(int position) {
        // Positions past the end fall back to section 0, as does a name that matches no section.
        if (items.length-1 < position) {
            return 0;
        }

        String childName = sectionName(position);
        for (int i = 0; i < sectionCount; ++i) {
            char c = sectionChars.charAt(i);
            int cmp = compareSection(childName, Character.toString(c));
            if (cmp == 0) {
                return i;
            }
        }

        return 0;
    }

    private String sectionName(int position) {
        switch (nameSource) {
        case NameSource.PRIMARY:
            return items[position].getName();
        case NameSource.ALTERNATE:
            if (items[position].getPhoneticName() != null) {
                return items[position].getPhoneticName();
            }

            return items[position].getName();
        default:
            return items[position].getName();
        }
    }
}
