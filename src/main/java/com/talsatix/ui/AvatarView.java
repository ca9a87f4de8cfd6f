package com.talsatix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ImageDownloader;

/**
 * Avatar view supports the ability to render a buddy avatar with the buddy's image, a controller specified placeholder, or with the buddy's
 * name initials
 */
public class AvatarView extends RoundedImageView {
    /**
     * Used only to draw the initials; left at its defaults in edit mode or when no attributes are
     * given.
     */
    private final Paint textPaint = new Paint();

    private int textX, textY;
    private int measuredWidth, measuredHeight;

    @Nullable
    private String nameText;

    private int placeholderResId;
    /**
     * An Integer rather than an int, so null means the background attribute was absent and the
     * view background is then never changed.
     */
    private Integer backgroundResId;

    // Constructs an AvatarView
    // @param context is a required non nullable Context object
    // @param attrs is an optional AttributeSet object (may be null)
    // @param defStyle is an integer for the default style
    public AvatarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor and with no attributes, styled attributes and the application font
        // are skipped.
        if(!isInEditMode() && attrs != null) {
            TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.AvatarView);
            float textSize = typedAttributes.getDimension(R.styleable.AvatarView_avatarTextSize, context.getResources().getDimension(R.dimen.named_avatar_text_size));

            int textColor = typedAttributes.getColor(R.styleable.AvatarView_avatarTextColor, Color.BLACK);

            int fontBase = typedAttributes.getResourceId(R.styleable.AvatarView_avatarFont, R.string.font_base_normal);

            if(typedAttributes.hasValue(R.styleable.AvatarView_avatarBackground))
                backgroundResId = typedAttributes.getResourceId(R.styleable.AvatarView_avatarBackground, R.drawable.buddy_named_avatar_background);

            // Recycled after the last read; the array must not be used past this point.
            typedAttributes.recycle();

            // Constructs Paint object for the runtime features such as typeface and font size
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(textColor);
            Typeface tf = KandyApplication.getInstance().getFont(fontBase);

