/*
 * Binds rows from a contacts cursor into dialer suggestion rows, each showing a name, a phone
 * number and an avatar, and bolds the parts that match what was typed on the keypad. populateView
 * does the work for both newView and bindView. It reads three columns, reuses or builds a cached
 * contact for the avatar, highlights name words through matchKeypadDigits and nextWordStart, and
 * then highlights a leading run of the number. The filter text from setFilterText and the
 * scrolling flag from the scroll callbacks are read on every bind, so changes show only when rows
 * are next bound.
 */
package com.tortanor.ui.dialer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.ui.AvatarView;

public final class ContactSuggestionsCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Typed keypad characters used for highlighting; null turns all highlighting off.
     */
    @Nullable
    private String filterText = null;

    /**
     * True while the list is flinging or being dragged; it is handed to the avatar view on each
     * bind.
     */
    private boolean scrolling;

    private Context context;

    /**
     * Contacts built for avatars, keyed by contact id so a row rebound while scrolling reuses the
     * same object; nothing in this class removes entries.
     */
    private LongSparseArray<GsmContact> contactCache;

    private Typeface typeface;

    public ContactSuggestionsCursorAdapter(final Context context) {
        // Starts with no cursor and without auto-requery, so no rows appear until a cursor is
        // supplied through the CursorAdapter cursor-swapping methods.
        super(context, null, false);

        this.context = context;

        contactCache = new LongSparseArray<>();

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    @Override
    public final void bindView(@NonNull final View view, final Context context, final Cursor cursor) {
        // Reads from the adapter's current cursor, which the base class has already moved to this
        // row's position.
        populateView(getCursor(), view);
    }

    @Override
    public final View newView(@NonNull final Context context, @NonNull final Cursor cursor, final ViewGroup viewGroup) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        final Activity activity = (Activity) context;
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialer_suggestions_list, null);
        populateView(cursor, view);
        return view;
    }

    private void populateView(@NonNull final Cursor cursor, @NonNull final View view) {
        final TextView nameView = (TextView) view.findViewById(R.id.txtBuddyNickname);
        final TextView detailView = (TextView) view.findViewById(R.id.txtBuddyDetail);

        detailView.setVisibility(View.VISIBLE);
        final AvatarView avatarView = (AvatarView) view.findViewById(R.id.buddyAvatar);
        nameView.setTypeface(typeface);
        detailView.setTypeface(typeface);

        // The cursor must contain the display-name column, contact_id and data1; the number shown
        // comes from data1.
        final String name = cursor.getString(cursor.getColumnIndex(ContactsManager.getDisplayNameColumn()));

        final long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        GsmContact contact = contactCache.get(contactId);
        // On a cache miss the contact is built from the id and name and given a user id made from
        // the id, so later binds of the same id skip this step.
        if (contact == null) {
            contact = ContactFactory.createContact(contactId, name);
            contact.setUserId(new UserId(String.valueOf(contactId), TServiceId.EPBServiceId));
            contactCache.put(contactId, contact);
        }

        avatarView.updateAvatarView(true, contact, scrolling);

        final String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
        // Both texts are set as spannable so the casts to Spannable below can take bold spans.
        detailView.setText(phoneNumber, TextView.BufferType.SPANNABLE);
        nameView.setText(name, TextView.BufferType.SPANNABLE);

        // Mark up suggestion text so that digits match up against what user typed
        if (filterText != null) {
            int startPos;
            int endPos;
            final Spannable text = (Spannable) nameView.getText();
            final String digits = filterText;
            if (digits.length() == 0) {
                //noops
            } else {
                // See if there is a '#' in the digits. If so, match the two parts
                // separately against words of the name.
                final int splitIndex = digits.indexOf('#');
                if (splitIndex != -1) {
                    String digitsFirst = digits.substring(0, splitIndex);
                    String digitsSecond = digits.substring(splitIndex + 1);

                    startPos = 0;

                    // Find a word matching each part, the two parts at different words
                    while (true) {
                        // Each pass finds a word for the first part starting at startPos, then
                        // looks for the second part from the start of the name; if the second part
                        // has no match, the first part moves on to a later word, and once the
                        // first part runs out both positions end as -1. Example: filter 26#26 on
                        // Ann Bob matches the first part at 0 and the second also at 0, so the
                        // search resumes after that word and finds Bob at 4.
                        startPos = startPos == -1 ? -1 : matchKeypadDigits(text, startPos, digitsFirst);
                        if (startPos == -1) {
                            endPos = -1;
                            break;
                        }
                        endPos = matchKeypadDigits(text, 0, digitsSecond);
                        if (endPos == -1) {
                            startPos = nextWordStart(text, startPos);
                        } else if (startPos == endPos) {
                            final int nextStart = nextWordStart(text, endPos);
                            endPos = nextStart == -1 ? -1 : matchKeypadDigits(text, nextStart, digitsSecond);
                            if (endPos == -1) {
                                startPos = nextWordStart(text, startPos);
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // endPos is a real match here, because the only break that leaves it at -1
                    // also sets startPos to -1.
                    if (startPos != -1) {
                        // Found a match. Highlight the first part
                        applyBoldSpan(text, startPos, digitsFirst.length());
                        // Highlight the second part
                        applyBoldSpan(text, endPos, digitsSecond.length());
                    }
                } else {
                    // Not splitting search digits ...
                    startPos = matchKeypadDigits(text, 0, digits);
                    // Without a '#', the whole filter must match the start of one word, e.g. 76
                    // matches Smith in John Smith at index 5.
                    if (startPos != -1) {
                        applyBoldSpan(text, startPos, digits.length());
                    }
                }
            }

            // highlight the phone number
            final Spannable numText = (Spannable) detailView.getText();
            String number = this.filterText;
            StyleSpan bold;
            bold = new StyleSpan(android.graphics.Typeface.BOLD);
            // skipped counts formatting characters passed over and numLen counts highlighted
            // characters including them. Example: filter 555 on (555) 123 skips the '(' and bolds
            // (555; filter 5551 also meets ')', skips it and the following space, and bolds (555)
            // 1.
            int skipped = 0;
            int numLen = 0;
            for (int pos = 0; pos < number.length(); pos++) {
                if (pos + skipped >= numText.length()) {
                    return;
                }
                char nc = numText.charAt(pos + skipped);

                // skip a formatting character, but include it in the highlighted
                // length; a ')' also skips the character after it
                if (nc == ' ' || nc == '(' || nc == ')' || nc == '-' || nc == '+') {
                    // Only one formatting character is skipped per filter character, so two
                    // separators in a row stop the match unless the filter contains them.
                    numLen++;
                    skipped++;
                    if (nc == ')') {
                        skipped++;
                        numLen++;
                    }
                }

                // A mismatch, or running past the end, returns before setSpan and leaves the
                // number unbolded.
                if (pos + skipped >= numText.length() || number.charAt(pos) != numText.charAt(pos + skipped)) {
                    return;
                }

                numLen++;
            }
            numText.setSpan(bold, 0, numLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Makes len characters of name bold, starting at startIndex.
     */
    private static void applyBoldSpan(@NonNull final Spannable name, final int startIndex, final int len) {
        // Empty ranges arise when the filter starts or ends with '#', and they get no span.
        if (len == 0) return;
        final int endIndex = len + startIndex;
        name.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Looks, from offset on, for the first word whose letters map on the phone keypad
     * to the given digits.
     *
     * @return The start index of the matching word or -1 if no word matches.
     */
    private static int matchKeypadDigits(@NonNull final Spannable name, final int offset, @NonNull final String digits) {
        int digitCount = digits.length();
        CharSequence nameChars = name;
        int index = offset;
        // A word matches when its first digits.length() characters each map to the matching filter
        // character, so this is a prefix test on words; an empty digits string matches at offset
        // itself.
        do {
            boolean matched = true;
            int currentDigitIndex = 0;
            while (currentDigitIndex < digitCount) {
                if (index + currentDigitIndex >= nameChars.length()) {
                    matched = false;
                    break;
                }
                // Letters are lowercased before mapping and anything else maps to char 0, so
                // filter characters outside 2 to 9 never match a name.
                int charAt = Character.toLowerCase(nameChars.charAt(index + currentDigitIndex));
                char digitAt;
                if (charAt >= 'a' && charAt <= 'z') {
                    if (charAt <= 'o') {
                        // Letters a to o fall into groups of three; for example m is 12 after a,
                        // and 12 / 3 = 4 gives digit 6.
                        digitAt = (char) ((charAt - 'a') / 3 + '2');  // easy, evenly spread a,b,c, d,e,f, ...
                    } else if (charAt <= 's') {
                        digitAt = '7';  // p,q,r,s
                    } else if (charAt <= 'v') {
                        digitAt = '8'; // t,u,v
                    } else {
                        digitAt = '9';  // w,x,y,z
                    }
                } else {
                    digitAt = 0;
                }
                char first = digits.charAt(currentDigitIndex);
                if (digitAt != first) {
                    matched = false;
                    break;
                }
                currentDigitIndex++;
            }
            if (matched) {
                return index;
            }
            index = nextWordStart(name, index);
        } while (index != -1);
        return -1;
    }

    /**
     * @return Next word start. If there is no next word, -1 is returned.
     */
    private static int nextWordStart(@NonNull final Spannable name, final int offset) {
        int currentIndex = offset;
        // If offset already points at a space the result is offset + 1, so in "A  B" the second
        // space counts as a word start at index 2.
        while (currentIndex != name.length() && name.charAt(currentIndex) != ' ') {
            // Move to a space
            currentIndex++;
        }
        if (currentIndex == name.length()) {
            return -1;
        }
        // Move past this space
        currentIndex++;
        return currentIndex;
    }

    /**
     * No refresh is triggered here; visible rows keep their old highlighting until rebound.
     */
    public final void setFilterText(final String filterText) {
        this.filterText = filterText;
    }

    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // When scrolling stops the flag clears and visible rows are rebound so avatars are updated
        // with scrolling false.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = false;
            notifyDataSetChanged();
            return;
        }

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            scrolling = true;
        }
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // no-op
    }
}
