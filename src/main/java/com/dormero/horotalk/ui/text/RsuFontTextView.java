/*
 * RsuFontTextView is a TextView that replaces the requested typeface with one of three font files
 * bundled in the app assets, chosen by text style.
 */
package com.dormero.horotalk.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RsuFontTextView extends TextView {

    public RsuFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RsuFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RsuFontTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (isInEditMode()) {
            super.setTypeface(tf, style);
        }else {
            if (style == Typeface.BOLD) {
                super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/RSU_BOLD.ttf"));
            } else if (style == Typeface.ITALIC) {
                super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/RSU_light.ttf"));
            } else {
                super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/RSU_Regular.ttf"));
            }
        }
    }
}
