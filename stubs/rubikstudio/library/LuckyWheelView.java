// Stand-in for the LuckyWheel library's LuckyWheelView (rubikstudio.library, published on JitPack
// only, not served): a small working wheel. It draws its items as slices under a pointer at the top,
// and spins a number of full rounds to a target index, telling its listener when the spin starts and
// where it stops. While touch is enabled, a tap spins it to the predetermined index.
package rubikstudio.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import rubikstudio.library.model.LuckyItem;

public class LuckyWheelView extends View {

    public interface LuckyRound_Listener {
        /** The wheel stopped with the item at index under the pointer. */
        void onItemSelected(int index);

        /** The wheel started spinning toward the item at index. */
        void onSpinStarted(int index);
    }

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wheelBounds = new RectF();
    private List<LuckyItem> items = new ArrayList<>();
    private LuckyRound_Listener listener;
    private int rounds = 3;
    private int predeterminedNumber = -1;
    private boolean touchEnabled = true;
    private boolean spinning;
    /** Clockwise turn of the wheel in degrees; 0 puts the middle of item 0 under the pointer. */
    private float rotationDegrees;

    public LuckyWheelView(Context context) {
        super(context);
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        // XML attributes are ignored here, unlike the library's view, which reads its own
        // styleable attributes.
        super(context, attrs);
    }

    public void setData(List<LuckyItem> items) {
        this.items = items;
        invalidate();
    }

    public void setRound(int rounds) {
        this.rounds = rounds;
    }

    public void setPredeterminedNumber(int index) {
        predeterminedNumber = index;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRound_Listener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /** Shows the item at index under the pointer without spinning. */
    public void setInitialIndex(int index) {
        rotationDegrees = angleFor(index);
        invalidate();
    }

    /** Spins the wheel the set number of rounds and stops with the item at index under the pointer. */
    public void startLuckyWheelWithTargetIndex(final int index) {
        if (spinning || items.isEmpty()) return;
        spinning = true;
        if (listener != null) listener.onSpinStarted(index);
        float start = rotationDegrees % 360f;
        float turn = (angleFor(index) - start + 360f) % 360f;
        ValueAnimator animator = ValueAnimator.ofFloat(start, start + rounds * 360f + turn);
        animator.setDuration(1000L * rounds + 1000L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotationDegrees = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rotationDegrees = angleFor(index);
                spinning = false;
                invalidate();
                if (listener != null) listener.onItemSelected(index);
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || spinning || predeterminedNumber < 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) startLuckyWheelWithTargetIndex(predeterminedNumber);
        return true;
    }

    /** The turn that brings the middle of the item at index under the pointer. */
    private float angleFor(int index) {
        if (items.isEmpty()) return 0f;
        float sweep = 360f / items.size();
        return (360f - index * sweep) % 360f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float radius = size / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        wheelBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = 360f / items.size();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(radius / 8f);
        for (int i = 0; i < items.size(); i++) {
            LuckyItem item = items.get(i);
            // Canvas angles run clockwise from 3 o'clock; the pointer is at 270 degrees.
            float middle = 270f + i * sweep + rotationDegrees;
            slicePaint.setColor(item.color);
            canvas.drawArc(wheelBounds, middle - sweep / 2f, sweep, true, slicePaint);
            canvas.save();
            canvas.rotate(middle + 90f, cx, cy);
            if (item.topText != null) canvas.drawText(item.topText, cx, cy - radius * 0.75f, textPaint);
            if (item.showIcon && item.icon != 0) {
                Drawable icon = getContext().getDrawable(item.icon);
                if (icon != null) {
                    int half = (int) (radius / 6f);
                    int iconY = (int) (cy - radius * 0.45f);
                    icon.setBounds((int) cx - half, iconY - half, (int) cx + half, iconY + half);
                    icon.draw(canvas);
                }
            }
            canvas.restore();
        }
        Path pointer = new Path();
        pointer.moveTo(cx - radius / 12f, cy - radius);
        pointer.lineTo(cx + radius / 12f, cy - radius);
        pointer.lineTo(cx, cy - radius * 0.85f);
        pointer.close();
        slicePaint.setColor(Color.WHITE);
        canvas.drawPath(pointer, slicePaint);
    }
}
