package com.valtetor.sudoku.bitmaptools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RecyclingImageView extends AppCompatImageView
{
	/**
	 * @param isDisplayed if true the drawable is being displayed, false otherwise
	 */
	private static void recycleDrawable(Drawable drawable, boolean isDisplayed)
	{
		if (drawable instanceof RecyclingBitmapDrawable)
		{
			// Notify the drawable that the displayed state has changed.
			((RecyclingBitmapDrawable) drawable).setDisplayed(isDisplayed);
		}
		else if (drawable instanceof LayerDrawable)
		{
			// Iterate over children of a LayerDrawable.
			LayerDrawable ld = (LayerDrawable) drawable;
			for (int i = 0, z = ld.getNumberOfLayers(); i < z; i++)
			{
				// Recurses so nested layers are reached too; drawables of any other type are left
				// alone.
				recycleDrawable(ld.getDrawable(i), isDisplayed);
			}
		}
	}

	/**
	 * @see android.widget.ImageView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		// This has been detached from Window, so clear the drawable
		setImageDrawable(null);

		// Clearing first sends the current drawable a not-displayed notice before the view leaves
		// the window.
		super.onDetachedFromWindow();
	}

	/**
	 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void setImageDrawable(Drawable newDrawable)
	{
		// Read before super replaces it, so the outgoing drawable can still be told it is no
		// longer displayed.
		final Drawable oldDrawable = getDrawable();
		super.setImageDrawable(newDrawable);

		// Notify new drawable
		recycleDrawable(newDrawable, true);

		// Notify old drawable so it knows it's been removed from the view
		recycleDrawable(oldDrawable, false);
	}

	public RecyclingImageView(Context context)
	{
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