            if(tf != null)
                textPaint.setTypeface(tf);
        }

        // Sets the default placeholder resource id
        placeholderResId = R.drawable.list_placeholder;
    }

    // Constructs an AvatarView
    // @param context is a required non nullable Context object
    public AvatarView(@NonNull Context context) {
        this(context, null, 0);
    }

    // Constructs an AvatarView
    // @param context is a required non nullable Context object
    // @param attrs is an optional AttributeSet object (may be null)
    public AvatarView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Initials are drawn instead of the image, never both.
        if(nameText == null)
            super.onDraw(canvas);
        else
            canvas.drawText(nameText, textX, textY, textPaint);

        LogManager.logger.verbose("AvatarViewonDraw:  LOADING mName" );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Kept so updateTextPosition can run later from updateImageOrName, outside a layout pass.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        updateTextPosition();
    }

    // Updates the x and y position within the AvatarView for the initial text
    private void updateTextPosition() {
        // Before the first size change the cached size is 0, so the position is only right once
        // onSizeChanged reruns this.
        if(nameText != null) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(nameText, 0, nameText.length(), bounds);

            int width = (int) textPaint.measureText(nameText);

            // Centres the text, e.g. view 100x100 with text 40 wide and 30 tall gives x 30 and
            // baseline y 65.
            textX = (measuredWidth - width) / 2;
            textY = (measuredHeight + bounds.height()) / 2;
        }
    }

    // Overriden from base to ensure the nameText field is set to null
    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // A null bitmap keeps nameText, which lets updateImageOrName clear the image while keeping
        // the initials.
        if(bitmap != null)
            nameText = null;
    }

    @Override
    public void setImageResource(int resId) {
        // Cleared before super so the resource, not stale initials, is drawn.
        nameText = null;
        super.setImageResource(resId);
    }

    /**
     * Updates the AvatarView from the contact's avatar bitmap or name initials, and asks the image loader for the
     * contact image when no bitmap is available
     *
     * @param visible determines if the view should be visible or not
     * @param contact contains the Contact data from which an avatar should be extrapolated; the view is hidden when it is null
     * @param fade selects which image loader call is used when the contact has no bitmap
     */
    public final void updateAvatarView(boolean visible, GsmContact contact, boolean fade)
    {
        updateAvatarView(visible, contact, fade, null);
    }

    /**
     * Updates the AvatarView from the contact's avatar bitmap or name initials, and asks the image loader for the
     * contact image when no bitmap is available
     *
     * @param visible determines if the view should be visible or not
     * @param contact contains the Contact data from which an avatar should be extrapolated; the view is hidden when it is null
     * @param fade selects which image loader call is used when the contact has no bitmap
     * @param initialsText is an explicitly provided alternative representation text rather than deriving one from the contact
     */
    public final void updateAvatarView(boolean visible, @Nullable GsmContact contact, boolean fade, @Nullable String initialsText) {
        // Without a contact, or when not visible, the view is GONE and nothing is loaded.
        if (visible && contact != null) {
            setVisibility(View.VISIBLE);

            Bitmap avatarBitmap = contact.getThumbnail();
            // An explicit initialsText still goes through the same initials extraction as a
            // display name.
            String name = initialsText == null ? contact.getDisplayName() : initialsText;

            // Shows the bitmap or initials now; the image loader may replace them later.
            updateImageOrName(avatarBitmap, name);

            if(avatarBitmap == null) {
                KandyApplication.getInstance();

                ImageDownloader imageLoader = KandyApplication.getSharedConfig();

                if (imageLoader == null) {
                    LogManager.logger.debug("AvatarView: updateAvatarView imageLoader is null so not doing anything");
                    return;
                }
                imageLoader.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // fade false calls displayContactImage, true calls showCachedImage; both key on
                // the contact id as a decimal string.
                if (!fade) {
                    imageLoader.displayContactImage(Long.toString(contact.getContactId()), contact.getUserId(), this);
                }else {
                    imageLoader.showCachedImage(Long.toString(contact.getContactId()), contact.getUserId(), this);
                }
            }

        }else {
            setVisibility(View.GONE);
        }
    }

    // Updates the AvatarView with the provided avatar bitmap and name identifier or initiials
    public final void updateImageOrName(@Nullable Bitmap avatarBitmap, String name) {
        if (avatarBitmap != null) {
            setImageBitmap(avatarBitmap);
            return;
        }

        String namedAvatar = "";

        // An empty or blank name, or the named-avatar feature turned off, leaves namedAvatar empty
        // and the placeholder is shown.
        if (TextUtils.isEmpty(name)) {
            namedAvatar = "";
        }else if(FeatureConfig.getBoolean2("featureEnable_named_avatar") && name.trim().length() > 0) {
            name = name.toUpperCase().trim();

            int numLetterInAvatar = 1 ;
            String[] constStr = null;

            if(FeatureConfig.getBoolean2("featureShow_two_letters_avatar_view")) {
                // With two-letter avatars the initials come from the first two
                // whitespace-separated words, e.g. "ALPHA BETA" gives "AB".
                constStr = name.split("\\s+");
                if(constStr != null)
                    numLetterInAvatar = Math.min(constStr.length,2 );
            }

            char[] chars = new char[numLetterInAvatar];

            // Takes the first one or two characters of the trimmed name; for two words the second
            // is replaced by the second word's first letter.
            name.getChars(0, numLetterInAvatar, chars, 0);

            if(constStr != null && constStr.length > 1)
                chars[1] = constStr[1].charAt(0);

            StringBuffer strbuf = new StringBuffer();

            // Characters below 'A' (digits, '+', punctuation) are dropped, so a name such as "+1
            // 555" yields no initials and the placeholder.
            if (chars[0] >= 'A')
                strbuf.append(chars[0]);

            if (chars.length > 1 && chars[1] >= 'A') {
                strbuf.append(chars[1]);
            }

            namedAvatar = strbuf.toString();
        }

        if (!TextUtils.isEmpty(namedAvatar)) {
            nameText = namedAvatar;
            if (nameText != null) {
                updateTextPosition();

                // Clears the image so onDraw paints only the initials; nameText survives because
                // the bitmap is null.
                setImageBitmap(null);

                if (backgroundResId != null) {
                    setBackgroundResource(backgroundResId);
                }
            }
        } else {
            LogManager.logger.debug("AvatarView: updateAvatarView namedAvatar is Empty");
            // setImageResource also clears nameText, so no initials are drawn over the
            // placeholder.
            setImageResource(placeholderResId);
        }

    }

    // Switches the placeholder to the call screen avatar
    public final void updateBitmap() {
        // Affects only later placeholder displays; the current image is not redrawn.
        placeholderResId = R.drawable.call_screen_avatar;
    }
}
