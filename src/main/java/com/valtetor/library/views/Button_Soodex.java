/*
 * A button that takes its typeface from the sdx_typeface attribute, loaded through the cache it
 * shares with TextView_Soodex. With no attribute, or a font that fails to load, the default
 * typeface stays.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button: the typeface comes from the sdx_typeface attribute, as in TextView_Soodex.
 */
public class Button_Soodex extends Button {

    public Button_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = TextView_Soodex.loadTypeface(context,
                TextView_Soodex.readTypefaceName(context, attrs));
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
