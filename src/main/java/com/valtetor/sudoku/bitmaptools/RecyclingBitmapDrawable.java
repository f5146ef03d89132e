/*
 * A bitmap drawable that recycles its bitmap when its display count falls to zero after it has
 * been shown at least once. Callers report each show and each hide through setDisplayed.
 */
package com.valtetor.sudoku.bitmaptools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views displaying it (RecyclingImageView tells it) and recycles
 * its bitmap once it has been displayed and no view displays it any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    /**
     * Prevents a drawable that was never shown from being recycled, for example when a hide call
     * arrives before any show.
     */
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            displayCount++;
            hasBeenDisplayed = true;
        } else {
            displayCount--;
        }

        Bitmap bitmap = getBitmap();
        // Once recycled, the bitmap cannot be drawn again; a later show call only raises the
        // count.
        if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
