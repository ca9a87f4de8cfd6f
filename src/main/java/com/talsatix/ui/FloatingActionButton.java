/*
 * A custom Android floating action button that inflates its own layout and animates between a
 * collapsed main button and up to three secondary action buttons. A FabActionHandler passed to
 * setup supplies icons, the SINGLE or MULTI mode and the click actions. Animation listeners keep
 * the shared expanded and hidden flags in step. setup must run before toggle or any click, because
 * every listener and toggle read the handler and animations that setup creates. The static helpers
 * turn the "fab_buttons" JSON config into a FabActionType, then into an icon id or a started
 * activity or dialog for a given screen key and slot position.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.collaboration.CollaborationInviter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.DialerActivity;
import com.tortanor.ui.NewConversationActivity;
import com.tortanor.ui.TimeLineActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view does nothing until setup(handler) is called; the two constructors only store the
 * context that setup later uses for inflation and resource lookups.
 */
public class FloatingActionButton extends LinearLayout {

    /**
     * The action kinds that a config string can name; getFabButtonAtPos returns NONE when the
     * array, position or string is missing or unmatched.
     */
    public enum FabActionType {
        NONE,
        NEW_MESSAGE,
        NEW_GROUP,
        NEW_GROUP_CALL,
        DIALER,
        NEW_CONVERSATION
    }

    /**
     * Incremented once for each secondary slot whose icon getter did not return -1 during setup,
     * so it ends between 0 and 3.
     */
    private int actionCount = 0;
    /**
     * Starts at 0, which differs from any resolved drawable id, so the first updateMainIcon always
     * loads and tints the icon.
     */
    private int currentIconResId;
    View mainActionButton;
    View firstActionView;
    View secondActionView;
    private int gravity = Gravity.BOTTOM;

    protected ImageView firstActionIcon;
    protected ImageView secondActionIcon;
    protected ImageView thirdActionIcon;
    View thirdActionView;
    /**
     * In MULTI mode this is true while the secondary actions are shown. In SINGLE mode it is true
     * after the main button has shrunk away and run its action. It changes only when an animation
     * ends, so a click during an animation still sees the old value.
     */
    protected boolean expanded = false;
    /**
     * Set to false only when showAnim ends; toggle replays showAnim while this is true.
     */
    protected boolean hidden = false;
    /**
     * The 300 ms open rotation; its start listener also launches the secondary show animations so
     * they play alongside it.
     */
    protected RotateAnimation rotateOpenAnim;
    RotateAnimation rotateCloseAnim;
    Animation firstShowAnim;
    Animation firstHideAnim;
    Animation secondShowAnim;
    Animation secondHideAnim;
    ScaleAnimation thirdActionShowAnim;
    ScaleAnimation thirdActionHideAnim;
    ScaleAnimation mainHideAnim;
    private ScaleAnimation mainShowAnim;
    private LayoutInflater inflater;
    private ScaleAnimation hideAnim;
    private Animation showAnim;
    private ImageView mainActionIcon;
    private ImageView backgroundImage;

    /**
     * Assigned in setup and read by every listener and by toggle, so none of them may run before
     * setup.
     */
    FabActionHandler actionHandler;

