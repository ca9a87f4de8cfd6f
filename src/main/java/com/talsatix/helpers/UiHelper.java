/*
 * Static UI utilities: dp/px conversion, API-level switches for backgrounds, layout rules and
 * screen size, masked bitmaps, thumbnail decoding and the deactivate dialog. A masked bitmap is
 * the source scaled to a mask resource's bounds, keeping only the pixels inside a drawn circle or
 * rectangle. createThumbnail decodes a file twice: first for its bounds, then with a power-of-two
 * sample size from calculateInSampleSize. showDeactivateDialog attaches DeactivateConfirmListener
 * and DeactivateCancelListener to its two buttons.
 */
package com.talsatix.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.talsatix.R;
import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.io.File;

public final class UiHelper
{
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(final int dp, @NonNull final Context context)
    {
        final float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Divides by densityDpi / 160 as a float, so a 240 dpi screen gives a scale of 1.5 rather than
     * 1. For example, 30 px on a 480 dpi screen is 30 / 3 = 10 dp.
     */
    public static float pxToDp(final float px)
    {
        return px / ((float) KandyApplication.getInstance().getAppContext().getResources().getDisplayMetrics().densityDpi /
                DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void setViewBackground(@NonNull final View view, final Drawable drawable)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(drawable);
        }
        else
        {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Below API 17 there is no removeRule, so setting the rule's anchor to 0 is what clears it.
     */
    public static void removeLayoutRule(@NonNull final RelativeLayout.LayoutParams layoutParams, final int rule)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            layoutParams.removeRule(rule);
        }
        else
        {
            layoutParams.addRule(rule, 0);
        }
    }

    @NonNull
    public static Point getScreenSize(@NonNull final Context context)
    {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            display.getSize(point);
        }
        else
        {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point;
    }

    public static Bitmap makeCircleBitmap(final Bitmap countryFlag, final int maskResId)
    {
        return createMaskedBitmap(countryFlag, maskResId, CIRCLE_BITMAP);
    }

    private static final int CIRCLE_BITMAP = 1;
    private static final int RECT_BITMAP = 2;

    /**
     * The mask resource is decoded only for its size; its pixels are never drawn. The source is
     * scaled to that size and a shape is painted. SRC_IN then draws the source only where the
     * shape has alpha. The circle's radius is half the width, so a 100x60 mask gives radius 50
     * around (50,30), and the circle is cut off at the top and bottom.
     */
    @NonNull
    private static Bitmap createMaskedBitmap(final Bitmap countryFlag, final int maskResId, final int bitmapType)
    {
        final BitmapFactory.Options options = createBoundsOptions();

        //Find the good size of the local avatar
        BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), maskResId, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        final Bitmap output;
        //now set the new size to avtImage
        Bitmap avtImage = Bitmap.createScaledBitmap(countryFlag, width, height, true);

        final Rect rect = new Rect(0, 0, avtImage.getWidth(), avtImage.getHeight());

        //Final Bitmap
        output = Bitmap.createBitmap(avtImage.getWidth(), avtImage.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so pixels outside the shape stay transparent
        // after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the full alpha of this colour matters for SRC_IN; the grey itself never shows.
        paint.setColor(0xff424242);

        switch (bitmapType)
        {
            case (CIRCLE_BITMAP):
                canvas.drawCircle(avtImage.getWidth() / 2, avtImage.getHeight() / 2, avtImage.getWidth() / 2, paint);
                break;
            case (RECT_BITMAP):
                canvas.drawRect(0, 0, width, height, paint);
                break;
            default:
                break;
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avtImage, rect, rect, paint);

        return output;
    }


    public static Bitmap makeRectBitmap(final Bitmap countryFlag, final int maskResId)
    {
        return createMaskedBitmap(countryFlag, maskResId, RECT_BITMAP);
    }

    @NonNull
    private static BitmapFactory.Options createBoundsOptions()
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    /**
     * inSampleSize1 is the requested width and inSampleSize2 the requested height. The loop stops
     * at the first power of two at which both half-dimensions, divided by it, are at most the
     * request. Example: a 2000x1000 image with a 300x300 request has halves 1000 and 500. 1000/2 =
     * 500 is still above 300, but 1000/4 = 250 is not, so 4 is returned and the decode is 500x250.
     */
    private static int calculateInSampleSize(@NonNull final BitmapFactory.Options options, final int inSampleSize1,
                                             final int inSampleSize2)
    {
        // Raw height and width of image
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;

        final int reqWidth = inSampleSize1, reqHeight = inSampleSize2;

        if (originalHeight > reqHeight || originalWidth > reqWidth)
        {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Double inSampleSize while either half dimension still exceeds the requested size.
            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static void showDeactivateDialog(@NonNull final BaseKandyActivity activity)
    {
        if (FeatureConfig.getBoolean2("deactivate_needsNetworkConnection"))
        {
            // When the flag is set and this returns true, nothing more happens and no deactivate
            // dialog is built.
            if (activity.showNoNetworkDialogIfNeeded())
            {
                return;
            }
        }

        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(activity.getString(R.string.deactivate_dlg_title));
        alert.setMessage(activity.getString(R.string.deactivate_dlg_text));
        alert.setButton(activity.getString(R.string.deactivate_ok_label), new DeactivateConfirmListener());
        // setButton and setButton2 are the older positive and negative button setters. The cancel
        // listener receives the alert so that it can cancel it.
        alert.setButton2(activity.getString(R.string.cancel_label), new DeactivateCancelListener(alert));
        alert.show();
    }

    /**
     * Only plain file paths work: the URI's encoded path is checked as a File, so content URIs and
     * percent-encoded paths give null. Empty input also gives null, and decoding can return null.
     */
    public static Bitmap createThumbnail(final String imageUri, final int size1, final int size2)
    {
        if (TextUtils.isEmpty(imageUri))
        {
            LogManager.logger.warning("UIHelper:createThumbNailFromUri: uriString is empty");
            return null;
        }

        final Uri uri = Uri.parse(imageUri);

        if (new File(uri.getEncodedPath()).exists())
        {
            // A temporary instance is created only because getBitmapFileMaxSize is an instance
            // method.
            return new UiHelper().getBitmapFileMaxSize(uri.getEncodedPath(), size1, size2);
        }

        return null;
    }

    /**
     * size1 is the requested width and size2 the requested height. Decoding the bounds first lets
     * calculateInSampleSize choose a sample before any pixels are loaded.
     */
    private Bitmap getBitmapFileMaxSize(@NonNull final String imagePath, final int size1, final int size2)
    {
        if (!new File(imagePath).exists())
        {
            LogManager.logger.error("UIHelper:getBitmapFileMaxSize: file not found");
            return null;
        }

        final BitmapFactory.Options options = createBoundsOptions();
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, size1, size2);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }
}
