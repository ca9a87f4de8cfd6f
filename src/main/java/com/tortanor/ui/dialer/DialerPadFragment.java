/*
 * Runs a phone dial pad: it builds the keypad, number field, call controls and a contact
 * suggestions list, and turns key presses into calls. Each key goes through onDialKey, which edits
 * the number field, keeps the keyLabels and dialedDigits buffers in step, refreshes suggestions
 * and plays a DTMF tone. Every text change reaches onNumberChanged, which enables or disables the
 * backspace and call buttons, follows a typed country code and looks up a contact name in the
 * background. The call button leads to performCall, which picks the native dialer, an out call or
 * a call-method choice, sometimes after a remote "number hinted" check. countryInfo is shared by
 * all of these, and tonePlayer exists only between onResume and onPause.
 */
package com.tortanor.ui.dialer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.events.Identity;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TonePlayer;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.PhoneNumberValidator;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.compat.ApiCompat;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.CountryTable;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.DtmfTones;
import com.talsatix.ui.PhoneEditText;
import com.talsatix.ui.SystemUtils;
import com.talsatix.ui.CountryAdapter.CountryItem;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerPadFragment extends Fragment implements View.OnClickListener,
    CustomDialogFragment.ItemClickListener {

    /**
     * Read once when the class loads. When true, refreshSuggestions installs an
     * EmptySuggestionsAdapter and no contact search ever starts.
     */
    private static final boolean showEmptyContacts = FeatureConfig.getBoolean2("contacts_showEmpty");

    /**
     * Chooses between two suggestion modes. When true, a SuggestionsAdapter filters itself on
     * dialedDigits. When false, a ContactSuggestionsCursorAdapter gets a fresh cursor from each
     * ContactSearchTask.
     */
    static final boolean remoteOnlyContacts = FeatureConfig.getBoolean2("contacts_showRemoteOnly");

    /**
     * Null only when setCountryInfo got neither a phone prefix nor a country code.
     * normalizeDialedNumber, performCall, onCountryPicked and onNumberChanged all treat null as
     * "no country prefix to add or strip".
     */
    @Nullable
    CountryTable.CountryInfo countryInfo;
    PhoneEditText numberField;
    TextView contactNameView;
    ImageButton backspaceButton;
    View callButton;
    FrameLayout callButtonWrapper;

    FrameLayout dialPadFrame;

    /**
     * Distance the dial pad frame is translated downward to slide it fully off screen when the
     * suggestions list is dragged.
     */
    int screenHeight;

    /**
     * Set when a drag starts the slide-out, so later ACTION_MOVE events in the same drag start no
     * second animation. The animator's end callback clears it.
     */
    boolean dialPadHiding;

    /**
     * Button shown with openAnimation once the pad has slid away. Tapping it brings the pad back.
     */
    View openDialPadButton;

    ScaleAnimation openAnimation;

    ScaleAnimation closeAnimation;

    /**
     * Holds the drop shadow's window Y position, captured while the view is still being created.
     */
    protected int windowYOffset;

    /**
     * Diameter in pixels of the temporary ripple circle that showPressRipple places over a pressed
     * key.
     */
    protected int rippleCircleSize;

    /**
     * One bracketed group per key press, e.g. pressing 2 then 3 gives "[2ABC][3DEF]". A snapshot
     * is passed with dialedDigits to the contact suggestion query.
     */
    StringBuilder keyLabels;
    /**
     * Raw characters of the digit buttons tapped, appended in the button listener. A long press on
     * 0 adds "[+]" to keyLabels but nothing here.
     */
    StringBuilder dialedDigits;

    /**
     * A single thread, so contact searches submitted by startSearchTask run one after another. It
     * is shut down in onDestroyView and recreated in the next onCreateView.
     */
    private ExecutorService searchExecutor;
    BaseAdapter suggestionsAdapter;
    private ImageButton closeButton;
    private ImageButton addContactButton;
    private Typeface digitTypeface;
    private Typeface letterTypeface;
    private Typeface nameTypeface;
    private View rootView;
    private ListView suggestionsList;
    private TextView sosTextView;

    private ScaleAnimation showAnimation;
    private ScaleAnimation hideAnimation;

    /**
     * Optional receiver of typed country codes. onNumberChanged only logs when it is null.
     */
    CountryCodeListener countryCodeListener;

    /**
     * Created in onResume and released and nulled in onPause, so key presses while paused produce
     * no tone.
     */
    @Nullable
    TonePlayer tonePlayer;

    /**
     * True when the last picked country had no two-letter code. It stops onNumberChanged from
     * reloading the default country when the field is emptied.
     */
    boolean countryFromPicker;

    /**
     * The search in flight, if any. startSearchTask cancels it before starting the next one.
     */
    private AsyncTask<Void, Void, Void> searchTask;
    /**
     * Index order 0-9, star, hash. It must match keyCodes and dialChars, which the click listeners
     * index with the same number.
     */
    private List<LinearLayout> digitButtons;
    /**
     * Text length seen on the previous change. onNumberChanged compares it to tell that the field
     * shrank to empty rather than started empty.
     */
    int lastLength;
    /**
     * Tag passed to the contact action dialog. onOptionSelected ignores callbacks carrying any
     * other code.
     */
    private final int contactActionRequestCode = 11;

    public final void setListener(CountryCodeListener listener) {
        countryCodeListener = listener;
    }

    /**
     * Builds and wires every view, loads the default country, creates the search executor and runs
     * a first suggestion refresh. It must complete before refreshSuggestions or onDialKey run,
     * because they use the views, buffers and executor set here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dial_pad, container, false);
        // Setting a click listener, even null, makes the root clickable, so taps on empty areas of
        // the pad are consumed instead of reaching views beneath it.
        rootView.setOnClickListener(null);

        digitTypeface = KandyApplication.getInstance().getFont(R.string.dialer_digit_dialpad_font);
        letterTypeface =
            KandyApplication.getInstance().getFont(R.string.dialer_letters_dialpad_font);
        nameTypeface = KandyApplication.getInstance().getFont(R.string.dialer_display_name_font);
        // country default
        loadDefaultCountry();

        numberField = (PhoneEditText) rootView.findViewById(R.id.dialer_text_field);
        numberField.setMaxTextSize(36);
        numberField.setBackgroundResource(0);
        numberField.setTypeface(digitTypeface);
        // TYPE_NULL keeps the soft keyboard from opening, since input comes from the on-screen
        // keys.
        numberField.setInputType(InputType.TYPE_NULL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On newer platforms, a text raw type plus selectable text keeps a cursor and
            // copy/paste without bringing back the keyboard.
            numberField.setRawInputType(InputType.TYPE_CLASS_TEXT);
            numberField.setTextIsSelectable(true);
        }

        // Every edit, including setText calls made by this class, goes through onNumberChanged, so
        // button state and country tracking always follow the field.
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onNumberChanged(s);
            }
        });

        backspaceButton = (ImageButton) rootView.findViewById(R.id.backspace);
        // Disabled until onNumberChanged sees non-empty text.
        backspaceButton.setEnabled(false);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap deletes one character and trims both buffers. A long press sends
                // KEYCODE_CLEAR, which empties the field, the name and both buffers.
                onDialKey(KeyEvent.KEYCODE_DEL, true);
            }
        });
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onDialKey(KeyEvent.KEYCODE_CLEAR, true);
                return true;
            }
        });
        contactNameView = (TextView) rootView.findViewById(R.id.dialer_contact_name);
        contactNameView.setTypeface(nameTypeface);

        digitButtons = new ArrayList<>();
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_zero));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_one));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_two));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_three));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_four));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_five));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_six));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_seven));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_eight));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_nine));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_star));
        digitButtons.add((LinearLayout) rootView.findViewById(R.id.dialer_hash));
        // Child 0 of each key is the digit and child 1, where present, the letters, so each gets
        // its own typeface.
        for (int i = 0; i < digitButtons.size(); i++) {
            ((TextView) digitButtons.get(i).getChildAt(0)).setTypeface(digitTypeface);
            if (digitButtons.get(i).getChildCount() > 1) {
                ((TextView) digitButtons.get(i).getChildAt(1)).setTypeface(letterTypeface);
            }
            final int digit = i;
            digitButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The character is appended before onDialKey so the search that onDialKey
                    // starts sees it. Pressing 2 adds '2' here and then "[2ABC]" to keyLabels.
                    dialedDigits.append(dialChars[digit]);
                    onDialKey(keyCodes[digit], true);
                }
            });
            digitButtons.get(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, final MotionEvent motionEvent) {
                    // The ripple starts on touch down. Returning false leaves the event to the
                    // click and long-click handlers.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        showPressRipple(view);
                    }
                    return false;
                }
            });
            // Only the zero key has a long press, which types '+'. Returning true consumes it, so
            // no '0' click follows.
            if (i == 0) {
                digitButtons.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(@NonNull View view) {
                        onDialKey(KeyEvent.KEYCODE_PLUS, true);
                        return true;
                    }
                });
            }
        }

        sosTextView = (TextView) rootView.findViewById(R.id.pad_sos_text_view);
        closeButton = (ImageButton) rootView.findViewById(R.id.pad_close_btn);

        // The SOS action is shown only when its feature flag is on. Its enabled state reflects
        // telephony and a ready SIM at the time the view is created.
        if (FeatureConfig.getBoolean2("featureEnable_sos_in_dialpad")) {
            sosTextView.setVisibility(View.VISIBLE);
            sosTextView.setEnabled(KandyApplication.getInstance().hasTelephony()
                && KandyApplication.getInstance().hasReadySimCard());
            sosTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    LogManager.logger.debug(">>DialerPadFragment: sosTextView: v.isEnabled(): "
                        + v.isEnabled());
                    // Checked again on click because telephony or SIM state may have changed since
                    // the view was built.
                    if (!KandyApplication.getInstance().hasTelephony()) {
                        LogManager.logger.debug(">>DialerPadFragment: sosTextView: no telephony services");
                        return;
                    }
                    if (!KandyApplication.getInstance().hasReadySimCard()) {
                        LogManager.logger.debug(">>DialerPadFragment: sosTextView: not ready SIM");
                        return;
                    }
                    String sosNumber = FeatureConfig.getString("featureEnable_sos_Number");
                    LogManager.logger.debug(">>DialerPadFragment: sosTextView: sosNumber: "
                        + sosNumber);
                    // An empty or missing configured number makes the tap do nothing. Otherwise
                    // the number is resolved to a contact and placed as an out call.
                    if (!TextUtils.isEmpty(sosNumber)) {
                        GsmContact contact = ContactFactory.resolveContact(sosNumber);
                        CallHelper.handleCallMethodSelected((BaseKandyActivity) getActivity(),
                            contact, sosNumber, GsmContact.CallType.FRING_OUT_CALL);
                    }
                }
            });
        } else {
            sosTextView.setVisibility(View.GONE);
        }

        // The same flag picks both the icon here and, in the click handler, whether to finish the
        // activity or act as Back.
        if (FeatureConfig.getBoolean2("feature_enable_close_dialer_action")) {
            closeButton.setImageResource(R.drawable.ic_action_remove);
        } else {
            closeButton.setImageResource(R.drawable.ic_action_expand);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    if (FeatureConfig.getBoolean2("feature_enable_close_dialer_action")) {
                        closeDialer();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
        // Shown only when SOS is off and both the floating action button and close button flags
        // are on.
        if (!FeatureConfig.getBoolean2("featureEnable_sos_in_dialpad")
            && FeatureConfig.getBoolean2("featureShow_floationg_action_button") && FeatureConfig.getBoolean2("featureShow_close_dialer_button")
            ) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        addContactButton = (ImageButton) rootView.findViewById(R.id.pad_add_btn);
        addContactButton.setOnClickListener(this);
        callButton = rootView.findViewById(R.id.pad_call_btn);
        callButtonWrapper = (FrameLayout) rootView.findViewById(R.id.pad_call_btn_wrapper);
        // Disabled until onNumberChanged finds the typed number long enough or an automatic GSM
        // number.
        callButtonWrapper.setEnabled(false);
        callButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls whatever the field shows, not dialedDigits, so text pasted into the field
                // is dialed too.
                performCall(numberField.getText().toString());
            }
        });
        callButtonWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, @NonNull MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    playCallButtonRipple(callButtonWrapper, motionEvent);
                }
                return false;
            }
        });
        // Returning false leaves the long press unconsumed, so releasing still performs the click
        // and places the call.
        callButtonWrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        // Scales from full size to nothing around the centre in 200 ms. REVERSE with one repeat
        // plays it back to full size.
        showAnimation =
            new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(200);
        showAnimation.setZAdjustment(Animation.ZORDER_TOP);
        showAnimation.setInterpolator(new OvershootInterpolator());
        showAnimation.setFillAfter(true);
        showAnimation.setRepeatMode(Animation.REVERSE);
        showAnimation.setRepeatCount(1);

        // Grows from nothing to full size around the centre in 200 ms.
        hideAnimation =
            new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        hideAnimation.setDuration(200);
        hideAnimation.setZAdjustment(Animation.ZORDER_TOP);
        hideAnimation.setInterpolator(new OvershootInterpolator());

        suggestionsList = (ListView) rootView.findViewById(R.id.sugestings_list);

        dialPadFrame = (FrameLayout) rootView.findViewById(R.id.dial_pad_frame);
        // get screen height for hide dial pad
        Point screenSize = UiHelper.getScreenSize(getActivity());
        screenHeight = screenSize.y;

        View dialPadDropShadow = rootView.findViewById(R.id.dp_shaddow);
        // The shadow consumes every touch so nothing under it reacts.
        dialPadDropShadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        int[] tempLoc = new int[2];
        dialPadDropShadow.getLocationInWindow(tempLoc);
        windowYOffset = tempLoc[1];

        // Fresh buffers for each view creation. onDialKey and ContactSearchTask read them.
        keyLabels = new StringBuilder();
        dialedDigits = new StringBuilder();

        rippleCircleSize = getActivity().getResources().getDimensionPixelSize(R.dimen.ripple_circle_size);

        // Created before refreshSuggestions because, in cursor mode, that call submits a search
        // task to this executor.
        this.searchExecutor = Executors.newFixedThreadPool(1);
        refreshSuggestions();

        openDialPadButton = rootView.findViewById(R.id.open_dial_pad_btn);

        // Pops the open-pad button in over 150 ms. It becomes visible at the start, because it was
        // GONE and would otherwise animate unseen.
        openAnimation =
            new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        openAnimation.setDuration(150);
        openAnimation.setInterpolator(new OvershootInterpolator(0.8f));
        openAnimation.setFillAfter(true);
        openAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                openDialPadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Shrinks the button away. On end it is hidden and its animation cleared, so the
        // filled-after scale of zero does not linger.
        closeAnimation =
            new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        closeAnimation.setDuration(150);
        closeAnimation.setInterpolator(new OvershootInterpolator(0.8f));
        closeAnimation.setFillAfter(true);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openDialPadButton.setVisibility(View.GONE);
                openDialPadButton.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // setListener(null) removes the slide-out listener that stays on the pad's property
        // animator. Without it, sliding back would hide the pad again and reshow this button.
        openDialPadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialPadButton.startAnimation(closeAnimation);
                dialPadFrame.setVisibility(View.VISIBLE);
                dialPadFrame.animate().translationY(0).setListener(null).start();
            }
        });
        return rootView;
    }

    /**
     * Replaces the suggestions adapter, and in cursor mode starts a new search. It runs from
     * onCreateView and each onResume, so the list follows current contacts.
     */
    public void refreshSuggestions() {
        // Hands the old adapter a null cursor before it is dropped, so the previous search result
        // is no longer held by it.
        if (suggestionsAdapter instanceof ContactSuggestionsCursorAdapter) {
            ((ContactSuggestionsCursorAdapter) suggestionsAdapter).changeCursor(null);
        }
        if (showEmptyContacts) {
            suggestionsAdapter = new EmptySuggestionsAdapter();
        } else {
            suggestionsAdapter =
                (remoteOnlyContacts) ? new SuggestionsAdapter(getActivity())
                    : new ContactSuggestionsCursorAdapter(getActivity());
            // Only the cursor adapter needs a background search. SuggestionsAdapter is filtered
            // directly in onDialKey.
            if (remoteOnlyContacts == false) {
                startSearchTask();
            }
        }
        // An adapter that also listens to scrolling is registered as the list's scroll listener.
        if (suggestionsAdapter instanceof AbsListView.OnScrollListener) {
            suggestionsList.setOnScrollListener((AbsListView.OnScrollListener) suggestionsAdapter);
        }

        suggestionsList.setAdapter(suggestionsAdapter);
        suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, @NonNull View view, int position, long id) {
                // The call uses the text of the row's txtBuddyDetail view, so each row layout of
                // every adapter must contain that view.
                TextView tv = (TextView) view.findViewById(R.id.txtBuddyDetail);
                performCall(tv.getText().toString());
            }
        });
        suggestionsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                // The first ACTION_MOVE of a drag slides the pad down by the screen height.
                // Returning false still lets the list scroll.
                if (event.getAction() == MotionEvent.ACTION_MOVE && !dialPadHiding) {
                    dialPadHiding = true;
                    // Platforms with property animators slide the pad and reveal the open-pad
                    // button at the end. Older ones hide the pad at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        dialPadFrame.animate().translationY(screenHeight)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    dialPadFrame.setVisibility(View.GONE);
                                    dialPadHiding = false;
                                    openDialPadButton.startAnimation(openAnimation);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            }).start();
                    } else {
                        dialPadFrame.setVisibility(View.GONE);
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * A new tone player per resume pairs with the release in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.tonePlayer = new TonePlayer(getActivity());
        refreshSuggestions();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.tonePlayer.release();
        this.tonePlayer = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the search executor with the view. onCreateView creates a new one.
        searchExecutor.shutdown();
    }

    /**
     * Removes every character except digits, '+', '*' and '#', e.g. "(012) 345-67" becomes
     * "01234567".
     */
    @NonNull
    private static String stripNonDialChars(@NonNull String in) {
        return in.replaceAll("[^[\\+#*0-9]]", "");
    }

    /**
     * Adds the current country prefix only when normalization is enabled, the number is not empty,
     * is not a SIP URI and has no international prefix. With prefix "44", "7123" becomes
     * "+447123". "07123" becomes "+447123" when the leading zero is removed and "+4407123"
     * otherwise. With countryInfo null the stripped number is returned unchanged.
     */
    final String normalizeDialedNumber(@NonNull String rawNumber) {
        String normalizedNumber = stripNonDialChars(rawNumber);

        if (FeatureConfig.getBoolean2("featureEnable_normalizeNumber")) {
            if (TextUtils.isEmpty(normalizedNumber)) {
                // nothing to normalize
            } else if (PhoneNumberValidator.isSipUri(normalizedNumber)) {
                // use the number as-is
            } else if (!TextUtils.isEmpty(CallHelper.getInternationalPrefix(normalizedNumber))) {
                // don't alter a number that already has an international prefix
            } else if (normalizedNumber.startsWith("0")) {
                if (countryInfo == null) {
                    // no country code to add
                } else {
                    if (FeatureConfig.getBoolean2("remove_leading_zero_on_number")) {
                        normalizedNumber =
                            "+" + countryInfo.phonePrefix + normalizedNumber.substring(1);
                    } else {
                        normalizedNumber = "+" + countryInfo.phonePrefix + normalizedNumber;
                    }
                }
            } else {
                if (countryInfo == null) {
                    // no country code to add
                } else {
                    normalizedNumber = "+" + countryInfo.phonePrefix + normalizedNumber;
                }
            }
        }

        return normalizedNumber;
    }

    /**
     * Uses the country saved in start preferences, falling back to the configured registration
     * default, and looks up its phone prefix.
     */
    final void loadDefaultCountry() {
        String twoLetterCode =
            KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE",
                FeatureConfig.getString("registration_defaultCountry"));
        String phonePrefix = CountryTable.lookupPhonePrefix(twoLetterCode);
        setCountryInfo(new CountryTable.CountryInfo(phonePrefix, twoLetterCode));
    }

    /**
     * Needs the fragment attached, since it reads resources and the activity's package name. An
     * info with both fields null clears countryInfo instead of storing an empty country.
     */
    protected final void setCountryInfo(@NonNull CountryTable.CountryInfo info) {
        if (info.phonePrefix == null && info.countryCode == null) {
            countryInfo = null;
        } else {
            countryInfo = info;
        }

        if (info.countryCode != null) {
            try {
                getResources().getIdentifier(info.countryCode.toLowerCase(), "drawable",
                    getActivity().getPackageName());
            } catch (Resources.NotFoundException e) {
                LogManager.logger.error("DialerActivity::setCountryFlagAndCode reource not found:"
                    + info.countryCode);
            }
        }
    }

    /**
     * Cancels the previous search, with interruption, and submits a new one. On newer platforms it
     * uses the single-thread executor, so searches never overlap.
     */
    final void startSearchTask() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new ContactSearchTask();
        if (ApiCompat.isHoneycombOrLater) {
            searchTask.executeOnExecutor(searchExecutor, new Void[0]);
            return;
        }
        searchTask.execute(new Void[0]);
    }

    /**
     * Rewrites the typed number for a newly picked country. If the field holds "07123" with
     * current prefix "44" and "33" is picked, normalization may give "+447123". The "+44" is
     * stripped and "+33" added, giving "+337123". "+" is used whenever no international prefix is
     * detected.
     */
    public final void onCountryPicked(@NonNull CountryItem item) {
        countryFromPicker = item.twoLetterCode == null;
        CountryTable.CountryInfo pickedCountry = new CountryTable.CountryInfo(item.phonePrefix, item.twoLetterCode);
        String number = normalizeDialedNumber(numberField.getText().toString());
        String internationalPrefix = CallHelper.getInternationalPrefix(number);
        if (TextUtils.isEmpty(internationalPrefix)) {
            internationalPrefix = "+";
        }
        // Returns before setCountryInfo, so countryInfo keeps its old value when the number
        // already carries the picked prefix.
        if (!TextUtils.isEmpty(number) && number.startsWith("+" + pickedCountry.phonePrefix)) {
            LogManager.logger.debug("DialerPadFragment:onCountryPicked: no need to change number for same country");
            return;
        }
        // remove the previous country prefix before adding the picked one
        if (countryInfo != null && !TextUtils.isEmpty(countryInfo.phonePrefix)) {
            String previousPrefix = internationalPrefix + countryInfo.phonePrefix;
            // Only a previous prefix at the start of the number is removed. A number without it
            // gets the new prefix on top of its current digits.
            if (number.startsWith(previousPrefix)) {
                number = number.substring(previousPrefix.length());
            }
        }
        setCountryInfo(pickedCountry);
        if (!TextUtils.isEmpty(pickedCountry.phonePrefix)) {
            number = internationalPrefix + pickedCountry.phonePrefix + number;
        }
        // Parsed as (code present and differs from the saved country) or chooser flag on. In
        // either case the rewritten number is shown with the cursor at the end. Otherwise the
        // field is cleared.
        if (pickedCountry.countryCode != null
            && !pickedCountry.countryCode.equals(KandyApplication.getInstance().getStartPreferences()
            .getString("COUNTRY_TWO_LETTER_CODE", null))
            || FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer")) {
            numberField.setText(number);
            numberField.setSelection(numberField.getText().length());
            return;
        }
        numberField.setText(null);
    }

    /**
     * Routes a dialed text through stages tried in order. Each stage that handles the number
     * returns.
     */
    private void performCall(String dialedText) {
        String fullNumber = stripNonDialChars(dialedText);
        // Optionally adds the default region code taken from the user's own number, given a
        // leading plus.
        if (FeatureConfig.getBoolean2("featureEnable_add_default_region_code_for_calls")
            && CommLookup.resolveUserNumber() != null) {
            fullNumber =
                CallHelper.addDefaultRegionCode(CallHelper.addLeadingPlus(CommLookup.resolveUserNumber()),
                    fullNumber);
        }

        // An empty result after stripping, e.g. text made only of letters, shows a toast and
        // places no call.
        if (TextUtils.isEmpty(fullNumber)) {
            Toast toast =
                Toast.makeText(getActivity(), getString(R.string.dialer_invalied_number),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // the local country prefix is dropped only for automatic GSM numbers
        String cleanNumber;
        // With prefix "44", "+447123" becomes "7123". The stripped form is kept only if it is an
        // automatic GSM number. Otherwise the full number is restored.
        if (countryInfo != null && fullNumber.startsWith("+")) {
            cleanNumber = fullNumber.replace("+" + countryInfo.phonePrefix, "");
        } else {
            cleanNumber = fullNumber;
        }

        boolean isAutomaticGsmNumber = CallHelper.isAutomaticGsmNumber(cleanNumber);
        if (!isAutomaticGsmNumber) {
            cleanNumber = fullNumber;
        }

        boolean hasTelephony = SystemUtils.hasTelephony(getContext());
        // With telephony present, automatic GSM numbers, toll-free numbers and, when the
        // regulation flag is on, VoIP-regulated numbers go to the native dialer.
        if (hasTelephony
            && (isAutomaticGsmNumber
            || ((FeatureConfig.getBoolean2("featureEnable_open_native_dialer_regarding_voip_regulations"))
            && CallHelper.isVoipRegulatedNumber(cleanNumber)) || CallHelper.isTollFreeNumber(cleanNumber))) {
            CallHelper.callNumber(cleanNumber, getActivity(), false, false);
            return;
        }

        // Automatic PSTN numbers are placed directly as out calls to the resolved contact.
        if (CallHelper.isAutomaticPstnNumber(cleanNumber)) {
            GsmContact contact = ContactFactory.resolveContact(cleanNumber);
            CallHelper.handleCallMethodSelected((BaseKandyActivity) getActivity(),
                contact, cleanNumber, GsmContact.CallType.FRING_OUT_CALL);
            return;
        }

        // Longer numbers get the option flow, but only when the normalization format is not NONE.
        // The length excludes a leading plus and must be strictly greater than the configured
        // minimum.
        if ((CallHelper.stripLeadingPlus(cleanNumber).length()
            > FeatureConfig.getInt("pstn_call_number_min_length")) && (!FeatureConfig.PhoneNumberFormat.NONE.toString().equals(
            FeatureConfig.getString("pstn_normalizationFormat")))) {
            GsmContact contact = ContactFactory.resolveContact(CallHelper.stripLeadingPlus(cleanNumber));
            // For an offline, unsaved contact, a dialed text longer than 8 characters and without
            // '+' becomes the display name, instead of whatever name resolution produced.
            boolean shouldUseNumberTitle =
                FeatureConfig.getBoolean2("featureShow_display_number_without_normalization")
                    && contact != null && !contact.isOnline()
                    && !contact.hasContactId()
                    && stripNonDialChars(dialedText).length() > 8
                    && !stripNonDialChars(dialedText).startsWith("+");

            if (shouldUseNumberTitle) {
                contact.setDisplayName(stripNonDialChars(dialedText));
            }

            // This flag skips both the hinted check and normalization, passing cleanNumber as it
            // is.
            if (FeatureConfig.getBoolean2("featureEnable_fringCallsForAll")) {
                CallHelper.selectCallMethod((BaseKandyActivity) getActivity(), cleanNumber,
                    contact);
                return;
            }
            LogManager.logger.debug("DialerPadFragment:performCall 2:cleanNumber="
                + normalizeDialedNumber(cleanNumber));
            // Offline contacts may first be checked remotely to see whether the number belongs to
            // a user of the session's domain.
            if (contact != null && !contact.isOnline()
                && FeatureConfig.getBoolean2("featureEnable_checkNumberHintedInDialer")) {
                final String number = cleanNumber;
                final String internationalNumberE164 =
                    CallHelper.getInternationalNumberDigits(number);
                final String localCleanNumber = normalizeDialedNumber(number);
                final GsmContact localContact = contact;
                LogManager.logger.debug("DialerPadFragment:checkNumberHinted: number: "
                    + number + " internationalNumberE164: " + internationalNumberE164);
                Identity identity = Kandy.getSessionService().getIdentity();
                // With no session identity there is no domain to ask, so the call-method choice
                // opens at once on the UI thread, as long as the activity is still running.
                if (identity == null) {
                    LogManager.logger.error("DialerPadFragment:checkNumberHinted:  missing domain");
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        LogManager.logger.debug("DialerPadFragment:checkNumberHinted: onRequestFailed: delegating UI thread");
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                CallHelper.selectCallMethod((BaseKandyActivity) getActivity(),
                                    localCleanNumber, localContact);
                            }
                        });
                    }
                    return;
                }
                String domain = identity.getDomain();
                // Progress dialog 2013 stays up while the request runs, and both callbacks dismiss
                // it. The callbacks switch to the UI thread before touching it.
                getActivity().showDialog(2013);
                Kandy.getCallService().checkNumberHinted(internationalNumberE164, domain,
                    new com.talsatix.comm.CallService.CheckNumberHintedCallback() {

                        @Override
                        public void onNumberHintedError(String message, Bundle data) {
                            LogManager.logger.error("DialerPadFragment:checkNumberHinted: onRequestFailed: message:"
                                + message + " data:" + data);
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    getActivity().dismissDialog(2013);
                                    CallHelper.selectCallMethod((BaseKandyActivity) getActivity(),
                                        localCleanNumber, localContact);
                                }
                            });
                        }

                        @Override
                        public void onNumberHintedSuccess(final boolean isHintedNumber) {
                            LogManager.logger.debug("DialerPadFragment:checkNumberHinted: onRequestSucceeded: isHintedNumber: "
                                + isHintedNumber);
                            // The fragment may be detached by the time the answer arrives. Then
                            // nothing is shown.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    activity.dismissDialog(2013);
                                    if (!isHintedNumber) {
                                        CallHelper.selectCallMethod((BaseKandyActivity) activity,
                                            number, localContact);
                                    } else {
                                        // Its contact is the domain's user of that number, so App call is offered to that user.
                                        localContact.setSyncAccount(true);
                                        // A hinted number becomes an app user of the domain. The
                                        // user id is the E.164 digits plus "@" and the domain,
                                        // e.g. "447123@" followed by the domain.
                                        localContact.setUserId(new UserId(internationalNumberE164 + "@" + domain, TServiceId.EOFServiceId));
                                        CallHelper.selectCallMethod((BaseKandyActivity) activity,
                                            localCleanNumber, localContact);
                                    }
                                }
                            });
                        }
                    });
                return;
            }
            // Without the hinted check, the normalized number is offered with the resolved
            // contact.
            String normalizedNumber = normalizeDialedNumber(cleanNumber);
            CallHelper.selectCallMethod((BaseKandyActivity) getActivity(),
                normalizedNumber, contact);
            return;
        }
        // Numbers not longer than the minimum, or any number when normalization is NONE, end here.
        // They get either the option dialog or a direct voice call.
        LogManager.logger.debug("DialerPadFragment:performCall 1:cleanNumber="
            + cleanNumber);
        GsmContact contact = ContactFactory.resolveContact(cleanNumber);
        if (FeatureConfig.getBoolean2("featureShow_option_dialog_in_dialer")) {
            CallHelper.selectCallMethodForContact((BaseKandyActivity) getActivity(),
                cleanNumber, contact);
            return;
        }
        CallHelper.handleCallMethodSelected((BaseKandyActivity) getActivity(),
            contact, cleanNumber, GsmContact.CallType.FRING_VOICE_CALL);
    }

    /**
     * Finishes the whole hosting activity, not just this fragment.
     */
    private void closeDialer() {
        getActivity().finish();
    }

    /**
     * Scales the call button from 20% to full size around the touch point. A touch 30 px into a
     * 120 px wide wrapper gives pivotX 0.25. The animation is cleared when it ends, so the button
     * returns to its layout size.
     */
    private void playCallButtonRipple(FrameLayout layout, MotionEvent event) {
        int[] location = new int[2];
        layout.getLocationInWindow(location);
        float touchX = event.getRawX() - location[0];
        float touchY = event.getRawY() - location[1];
        float pivotX = touchX / layout.getWidth();
        float pivotY = touchY / layout.getHeight();
        Animation animation =
            new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        animation.setFillAfter(false);
        animation.setDuration(120);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callButton.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        callButton.startAnimation(animation);
    }

    /**
     * Feeds a synthetic key-down to the number field, then updates the buffers, refreshes
     * suggestions and plays a tone. Every call in this class passes shortTone true, so tones last
     * 200 ms.
     */
    private void onDialKey(int keyCode, boolean shortTone) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        numberField.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // drop the label of the last key
            int lastIndexOf = keyLabels.toString().lastIndexOf("][");
            if (lastIndexOf > 0) {
                keyLabels.delete(lastIndexOf + 1, keyLabels.length());
            } else if (keyLabels.length() > 0) {
                keyLabels.delete(0, keyLabels.length());
            }
            if (dialedDigits.length() > 0) {
                dialedDigits.delete(dialedDigits.length() - 1, dialedDigits.length());
            }
        } else {
            String label;
            switch (keyCode) {
                case KeyEvent.KEYCODE_PLUS:
                    label = "[+]";
                    break;
                case KeyEvent.KEYCODE_0:
                    label = "[0]";
                    break;
                case KeyEvent.KEYCODE_1:
                    label = "[1]";
                    break;
                case KeyEvent.KEYCODE_2:
                    label = "[2ABC]";
                    break;
                case KeyEvent.KEYCODE_3:
                    label = "[3DEF]";
                    break;
                case KeyEvent.KEYCODE_4:
                    label = "[4GHI]";
                    break;
                case KeyEvent.KEYCODE_5:
                    label = "[5JKL]";
                    break;
                case KeyEvent.KEYCODE_6:
                    label = "[6MNO]";
                    break;
                case KeyEvent.KEYCODE_7:
                    label = "[7PQRS]";
                    break;
                case KeyEvent.KEYCODE_8:
                    label = "[8TUV]";
                    break;
                case KeyEvent.KEYCODE_9:
                    label = "[9WXYZ]";
                    break;
                case KeyEvent.KEYCODE_STAR:
                    label = "[*]";
                    break;
                case KeyEvent.KEYCODE_POUND:
                    label = "[#]";
                    break;
                default:
                    // Keys without a label, such as CLEAR, append nothing. CLEAR then empties
                    // everything below.
                    label = "";
                    break;
            }
            keyLabels.append(label);
        }
        if (keyCode == KeyEvent.KEYCODE_CLEAR) {
            numberField.setText("");
            contactNameView.setText("");
            keyLabels.delete(0, keyLabels.length());
            dialedDigits.delete(0, dialedDigits.length());
        }
        // Every key press refreshes suggestions. In remote-only mode the adapter filters on
        // dialedDigits. Otherwise a new cursor search starts.
        if (remoteOnlyContacts) {
            if (suggestionsAdapter instanceof SuggestionsAdapter) {
                ((SuggestionsAdapter) suggestionsAdapter).getFilter().filter(dialedDigits);
            }
        } else {
            startSearchTask();
        }
        if (tonePlayer != null) {
            if (!shortTone) {
                tonePlayer.playTone(DtmfTones.fromKeyCode(keyCode));
                return;
            }
            tonePlayer.playTone(DtmfTones.fromKeyCode(keyCode), 200);
        }
    }

    /**
     * Adds a temporary circle to the dial pad frame, centred on the pressed key, and removes it
     * after a 100 ms grow-and-fade.
     */
    private void showPressRipple(View view) {
        final View rippleView = new View(getActivity());
        UiHelper.setViewBackground(rippleView, getActivity().getResources().getDrawable(R.drawable.press_circle));
        int[] viewLocation = new int[2];
        rippleView.setVisibility(View.INVISIBLE);
        view.getLocationInWindow(viewLocation);
        // Centres the circle on the key, e.g. a key at x=100 and 80 px wide with a 120 px circle
        // gives left 80. The half difference uses integer division.
        float left = viewLocation[0] - (rippleCircleSize - view.getWidth()) / 2;
        float top = viewLocation[1] - (rippleCircleSize - view.getHeight()) / 2;
        int[] frameLocation = new int[2];
        dialPadFrame.getLocationInWindow(frameLocation);
        dialPadFrame.addView(rippleView);
        ViewGroup.LayoutParams layoutParams = rippleView.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        // Margins are relative to the frame, so the frame's own window position is subtracted.
        params.topMargin = (int) (top - frameLocation[1]);
        params.leftMargin = (int) (left - frameLocation[0]);
        layoutParams.height = rippleCircleSize;
        layoutParams.width = rippleCircleSize;
        rippleView.setLayoutParams(layoutParams);
        LogManager.logger.info(DialerPadFragment.class.getSimpleName() + "START ANIMATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final FrameLayout frame = dialPadFrame;
            rippleView.setScaleX(0.1f);
            rippleView.setScaleY(0.1f);
            rippleView.animate().scaleX(1.0f).scaleY(1.0f).alpha(0.3f).setDuration(100)
                .setInterpolator(new OvershootInterpolator(0.8f))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        rippleView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        frame.removeView(rippleView);
                    }
                }).start();
            return;
        }
        // Older platforms without property animation tint the key background instead.
        view.setBackgroundColor(getActivity().getResources().getColor(R.color.black_op20));
    }

    /**
     * Reacts to any change of the number field text. It reports typed country codes, updates the
     * backspace and call buttons, restores the default country when needed and looks up the
     * contact name.
     */
    private void onNumberChanged(Editable editable) {
        final String number = numberField.getText().toString();
        if (FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer")) {
            if (countryCodeListener == null) {
                LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:no listener nothing to do ");
            } else {
                // When the chooser flag is on and a listener exists, it reports "" for empty
                // input. It reports the digits after the international prefix once the listener
                // recognises them as a country code. All other cases only log.
                String typedCode = stripNonDialChars(numberField.getText().toString());
                if (TextUtils.isEmpty(typedCode)) {
                    LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:Still same country code, no need to do something "
                        + typedCode);
                    countryCodeListener.setCountryCode("");
                } else {
                    String internationalPrefix = CallHelper.getInternationalPrefix(typedCode);
                    if (TextUtils.isEmpty(internationalPrefix)) {
                        LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:number has no prefix it is not international code nothing to do "
                            + typedCode);
                    } else if (internationalPrefix.equals(typedCode)) {
                        LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:it just a international prefix: "
                            + internationalPrefix + " nothing to do " + typedCode);
                    } else {
                        if (typedCode.startsWith(internationalPrefix)) {
                            typedCode = typedCode.substring(internationalPrefix.length());
                        }
                        if (countryCodeListener.isKnownCountryCode(typedCode)) {
                            LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:entered the country code set the new country code "
                                + typedCode);
                            countryCodeListener.setCountryCode(typedCode);
                        } else {
                            String currentPrefix;
                            if (countryInfo == null) {
                                currentPrefix = "";
                            } else {
                                currentPrefix = countryInfo.phonePrefix;
                            }
                            if (typedCode.startsWith(currentPrefix)) {
                                LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:User continues typing code nothing to do "
                                    + typedCode);
                            } else if (currentPrefix.startsWith(typedCode)) {
                                LogManager.logger.info("DialerPadFragment:COUNTRY_CODE:User started to delete so nothing should be done"
                                    + typedCode);
                            }
                        }
                    }
                }
            }
        }
        if (number != null && !number.isEmpty()) {
            backspaceButton.setEnabled(true);
        } else {
            backspaceButton.setEnabled(false);
        }
        // The call button is enabled for automatic GSM numbers, or for numbers with at least the
        // configured minimum number of dial characters.
        if (!CallHelper.isAutomaticGsmNumber(stripNonDialChars(number))
            && stripNonDialChars(number).length() < FeatureConfig.getInt("dialer_minimumNumberOfDigitsToDialLength")) {
            callButtonWrapper.setEnabled(false);
        } else {
            callButtonWrapper.setEnabled(true);
        }
        if (FeatureConfig.getBoolean2("featureShow_chooseCountryButton_inDialer")) {
            // The prefix check runs in the background. The default country is reloaded only if the
            // number has no international prefix and countryInfo is null.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return CallHelper.getInternationalPrefix(stripNonDialChars(number));
                }

                @Override
                protected void onPostExecute(String internationalPrefix) {
                    if (TextUtils.isEmpty(internationalPrefix) && countryInfo == null) {
                        loadDefaultCountry();
                    }
                }
            };
            if (ApiCompat.isHoneycombOrLater) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                task.execute(new Void[0]);
            }
        }
        if (TextUtils.isEmpty(number)) {
            // The default country is reloaded when the field became empty by shrinking, unless the
            // country came from a picked item without a code.
            if (!countryFromPicker && editable.length() < lastLength) {
                loadDefaultCountry();
            }
            lastLength = editable.length();
            contactNameView.setText("");
            return;
        }
        lastLength = editable.length();
        // look up the contact name for the typed number
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                GsmContact contact = ContactFactory.resolveContact(stripNonDialChars(number));
                return contact == null ? null : contact.getDisplayName();
            }

            @Override
            protected void onPostExecute(String name) {
                contactNameView.setText(name);
            }
        };
        if (ApiCompat.isHoneycombOrLater) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        task.execute(new Void[0]);
    }

    /**
     * Builds a deduplicated contact suggestion cursor in the background and hands it to the cursor
     * adapter on the UI thread.
     */
    private final class ContactSearchTask extends AsyncTask {
        @Nullable
        Cursor cursor;
        String labelsSnapshot;
        String digitsSnapshot;

        @Override
        protected final void onPreExecute() {
            // Snapshots are taken on the UI thread before the background work, so the query never
            // reads the builders while key presses change them.
            labelsSnapshot = DialerPadFragment.this.keyLabels.toString();
            digitsSnapshot = DialerPadFragment.this.dialedDigits.toString();
        }

        @Override
        protected final void onCancelled() {
            // A cancelled task never reaches onPostExecute, so a cursor already built is closed
            // here.
            if (cursor != null) {
                cursor.close();
            }
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The filter text comes from the live dialedDigits, which may be newer than the
            // snapshot the cursor was built from.
            if (DialerPadFragment.this.suggestionsAdapter instanceof ContactSuggestionsCursorAdapter) {
                ((ContactSuggestionsCursorAdapter) DialerPadFragment.this.suggestionsAdapter).setFilterText(
                    DialerPadFragment.this.dialedDigits.toString());
                ((ContactSuggestionsCursorAdapter) DialerPadFragment.this.suggestionsAdapter).changeCursor(
                    cursor);
            }
        }

        @Nullable
        @Override
        protected final Object doInBackground(Object... params) {
            cursor = ContactsManager.dedupeContactsCursor(
                ContactsManager.getSuggestionCursor(labelsSnapshot, digitsSnapshot));
            return null;
        }
    }

    /**
     * Parallel to dialChars and digitButtons: index i is the key code for button i.
     */
    @NonNull
    int[] keyCodes = {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
        KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
        KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR,
        KeyEvent.KEYCODE_POUND};
    @NonNull
    char[] dialChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};

    /**
     * Handles only the add-contact button. Without contacts permissions it requests them with code
     * 235. The dialog then opens from onRequestPermissionsResult.
     */
    @Override
    public void onClick(@NonNull View v) {
        int view = v.getId();
        if (view == R.id.pad_add_btn) {
            if (ContactsManager.hasContactsPermissions() == false) {
                // request permissions
                ContactsManager.requestContactsPermissionsFromFragment(this, 235);
            } else {
                showContactActionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 235) {
            // showContactActionDialog is passed as the action for ContactsManager to run after
            // handling the permission result.
            ContactsManager.handlePermissionResult(getActivity(), permissions, grantResults, new Runnable() {

                @Override
                public void run() {
                    showContactActionDialog();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the contact picker started by option 2 of the contact action dialog. The
        // picked contact's _ID is turned into a contact URI and opened for editing, with the typed
        // number as a phone extra.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                LogManager.logger.error("DialerPadFragment.onActivityResult no WRITE_CONTACTS permission");
                return;
            }
            // Query the picked contact
            Uri contactUri = data.getData();
            final String[] projection = null;
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = null;
            final Cursor cursor =
                getActivity().managedQuery(contactUri, projection, selection, selectionArgs,
                    sortOrder);
            if (cursor.moveToFirst()) {
                int id = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                String contactId = cursor.getString(id);
                Uri uriGroup =
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(contactId));
                Intent intentEdit = new Intent(Intent.ACTION_EDIT);
                intentEdit.setData(uriGroup);
                intentEdit.putExtra(ContactsContract.Intents.Insert.PHONE,
                    numberField.getText().toString());
                try {
                    startActivity(intentEdit);
                } catch (ActivityNotFoundException e) {
                    LogManager.logger.warn("DialerActivity:onClick failed to insert new contact" + e);
                }
            }
        }
    }

    /**
     * This should be called only after contact permissions check.
     */
    private void showContactActionDialog() {
        // The keys 1 and 2 become the option ids that onOptionSelected receives.
        HashMap<Integer, String> keyVals = new HashMap<>();
        keyVals.put(1, getString(R.string.create_new_contact));
        keyVals.put(2, getString(R.string.update_existing_contact));
        CustomDialogFragment cdf =
            CustomDialogFragment.createForListener(keyVals, contactActionRequestCode, this,
                getString(R.string.contact_action));
        final String TAG = "contacts_action_dialog";
        // Dismiss a previous contacts dialog if it exists
        Fragment prevContactsDialog = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
        if (prevContactsDialog != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(prevContactsDialog).commitAllowingStateLoss();
        }
        getActivity().getSupportFragmentManager().beginTransaction().add(cdf, TAG).commitAllowingStateLoss();
    }

    /**
     * Option 1 opens the contact insert screen with the shown name and stripped number. Option 2
     * opens the contact picker, whose result arrives in onActivityResult with request code 2. Both
     * need WRITE_CONTACTS and only log without it.
     */
    @Override
    public final void onOptionSelected(int optionId, int requestCode) {
        if (requestCode == contactActionRequestCode) {
            if (optionId == 1) {
                if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                    LogManager.logger.error("DialerPadFragment:createNewContact no WRITE_CONTACTS permission");
                    return;
                }

                Intent i = new Intent(Intent.ACTION_INSERT);
                i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                i.putExtra(ContactsContract.Intents.Insert.NAME, contactNameView.getText());
                String cleanNumber = numberField.getText().toString();
                cleanNumber = stripNonDialChars(cleanNumber);
                i.putExtra(ContactsContract.Intents.Insert.PHONE, cleanNumber);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LogManager.logger.warn("DialerActivity:onClick failed to insert new contact" + e);
                }
            } else if (optionId == 2) {
                if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                    LogManager.logger.error("DialerPadFragment:editExistingContact no WRITE_CONTACTS permission");
                    return;
                }

                Intent intent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Implemented by the host to follow codes typed after an international prefix.
     * isKnownCountryCode gets the digits without the prefix. setCountryCode gets a recognised
     * code, or "" when the field is empty.
     */
    public interface CountryCodeListener {
        boolean isKnownCountryCode(String countryCode);

        void setCountryCode(String countryCode);
    }
}
