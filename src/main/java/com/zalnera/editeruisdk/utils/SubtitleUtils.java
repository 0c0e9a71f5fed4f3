/*
 * Renders subtitle text into a bitmap, replacing empty text with the input prompt string. With a
 * nine-patch background, it decodes the background and searches for the largest text size at which
 * the wrapped text fits the padded area. It then centers the text vertically and draws it with a
 * centered StaticLayout. Without a background, it creates a bitmap just large enough for one line
 * of text plus an inner margin.
 */
package com.zalnera.editeruisdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editeruisdk.R;

public class SubtitleUtils {

    public static Bitmap makeSubtitleImage(Context context, @DrawableRes int backgroundResouceId, String content, int textColor) {
        TextPaint textPaints = new TextPaint();
        textPaints.setColor(textColor);
        if (TextUtils.isEmpty(content)) {
            content = context.getString(R.string.subtitle_click_to_input);
        }
        Bitmap bitmap;
        if (backgroundResouceId != 0) {
            // The resource must be a nine-patch, or this cast throws.
            NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(context, backgroundResouceId);
            Rect padding = new Rect();
            drawable.getPadding(padding);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A Canvas can only draw into a mutable bitmap.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            bitmap = BitmapFactory.decodeResource(context.getResources(), backgroundResouceId, options);
            // The nine-patch padding marks the content area; the text must fit inside width by
            // height.
            int width = bitmap.getWidth() - padding.left - padding.right;
            int height = bitmap.getHeight() - padding.top - padding.bottom;
            float maxHeight = 0;
            int maxTextSize = 1000;
            // The line count is estimated as total text width divided by the box width, rounded
            // up: 450 px of text in a 200 px box counts as 3 lines. The first size at which the
            // lines overflow the height is stepped back by one. If no size overflows, the size
            // stays at 999.
            for (int textSize = 1; textSize < maxTextSize; textSize++) {
                textPaints.setTextSize(textSize);
                Paint.FontMetrics fontMetrics = textPaints.getFontMetrics();
                float lineHeight = fontMetrics.descent - fontMetrics.ascent;
                float totalWidth = textPaints.measureText(content, 0, content.length());
                int lines = (int) Math.ceil(totalWidth / width);
                if (lines * lineHeight > height) {
                    textPaints.setTextSize(--textSize);
                    break;
                }
                maxHeight = lines * lineHeight;
            }
            // Moves the text down by half the unused height: with height 100 and text 60 tall, it
            // starts 20 px lower.
            padding.top = (int) (padding.top + (height - maxHeight) / 2.0);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, textPaints);

            // A spacing multiplier of 1 and an extra of 0 keep each line close to the
            // descent-minus-ascent height used in the estimate.
            StaticLayout staticLayout = new StaticLayout(content, textPaints, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            canvas.save();
            canvas.translate(padding.left, padding.top);
            staticLayout.draw(canvas);
            canvas.restore();
        } else {    //此时自己画，四周留白
            // scaledDensity makes the sizes follow the user's font scale.
            float density = context.getResources().getDisplayMetrics().scaledDensity;
            float paddingInner = 10 * density;
            float defaultTextSize = 40 * density;
            double maxWidth = context.getResources().getDisplayMetrics().widthPixels * 0.8;
            // On a 1080 px wide screen, maxWidth is 864. For 12 characters that gives 57.6 px,
            // which is used when it is smaller than 40 times the density.
            double maxSize = maxWidth / content.length() * 0.8;
            float textSize = (float) Math.min(defaultTextSize, maxSize);
            textPaints.setTextSize(textSize);
            float width = textPaints.measureText(content.toCharArray(), 0, content.length()) + paddingInner * 2;
            // With a text size of 57.6 and a margin of 30, the height is ceil(72) plus 60, which
            // is 132.
            double height = Math.ceil(textSize / 0.8) + paddingInner * 2;
            bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            // With those numbers, the baseline is 0.9 × (132 − 30) = 91.8 px from the top.
            canvas.drawText(content, paddingInner, (float) (0.9 * (height - paddingInner)), textPaints);
        }
        return bitmap;
    }

    public static SubtitleInfo makeNewSubtitleModel(Context context, long time) {
        return new SubtitleInfo();
    }
}