    private Context context;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FloatingActionButton(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A handler returns -1 from an icon getter to leave that slot out. The getters are read again
     * on every open and close, so they must keep the same -1 or non -1 answer they gave at setup,
     * because views and animations exist only for slots set up then.
     */
    public interface FabActionHandler {
        /**
         * MULTI rotates the main button and fans out the secondary actions. SINGLE shrinks the
         * whole main button and runs executeMainAction when the shrink ends.
         */
        enum ButtonActionMode {
            MULTI,
            SINGLE
        }

        int getFirstActionIconResourceId();

        int getSecondActionIconResourceId();

        int getTheardActionIconResourceId();

        /**
         * Returning -1 makes updateMainIcon fall back to the default new-action icon.
         */
        int getMainActionButtonResourceId();

        void executeFirstAction();

        void executeSecondAction();

        void executeTheardAction();

        void executeMainAction();

        ButtonActionMode getButtonActionMode();
    }

    /***
     * Sets up the FAB layout, creates all animations and sets up the click listeners.
     */
    public final void setup(FabActionHandler handler) {

        // The handler is stored first because updateMainIcon and all listeners created below read
        // it.
        actionHandler = handler;
        this.setVisibility(VISIBLE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children become children of this
        // LinearLayout, so findViewById on this finds them.
        inflater.inflate(R.layout.floating_action_btn, this, true);

        mainActionButton = this.findViewById(R.id.fab_main_action_btn);

        // Must follow the lookup of mainActionButton, because updateMainIcon finds the icon and
        // background inside it.
        updateMainIcon();

        // Rotates 135 degrees about the button centre; fillAfter keeps the rotated pose after the
        // animation ends until rotateCloseAnim turns it back.
        rotateOpenAnim = new RotateAnimation(0, 135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateOpenAnim.setDuration(300);
        rotateOpenAnim.setFillAfter(true);

        rotateCloseAnim = new RotateAnimation(135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateCloseAnim.setDuration(300);
        rotateCloseAnim.setFillAfter(true);

        // The overshoot interpolator makes the shrink swing slightly past its end value before
        // settling at scale zero, which fillAfter then holds.
        mainHideAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mainHideAnim.setDuration(300);
        mainHideAnim.setInterpolator(new OvershootInterpolator());
        mainHideAnim.setFillAfter(true);

        mainShowAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A zero duration makes this restore the main button to full size at once; it is used by
        // toggle to undo mainHideAnim in SINGLE mode.
        mainShowAnim.setDuration(0);
        mainShowAnim.setFillAfter(true);
        mainShowAnim.setInterpolator(new OvershootInterpolator());

        rotateOpenAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Each icon is set again on every open, so the secondary icons follow whatever the
                // handler returns at that moment.
                if (actionHandler.getButtonActionMode() == FabActionHandler.ButtonActionMode.MULTI) {
                    // init actions here
                    int resId = actionHandler.getFirstActionIconResourceId();
                    if(resId != -1) {
                        firstActionIcon = (ImageView) firstActionView.findViewById(R.id.fab_act_btn_secondary_action_1_img);
                        firstActionIcon.setImageResource(resId);
                        firstActionView.startAnimation(firstShowAnim);
                    }

                    resId = actionHandler.getSecondActionIconResourceId();
                    if(resId != -1) {
                        secondActionIcon = (ImageView) secondActionView.findViewById(R.id.fab_act_btn_secondary_action_2_img);
                        secondActionIcon.setImageResource(resId);
                        secondActionView.startAnimation(secondShowAnim);
                    }

                    resId = actionHandler.getTheardActionIconResourceId();
                    if(resId != -1) {
                        thirdActionIcon= (ImageView) thirdActionView.findViewById(R.id.fab_act_btn_secondary_action_3_img);
                        thirdActionIcon.setImageResource(resId);
                        thirdActionView.startAnimation(thirdActionShowAnim);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set only at the end, so a second click during the 300 ms rotation picks
                // rotateOpenAnim again rather than closing.
                expanded = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rotateCloseAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Each hide animation's end listener sets its view to GONE; closing only starts
                // them here.
                if (actionHandler.getButtonActionMode() == FabActionHandler.ButtonActionMode.MULTI) {
                    if(actionHandler.getFirstActionIconResourceId() != -1) {
                        firstActionView.startAnimation(firstHideAnim);
                    }

                    if(actionHandler.getSecondActionIconResourceId() != -1) {
                        secondActionView.startAnimation(secondHideAnim);
                    }

                    if(actionHandler.getTheardActionIconResourceId() != -1) {
                        thirdActionView.startAnimation(thirdActionHideAnim);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expanded = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marks the SINGLE-mode button as collapsed so that toggle later plays
                // mainShowAnim to bring it back.
                expanded = true;
                // The main action runs only after the shrink has finished, not when the button is
                // clicked.
                actionHandler.executeMainAction();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mainShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((View) mainActionButton.getParent()).setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expanded = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Each secondary slot is wired only when its icon getter returns an id. Otherwise its view
        // field stays unset and its click listener and animations are never created.
        int resId = actionHandler.getFirstActionIconResourceId();
        if(resId != -1) {
            firstActionView = findViewById(R.id.fab_act_btn_secondary_action_1);
            ((ImageView) firstActionView.findViewById(R.id.fab_act_btn_secondary_action_1_img)).setImageResource(resId);
            firstShowAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Show offsets are 0, 40 and 80 ms for slots one to three, and hide offsets are 80, 40
            // and 0 ms. With a 220 ms duration, showing runs 0–220, 40–260 and 80–300 ms, and
            // hiding runs 80–300, 40–260 and 0–220 ms. Both end at 300 ms with the main rotation,
            // in a staggered order that reverses on close.
            firstShowAnim.setDuration(220);
            firstShowAnim.setInterpolator(new OvershootInterpolator());
            firstShowAnim.setFillAfter(true);
            firstShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view becomes visible only once its scale-in begins, so it does not flash
                    // at full size before the animation.
                    firstActionView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            firstHideAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            firstHideAnim.setDuration(220);
            firstHideAnim.setInterpolator(new OvershootInterpolator());
            firstHideAnim.setFillAfter(true);
            firstHideAnim.setStartOffset(80);
            firstHideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE removes the slot from layout and touch. clearAnimation drops
                    // the zero scale held by fillAfter, so the next show starts from a clean
                    // state.
                    firstActionView.setVisibility(View.GONE);

                    firstActionView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // A secondary click first starts the close rotation, which also hides the secondary
            // views, and then runs the handler action without waiting for the animation.
            firstActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActionButton.startAnimation(rotateCloseAnim);
                    actionHandler.executeFirstAction();
                }
            });
            // Counted only for wired slots; the count is not read again inside this class.
            actionCount++;
        }

        resId = actionHandler.getSecondActionIconResourceId();
        if(resId != -1) {

            secondActionView = findViewById(R.id.fab_act_btn_secondary_action_2);
            ((ImageView) secondActionView.findViewById(R.id.fab_act_btn_secondary_action_2_img)).setImageResource(resId);
            secondShowAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            secondShowAnim.setDuration(220);
            secondShowAnim.setInterpolator(new OvershootInterpolator());
            secondShowAnim.setFillAfter(true);
            secondShowAnim.setStartOffset(40);
            secondShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    secondActionView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            secondHideAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            secondHideAnim.setDuration(220);
            secondHideAnim.setInterpolator(new OvershootInterpolator());
            secondHideAnim.setFillAfter(true);
            secondHideAnim.setStartOffset(40);
            secondHideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    secondActionView.setVisibility(View.GONE);

                    secondActionView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            secondActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActionButton.startAnimation(rotateCloseAnim);
                    actionHandler.executeSecondAction();
                }
            });
            actionCount++;
        }

        resId = actionHandler.getTheardActionIconResourceId();
        if(resId != -1) {

            thirdActionView = findViewById(R.id.fab_act_btn_secondary_action_3);
            ((ImageView) thirdActionView.findViewById(R.id.fab_act_btn_secondary_action_3_img)).setImageResource(resId);
            thirdActionShowAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            thirdActionShowAnim.setDuration(220);
            thirdActionShowAnim.setInterpolator(new OvershootInterpolator());
            thirdActionShowAnim.setFillAfter(true);
            thirdActionShowAnim.setStartOffset(80);
            thirdActionShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    thirdActionView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            thirdActionHideAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            thirdActionHideAnim.setDuration(220);
            thirdActionHideAnim.setInterpolator(new OvershootInterpolator());
            thirdActionHideAnim.setFillAfter(true);
            thirdActionHideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    thirdActionView.setVisibility(View.GONE);

                    thirdActionView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            thirdActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActionButton.startAnimation(rotateCloseAnim);
                    actionHandler.executeTheardAction();
                }
            });
            actionCount++;
        }

