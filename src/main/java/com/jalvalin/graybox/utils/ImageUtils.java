/*
 * Converts drawables to bitmaps, derives dimmed or grayscale copies, saves images as PNG files,
 * compares drawables and puts arbitrary image objects on an ImageView. drawableToDisabled builds
 * on the one-argument drawableToBitmap, which only unwraps a BitmapDrawable, and then on
 * toGrayscale or getDarkBitmap. The Drawable overload of saveImageToPNG rasterizes through the
 * three-argument drawableToBitmap and hands the result to the Bitmap overload. The methods are
 * static and share no state, and most report failure by returning false or null after logging
 * rather than by throwing.
 */
package com.jalvalin.graybox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jalvalin.graybox.application.Dbg;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    /**
     * 将图片内容显示到一个ImageView上。
     */
    public static boolean showImage(ImageView view, Object object, int errorResId) {
        // Bitmap, Drawable and Integer (taken as a resource id) are shown and return true; any
        // other object, null included, clears the view and returns false.
        try {
            if (object instanceof Bitmap) {
                view.setImageBitmap((Bitmap) object);
                return true;
            } else if (object instanceof Drawable) {
                view.setImageDrawable((Drawable) object);
                return true;
            } else if (object instanceof Integer) { //resource id
                view.setImageResource((Integer) object);
                return true;
            } else {
                // Clears whatever was shown before, whether it was set as a bitmap or as a
                // resource.
                view.setImageBitmap(null);
                view.setImageResource(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A failing call, for instance with an id that names no drawable, switches to
            // errorResId; 0 means no fallback is set, and the method still returns false.
            if (errorResId != 0) {
                view.setImageResource(errorResId);
            }
        }
        return false;
    }

    public static boolean showImage(ImageView view, Object object) {
        // Passes 0, so a failure sets no fallback image.
        return showImage(view, object, 0);
    }

    /**
     * Only unwraps an existing BitmapDrawable and draws nothing; any other drawable type, like
     * null, gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        boolean isBitmap = drawable instanceof BitmapDrawable;
        if (isBitmap) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    /**
     * 生成一个禁用掉的图片
     */
    public static Bitmap drawableToDisabled(Drawable drawable, boolean grayscale) {
        // Only a BitmapDrawable gets a disabled look, and any other drawable returns null;
        // grayscale picks toGrayscale, otherwise getDarkBitmap halves each color channel.
        Bitmap sourceBitmap = drawableToBitmap(drawable);
        if (sourceBitmap != null) {
            Bitmap disabled = null;
            if (grayscale) {
                disabled = toGrayscale(sourceBitmap);
            } else {
                disabled = getDarkBitmap(sourceBitmap);
            }
            // If the conversion fails and returns null, the original bitmap is returned, so the
            // caller still gets an image, just not a dimmed one.
            return disabled != null ? disabled : sourceBitmap;
        }
        return null;
    }

    /**
     * Unlike the one-argument overload, a non-bitmap drawable is drawn onto a new bitmap, with
     * defWidth and defHeight used when the drawable reports no intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int defWidth, int defHeight) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        boolean isBitmap = drawable instanceof BitmapDrawable;
        if (isBitmap) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else // 如果是drawable，就构建一个bitmap
        {
            try {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();

                // Drawable's default getIntrinsicWidth returns -1 when there is no intrinsic size;
                // with defWidth 100 that width becomes 100.
                if (w <= 0) {
                    w = defWidth;
                }
                if (h <= 0) {
                    h = defHeight;
                }

                // Anything not reported as fully opaque needs an alpha channel and gets ARGB_8888;
                // opaque drawables use RGB_565, which has no alpha and half the bytes per pixel.
                Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;
                bitmap = Bitmap.createBitmap(w, h, config);

                Canvas canvas = new Canvas(bitmap);
                // setBounds changes the caller's drawable as a side effect; without it the
                // drawable would draw into the bounds it already had, which may be empty.
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            } catch (Throwable e) {
                // Any failure, including an out-of-memory error from a large bitmap, is swallowed
                // and reported as null.
                e.printStackTrace();
                return null;
            }
        }

        return bitmap;
    }

    public static boolean saveImageToPNG(Drawable drawable, File outfile) {
        if (drawable == null || outfile == null) {
            return false;
        }

        // 100x100 is the size used for drawables that report no intrinsic size.
        Bitmap bitmap = drawableToBitmap(drawable, 100, 100);
        if (bitmap == null) {
            return false;
        }

        return saveImageToPNG(bitmap, outfile);
    }

    public static boolean saveImageToPNG(Bitmap bitmap, File outfile) {
        if (bitmap == null || outfile == null) {
            return false;
        }

        // Missing parent directories are created first; the result of mkdirs isn't checked, so a
        // failure there surfaces as an exception from FileOutputStream, which is logged and gives
        // false.
        if (outfile.getParentFile() != null
                && outfile.getParentFile().exists() == false) {
            outfile.getParentFile().mkdirs();
        }

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(outfile);
            // PNG is lossless, so the quality value 100 has no effect; the result is whatever
            // compress reports.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Throwable e) {
            Dbg.print("saveImage", e.toString());
        } finally {
            // Runs on success and failure alike, so the stream reaches IOUtils.close even when
            // opening it failed and it is still null.
            IOUtils.close(fileOutputStream);
        }
        return false;
    }

    public static boolean compare(Drawable d1, Drawable d2) {
        // Only two non-null BitmapDrawables with equal intrinsic width and height are compared, by
        // pixel content via Bitmap.sameAs; any other pair returns false, even the same non-bitmap
        // drawable passed twice.
        if (d1 != null && d2 != null && d1.getIntrinsicWidth() == d2.getIntrinsicWidth()
                && d1.getIntrinsicHeight() == d2.getIntrinsicHeight()) {
            Bitmap bmp1 = null;
            Bitmap bmp2 = null;

            //判断Drawable的尺寸和大小，仅判断最基本的类型
            if (d1 instanceof BitmapDrawable && d2 instanceof BitmapDrawable) {
                bmp1 = ((BitmapDrawable) d1).getBitmap();
                bmp2 = ((BitmapDrawable) d2).getBitmap();

                return bmp1.sameAs(bmp2);
            }
        }

        return false;
    }

    public static String getSizeDesc(Drawable d) {
        if (d == null) {
            return "0x0";
        } else {
            // Gives text such as 48x48; a drawable with no intrinsic size gives -1x-1.
            return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
        }
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        try {
            int width, height;
            height = bmpOriginal.getHeight();
            width = bmpOriginal.getWidth();
            // The output is always ARGB_8888 whatever the source config, and alpha is copied per
            // pixel, so transparent areas stay transparent.
            Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[width * height];
            bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int color = pixels[index];
                    int alpha = Color.alpha(color);
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);

                    // Plain average of the three channels, e.g. (30, 60, 90) gives 60 for all
                    // three.
                    int gray = (red + green + blue) / 3;
                    color = Color.argb(alpha, gray, gray, gray);
                    pixels[index] = color;
                }
            }
            bmpGrayscale.setPixels(pixels, 0, width, 0, 0, width, height);
            return bmpGrayscale;
        } catch (Throwable e) {
            // A null source or a failed allocation ends here and gives null.
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap getDarkBitmap(Bitmap sourceBitmap) {
        // 0.5 halves each channel, e.g. (200, 100, 40) becomes (100, 50, 20).
        return getDarkBitmap(sourceBitmap, 0.5f);
    }

    public static Bitmap getDarkBitmap(Bitmap sourceBitmap, float factor) {
        try {
            // The target is a mutable copy of the source bitmap.
            int targetWidth = sourceBitmap.getWidth();
            int targetHeight = sourceBitmap.getHeight();
            // Only the copy is written, so the source bitmap stays unchanged.
            Bitmap target = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            int color;
            int alpha;
            int red;
            int green;
            int blue;
            // Darken the pixels in the bitmap.
            for (int x = 0; x < targetWidth; x++) {
                for (int y = 0; y < targetHeight; y++) {
                    color = target.getPixel(x, y);
                    alpha = Color.alpha(color);
                    // The cast truncates, so with factor 0.5 a channel of 255 becomes 127; alpha
                    // is kept as is.
                    red = (int) (Color.red(color) * factor);
                    green = (int) (Color.green(color) * factor);
                    blue = (int) (Color.blue(color) * factor);
                    // Only negative results, which come from a negative factor, are raised to 0.
                    if (red <= 0) {
                        red = 0;
                    }
                    if (green <= 0) {
                        green = 0;
                    }
                    if (blue <= 0) {
                        blue = 0;
                    }
                    target.setPixel(x, y, Color.argb(alpha, red, green, blue));
                }
            }
            return target;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
