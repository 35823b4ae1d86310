/*
 * Turns emoticon codes in a string into inline images. The static table maps each code to a
 * drawable id, with several codes sharing one image, and replaceSmileys lays an ImageSpan over
 * every match while the original characters stay in the text. A bitmap is decoded for each match
 * at a reduced sample size.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mellenia.dating.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class SmileyParser {

    /**
     * Raw map from code string to Integer drawable id; HashMap iteration order is unspecified, so
     * codes are searched in no fixed order.
     */
    private static final Map smileys;
    private static final BitmapFactory.Options decodeOptions;

    static {
        smileys = new HashMap();

        smileys.put(":)",           R.drawable.ng_smile_1);
        smileys.put(":-)",          R.drawable.ng_smile_1);
        smileys.put("=)",           R.drawable.ng_smile_1);
        smileys.put("=-)",          R.drawable.ng_smile_1);

        smileys.put(":D",           R.drawable.ng_smile_3);
        smileys.put(":-D",          R.drawable.ng_smile_3);

        smileys.put(":(",           R.drawable.ng_smile_2);
        smileys.put(":-(",          R.drawable.ng_smile_2);

        smileys.put(";)",           R.drawable.ng_smile_5);
        smileys.put(";-)",          R.drawable.ng_smile_5);

        smileys.put(":'(",          R.drawable.ng_smile_6);

        smileys.put(":*",           R.drawable.ng_smile_7);
        smileys.put(":-*",          R.drawable.ng_smile_7);

        smileys.put(":P",           R.drawable.ng_smile_10);
        smileys.put(":p",           R.drawable.ng_smile_10);
        smileys.put(":-P",          R.drawable.ng_smile_10);
        smileys.put(":-p",          R.drawable.ng_smile_10);

        smileys.put(":O",           R.drawable.ng_smile_4);
        smileys.put(":-o",          R.drawable.ng_smile_4);
        smileys.put(":-O",          R.drawable.ng_smile_4);
        smileys.put(":-0",          R.drawable.ng_smile_4);

        smileys.put("]:->",         R.drawable.ng_smile_13);
        smileys.put(":$",           R.drawable.ng_smile_9);
        smileys.put("<3",	        R.drawable.ng_smile_14);

        smileys.put(":]",           R.drawable.ng_smile_8);
        smileys.put(":-]",          R.drawable.ng_smile_8);
        smileys.put("(inlove)",     R.drawable.ng_smile_8);

        smileys.put(":&",           R.drawable.ng_smile_11);
        smileys.put("(puke)",       R.drawable.ng_smile_11);

        smileys.put(":x",		    R.drawable.ng_smile_12);
        smileys.put("(facepalm)",   R.drawable.ng_smile_15);

        decodeOptions = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
        decodeOptions.inSampleSize = 2;
    }

    public static Spannable replaceSmileys(String text, Context ctx) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        // Each code is searched in the original String, not the builder, so spans added earlier
        // never shift the indices.
        for (Map.Entry entry : (Set<Map.Entry>) smileys.entrySet()) {
            String smile = (String) entry.getKey();
            int index = text.indexOf(smile);
            if (index > -1) {
                Integer smileId = (Integer) entry.getValue();
                do {
                    int end = index + smile.length();
                    Bitmap smileBmp = BitmapFactory.decodeResource(ctx.getResources(), smileId, decodeOptions);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
                    result.setSpan(new ImageSpan(ctx, smileBmp), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next search starts after this match, so one code's matches never
                    // overlap; e.g. "hi :) :)" gets spans at 3–5 and 6–8.
                    index = text.indexOf(smile, end);
                } while (index > -1);
            }
        }
        return result;
    }
}
