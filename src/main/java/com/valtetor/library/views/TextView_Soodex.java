/*
 * A text view whose typeface is loaded from an asset font and cached by path in a static map
 * shared with Button_Soodex, so each font file is loaded only once while it keeps loading. The
 * name comes either from the sdx_typeface attribute, via readTypefaceName, or from the second
 * constructor. loadTypeface then fetches it from the cache or loads it. Optionally, the view
 * measures itself to its background's intrinsic size instead of to its content.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.valtetor.soodexlibrary.R;

import java.util.HashMap;

/**
 * The app's text view: its typeface is a font file in the assets, named by its asset path
 * (e.g. "fonts/text_common.ttf") through the sdx_typeface attribute (in XML or a style) or the
 * constructor.
 */
public class TextView_Soodex extends TextView {
    /**
     * The map is static, so every view and Button_Soodex share it; every access synchronizes on
     * the map itself.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private boolean fixSizeToBackground = false;

    public TextView_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, readTypefaceName(context, attrs));
    }

    public TextView_Soodex(Context context, String typeface) {
        super(context);
        applyTypeface(context, typeface);
    }

    /**
     * With true the view measures to its background's own size, so that callers can place it by
     * the background's size.
     */
    public void setFixSizeToBackground(boolean fixSizeToBackground) {
        this.fixSizeToBackground = fixSizeToBackground;
        requestLayout();
    }

    /**
     * The text size in pixels.
     */
    public void setOriginalTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable background = getBackground();
        // Drawables without an intrinsic size, such as a plain color, which reports -1, fall back
        // to normal measuring.
        if (fixSizeToBackground && background != null && background.getIntrinsicWidth() > 0
                && background.getIntrinsicHeight() > 0) {
            // This ignores the parent's measure specs, so the view may end up larger than the
            // space offered.
            setMeasuredDimension(background.getIntrinsicWidth(), background.getIntrinsicHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void applyTypeface(Context context, String name) {
        Typeface typeface = loadTypeface(context, name);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    static String readTypefaceName(Context context, AttributeSet attrs) {
        // Reads the attribute whether it is set in the XML or in the view's style.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.sdx_typeface});
        try {
            return a.getString(0);
        } finally {
            // TypedArrays are pooled and must be recycled, even when getString throws.
            a.recycle();
        }
    }

    /**
     * The typeface of the font file at the asset path, loaded once; null for no name or a font
     * that does not load.
     */
    static Typeface loadTypeface(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(name);
            // A failed load is not stored, so the next call for the same name tries again.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), name);
                    typefaces.put(name, typeface);
                } catch (Exception e) {
                    Log.e("TextView_Soodex", "Font " + name + " not loaded", e);
                }
            }
            return typeface;
        }
    }
}