        secondActionView = findViewById(R.id.fab_act_btn_secondary_action_2);
        mainActionIcon = (ImageView) findViewById(R.id.fab_action_btn_icon);
        // In MULTI mode the current expanded flag chooses between opening and closing. In SINGLE
        // mode the parent is shrunk so the whole button, background included, disappears before
        // the main action runs. Any other mode returns without animating.
        mainActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = null;
                View view = mainActionButton;
                switch (actionHandler.getButtonActionMode()) {
                    case MULTI:
                        anim = expanded ? rotateCloseAnim : rotateOpenAnim;
                        break;
                    case SINGLE:
                        anim = mainHideAnim;
                        view = (View) mainActionButton.getParent();
                        break;
                    default:
                        return;
                }

                view.startAnimation(anim);
            }
        });

        hideAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hideAnim.setDuration(300);
        hideAnim.setInterpolator(new OvershootInterpolator());
        hideAnim.setFillAfter(true);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is applied only after the shrink so that it stays visible while it runs;
                // clearAnimation then drops the zero scale held by fillAfter.
                setVisibility(View.GONE);
                hidden = true;
                clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        showAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        showAnim.setDuration(300);
        showAnim.setFillAfter(true);
        showAnim.setInterpolator(new OvershootInterpolator());
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The whole FAB may be GONE at this point, so it is made visible when the grow
                // starts for the scale-in to be seen.
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidden = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * When hidden, this only replays the grow-in. Otherwise it refreshes the main icon and, if
     * expanded, collapses the button. For example, in MULTI mode with the menu open it rotates
     * back and hides the secondary actions, and in SINGLE mode after a click it snaps the button
     * back to full size. When not expanded, only the icon refresh happens.
     */
    public final void toggle() {
        if(hidden){
            startAnimation(showAnim);
        }else {
            updateMainIcon();
            if (expanded) {
                Animation anim = null;
                View view = mainActionButton;
                switch (actionHandler.getButtonActionMode()) {
                    case MULTI:
                        anim = rotateCloseAnim;
                        break;
                    case SINGLE:
                        anim = mainShowAnim;
                        view = (View) mainActionButton.getParent();
                        break;
                    default:
                        return;
                }
                view.startAnimation(anim);
            }
        }
    }
    /**
     * A -1 from the handler selects the default new-action icon, and the circle background is set
     * again on every call. The icon drawable is reloaded and tinted with the configured colour
     * using MULTIPLY only when the id differs from currentIconResId. For example, the first call
     * loads it because currentIconResId is 0, and a later call with the same id leaves the
     * ImageView as it is.
     */
    private void updateMainIcon() {
        int resId = actionHandler.getMainActionButtonResourceId() != -1 ? actionHandler.getMainActionButtonResourceId() : R.drawable.ic_action_new;
        backgroundImage = (ImageView) mainActionButton.findViewById(R.id.fab_action_btn_back);
        backgroundImage.setImageResource(R.drawable.fab_circle_main_btn);

        if (currentIconResId != resId) {
            Drawable d =  context.getResources().getDrawable(resId);
            d.setColorFilter( new PorterDuffColorFilter(context.getResources().getColor(R.color.floating_button_icon_color), PorterDuff.Mode.MULTIPLY));
            ((ImageView) mainActionButton.findViewById(R.id.fab_action_btn_icon)).setImageDrawable(d);
            currentIconResId = resId;
        }
    }

    /**
     * Reads the "fab_buttons" object from FeatureConfig, takes the array stored under key and
     * matches the string at pos without regard to case. Given {"home":["dialer","new_msg"]}, pos 1
     * for "home" yields NEW_MESSAGE, and pos 2 fails the length check and yields NONE. A negative
     * pos passes the length check, but getString throws, and the result is NONE. Each NONE result
     * is logged, with one message for a missing array or out-of-range position and another for an
     * unknown string.
     */
    @NonNull
    private static FabActionType getFabButtonAtPos(int pos, String key) {
        // get JsonObject for fab_buttons
        JSONObject jsonObject = FeatureConfig.getJsonObject("fab_buttons");
        // optJSONArray returns null rather than throwing for a missing or non-array key; the null
        // check below depends on that.
        JSONArray fabArray = jsonObject.optJSONArray(key);
        FabActionType retVal = FabActionType.NONE;
        if (fabArray != null && pos < fabArray.length()) {
            try {
                String fab = fabArray.getString(pos);
                if ("NEW_MSG".equalsIgnoreCase(fab)) {
                    retVal = FabActionType.NEW_MESSAGE;
                }else if ("NEW_GROUP".equalsIgnoreCase(fab)) {
                    retVal = FabActionType.NEW_GROUP;
                }else if ("NEW_GROUP_CALL".equalsIgnoreCase(fab)) {
                    retVal = FabActionType.NEW_GROUP_CALL;
                }else if ("DIALER".equalsIgnoreCase(fab)) {
                    retVal = FabActionType.DIALER;
                }else if ("NEW_CONVERSATION".equalsIgnoreCase(fab)) {
                    retVal = FabActionType.NEW_CONVERSATION;
                }
            } catch (JSONException e) {
            }
            if (retVal == FabActionType.NONE) {
                LogManager.logger.e("FloatingActionButton:getFabButtonAtPos: not json preference for screen="+key+" pos="+pos);
            }
        }else {
            LogManager.logger.e("FloatingActionButton:getFabButtonAtPos: not json preference for key "+key);
        }
        return retVal;
    }

    /**
     * Returns -1 for NONE, for NEW_CONVERSATION and for group message or group call types whose
     * feature flag is off. The -1 matches the handler's "no slot" value, so a handler can pass
     * this result straight back to setup. For example, NEW_GROUP with "featureEnable_groupChat"
     * off yields -1, and that slot is not shown.
     */
    public static int getIconResourceAtPos(int pos, String key) {
        FabActionType type = getFabButtonAtPos(pos,key);
        int retVal = -1;

        switch (type) {
            case NEW_MESSAGE:
                retVal = R.drawable.ic_new_message;
                break;
            case NEW_GROUP:
                if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                    retVal = R.drawable.ic_new_group_message;
                }
                break;
            case NEW_GROUP_CALL:
                if (FeatureConfig.getBoolean2("feature_enable_multi_party_video_call")) {
                    retVal = R.drawable.ic_new_group_call;
                }
                break;
            case DIALER:
                retVal = R.drawable.ic_device_access_dial_pad_main_action;
                break;
        }
        return retVal;
    }

    /**
     * The cases fall through as a chain of fallbacks. NEW_MESSAGE with both messaging flags off
     * tries group chat next. If group chat is off too, it tries the collaboration dialog and then
     * the multi-party call screen. For example, NEW_MESSAGE with messaging off and
     * "featureEnable_groupChat" on opens the timeline with the contact selector. NONE, and
     * NEW_CONVERSATION with its flag off, only log.
     */
    public static void doFabActionAtPos(int pos, String key, @NonNull AppCompatActivity container) {
        FabActionType type = getFabButtonAtPos(pos,key);
        switch (type) {
            case NEW_MESSAGE:
                if (FeatureConfig.getBoolean2("featureEnable_SMSText") || FeatureConfig.getBoolean2("featureEnable_fringChat")) {
                    // The intent is built from the application context but started from container,
                    // so it opens in the container's task.
                    Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), TimeLineActivity.class);
                    // With group chat enabled, even the plain message action opens the timeline in
                    // new-group mode, but without the contact selector flag that the NEW_GROUP
                    // case adds.
                    if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                        intent.putExtra("new_group_chat", true);
                    }
                    container.startActivity(intent);
                    return;
                }
                // falls through to the group chat action
            case NEW_GROUP:
                if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
                    Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), TimeLineActivity.class);
                    intent.putExtra("new_group_chat", true);
                    intent.putExtra("new_group_chat_open_contacts_selector", true);
                    container.startActivity(intent);
                    return;
                }
                // falls through to the collaboration / group call action
            case NEW_GROUP_CALL:
                // When collaboration is enabled it takes priority over the multi-party call. Its
                // dialog's positive button opens the inviter link and its neutral button sends an
                // email, and the listener is registered through BaseAlertDialogFragment's static
                // setListener before the dialog is shown.
                if (FeatureConfig.getBoolean2("featureEnable_collaboration")) {
                    final CollaborationInviter collaborationInviter = new CollaborationInviter();
                    final BaseAlertDialogFragment newFragment = BaseAlertDialogFragment.createWithMessage("");
                    try {
                        newFragment.setShowCancel(false);
                        newFragment.setMessage(container.getString(R.string.collaboration_actions_dialog));
                        newFragment.setNeutralButtonText(R.string.collaboration_actions_dialog_invite);
                        newFragment.setPositiveButtonText(R.string.collaboration_actions_dialog_start);
                        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                            @Override
                            public void onPositive() {
                                collaborationInviter.openLink(container);
                            }

                            @Override
                            public void onNegative() {

                            }

                            @Override
                            public void onNeutral() {
                                collaborationInviter.sendEmail(container);
                            }
                        });
                        newFragment.show(container.getSupportFragmentManager(), "collaboration");
                    } catch (Exception e) {
                        LogManager.logger.e("FringConnectionManager:showPSTNEndDialog:  " + e.getLocalizedMessage());
                    }
                    // Returns after trying the dialog even if showing it threw, so the multi-party
                    // call is never tried once collaboration is enabled.
                    return;
                }
                // Reached only when collaboration is disabled; with the call flag also off, this
                // case does nothing and returns.
                if (FeatureConfig.getBoolean2("feature_enable_multi_party_video_call")) {
                    MultiPartyConferenceManager.getInstance().openContactSelectionScreenToCreateMPVCall();
                }
                return;
            case DIALER:
                // The dialer has no feature flag check and is started directly from the container.
                container.startActivity(new Intent(container, DialerActivity.class));
                return;
            case NEW_CONVERSATION:
                if (FeatureConfig.getBoolean2("feature_enable_conversation_composer")) {
                    Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), NewConversationActivity.class);
                    intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());
                    intent.putExtra("NewChatSelectContact", true);
                    // The contacts view mode is passed as the enum constant's name string.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    container.startActivity(intent);
                    return;
                }
                // falls through to the log
            default:
                // Logged for NONE and for NEW_CONVERSATION with its feature flag off, because
                // every case that starts something returns before this point.
                LogManager.logger.e("FloatingActionButton:doFabActionAtPos: action done for for screen=" + key + " pos="+ pos);
                break;
        }
    }

}
