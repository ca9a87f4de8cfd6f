package cn.Ragnarok;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the image-filter library the app links against, AndroidImageFilter (not served
 * by any registry). Only the called entry point: changeStyle(bitmap, filter) returns a new bitmap
 * with the filter applied to the pixels. Filter numbers as the app's filter grid names them (see
 * R.array.image_filter_names): 0 none, 1 grey, 2 relief, 3 blur, 4 invert (not offered by the
 * grid), 5 oil, 6 neon, 7 pixelate, 8 old photo, 9 sharpen.
 */
public final class BitmapFilter {

    public static Bitmap changeStyle(Bitmap src, int filter) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x], r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                int q;
                switch (filter) {
                    case 1: int grey = (r * 30 + g * 59 + b * 11) / 100; q = rgb(grey, grey, grey); break;
                    case 2: { int o = px(in, w, h, x - 1, y - 1);
                        q = rgb(r - Color.red(o) + 128, g - Color.green(o) + 128, b - Color.blue(o) + 128); break; }
                    case 3: q = convolve(in, w, h, x, y, new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1}, 9); break;
                    case 4: q = rgb(255 - r, 255 - g, 255 - b); break;
                    case 5: q = oil(in, w, h, x, y); break;
                    case 6: { int rt = px(in, w, h, x + 1, y), dn = px(in, w, h, x, y + 1);
                        q = rgb(2 * (Math.abs(r - Color.red(rt)) + Math.abs(r - Color.red(dn))),
                                2 * (Math.abs(g - Color.green(rt)) + Math.abs(g - Color.green(dn))),
                                2 * (Math.abs(b - Color.blue(rt)) + Math.abs(b - Color.blue(dn)))); break; }
                    case 7: q = px(in, w, h, x - x % 10, y - y % 10); break;
                    case 8: q = rgb((r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                            (r * 272 + g * 534 + b * 131) / 1000); break;
                    case 9: q = convolve(in, w, h, x, y, new int[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 1); break;
                    default: q = p;
                }
                out[y * w + x] = (p & 0xff000000) | (q & 0x00ffffff);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /** Pixel at (x, y), clamped to the edges. */
    private static int px(int[] in, int w, int h, int x, int y) {
        return in[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
    }

    private static int rgb(int r, int g, int b) {
        return Color.rgb(clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int convolve(int[] in, int w, int h, int x, int y, int[] k, int div) {
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < 9; i++) {
            int p = px(in, w, h, x + i % 3 - 1, y + i / 3 - 1);
            r += k[i] * Color.red(p); g += k[i] * Color.green(p); b += k[i] * Color.blue(p);
        }
        return rgb(r / div, g / div, b / div);
    }

    /** Oil paint: the mean colour of the most common brightness level in the 5x5 neighbourhood. */
    private static int oil(int[] in, int w, int h, int x, int y) {
        int[] count = new int[8], rs = new int[8], gs = new int[8], bs = new int[8];
        int best = 0;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int p = px(in, w, h, x + dx, y + dy);
                int level = (Color.red(p) + Color.green(p) + Color.blue(p)) * 8 / 766;
                count[level]++; rs[level] += Color.red(p); gs[level] += Color.green(p); bs[level] += Color.blue(p);
                if (count[level] > count[best]) best = level;
            }
        }
        return rgb(rs[best] / count[best], gs[best] / count[best], bs[best] / count[best]);
    }
}
