/*
 * Helpers for decoding images at reduced size. calculateImageSize picks a target width and height
 * for an ImageView through a chain of fallbacks, and computeInSampleSize turns a source and target
 * size into an integer downscale factor.
 */
package com.lantemex.decode;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

public final class ImageSizeUtils {
    public static ImageSize calculateImageSize(ImageView imageView, int p_width,
            int p_height) {
        int viewWidth = 0;
        int viewHeight = 0;

        DisplayMetrics displayMetrics = imageView.getContext().getResources()
                .getDisplayMetrics();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();

        // Each later check runs only while the value is not positive, so the order is measured,
        // layout, max, p_width, screen; negative MATCH_PARENT and WRAP_CONTENT fall through. An
        // unmeasured view with layout width 200 gets 200. Height follows the same order.
        if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            viewWidth = imageView.getWidth();
        }
        if (viewWidth <= 0)
            viewWidth = lp.width;
        if (viewWidth <= 0)
            viewWidth = readMaxDimension(imageView, "mMaxWidth");
        if (viewWidth <= 0)
            viewWidth = p_width;
        if (viewWidth <= 0)
            viewWidth = displayMetrics.widthPixels;

        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            viewHeight = imageView.getHeight();
        }

        if (viewHeight <= 0)
            viewHeight = lp.height;
        if (viewHeight <= 0)
            viewHeight = readMaxDimension(imageView, "mMaxHeight");
        if (viewHeight <= 0)
            viewHeight = p_height;
        if (viewHeight <= 0)
            viewHeight = displayMetrics.heightPixels;

        return new ImageSize(viewWidth, viewHeight);
    }

    // Reads a private int field of ImageView via reflection; 0 if unset or unavailable.
    private static int readMaxDimension(Object object, String fieldName) {
        int result = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Only values strictly between 0 and Integer.MAX_VALUE count, so MAX_VALUE means no
            // limit; a missing field or access error is logged and gives 0, letting the caller
            // fall back.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                result = fieldValue;
            }
        } catch (Exception e) {
            L.e(e);
        }
        return result;
    }

    public static int computeInSampleSize(ImageSize srcSize, ImageSize targetSize,
            ViewScaleType viewScaleType, boolean powerOf2Scale) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;
        // Both target dimensions are divisors here, so they must be non-zero.
        int whScale = srcWidth / targetWidth;
        int heightScale = srcHeight / targetHeight;
        switch (viewScaleType) {
        case FIT_INSIDE:
            if (powerOf2Scale) {
                scale = 1;
                // Halves while either side would still reach the target: 1000x500 into 200x200
                // gives 4, against max(5, 2) = 5 without power-of-two.
                while (srcWidth / 2 >= targetWidth
                        || srcHeight / 2 >= targetHeight) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    scale *= 2;
                }
            } else {
                scale = Math.max(whScale, heightScale);
            }
            break;
        case CROP:
            if (powerOf2Scale) {
                scale = 1;
                // Both halved sides must reach the target, so 1000x500 into 200x200 gives 2,
                // matching min(5, 2).
                while (srcWidth / 2 >= targetWidth
                        && srcHeight / 2 >= targetHeight) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    scale *= 2;
                }
            } else {
                scale = Math.min(whScale, heightScale);
            }
            break;
        default:
            break;
        }
        // Integer division gives 0 when the source is smaller, e.g. 100 into 200, so the scale is
        // clamped to 1.
        if (scale <= 0) {
            scale = 1;
        }
        return scale;
    }
}
