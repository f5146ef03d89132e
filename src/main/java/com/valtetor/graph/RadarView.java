/*
 * Draws a radar chart from a list of RadarHolder values. Each onDraw works out the centre and
 * radius from the padded size, then draws rings, then axes and labels, then the value polygon,
 * placing every axis with angle(). The setters only store a value and call invalidate, so they can
 * be called in any order and the next draw uses them all. The label text size is shrunk for a
 * single draw and restored at the end, so the configured size never drifts.
 */
package com.valtetor.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

/**
 * A radar chart: one axis per RadarHolder, spread evenly around the centre from the top, each
 * value drawn on a 0..maxValue scale, with a ring every circleRadiusStep and the labels outside
 * the graph. The graph takes graphLabelRatio of the radius; the labels take the rest.
 */
public class RadarView extends View {
    /**
     * Null or empty means onDraw draws nothing. The list is stored as given, so changes to it
     * appear when the view next redraws.
     */
    private List<RadarHolder> data;
    private int maxValue = 100;
    private int circleRadiusStep = 20;
    private float graphLabelRatio = 0.6f;

    /**
     * The paints and the path are fields so that onDraw allocates nothing; the path is reset
     * before each use.
     */
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(dp(1));
        areaPaint.setStyle(Paint.Style.FILL);
        // This is the same orange as linePaint with alpha 0x80, so the fill is about half
        // transparent over the rings.
        areaPaint.setColor(0x80FF9800);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xFFFF9800);
        linePaint.setStrokeWidth(dp(2));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                getResources().getDisplayMetrics()));
    }

    /**
     * The values to draw; the view redraws each time, also when given the same list again.
     */
    public void setData(List<RadarHolder> data) {
        this.data = data;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setCircleRadiusStep(int circleRadiusStep) {
        this.circleRadiusStep = circleRadiusStep;
        invalidate();
    }

    public void setGraphLabelRatio(float graphLabelRatio) {
        this.graphLabelRatio = graphLabelRatio;
        invalidate();
    }

    public void setLabelTextSize(int unit, float size) {
        labelPaint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // maxValue is a divisor for the rings and the values, so zero or a negative value would
        // divide by zero or flip the scale.
        if (data == null || data.isEmpty() || maxValue <= 0) return;

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // outer is the largest circle that fits the content. For example, 400x600 content gives
        // outer 200 and, at ratio 0.6, radius 120.
        float outer = Math.min(width, height) / 2f;
        float radius = outer * graphLabelRatio;
        int count = data.size();

        // Rings
        if (circleRadiusStep > 0) {
            // One ring is drawn per step up to maxValue. With max 100 and step 20, five rings are
            // drawn at 0.2 to 1.0 of the radius; with step 30, three rings are drawn and none lies
            // on the edge.
            for (int v = circleRadiusStep; v <= maxValue; v += circleRadiusStep) {
                canvas.drawCircle(cx, cy, radius * v / maxValue, gridPaint);
            }
        }

        // Axes and labels. A label beside the graph starts just outside it, away from the centre;
        // all labels shrink alike when one would reach past the view's side.
        float labelRadius = (radius + outer) / 2f;
        // labelRadius, midway between the graph edge and the outer circle, sets each label's
        // height. The configured size is saved so that the scaling below lasts for this draw only.
        float textSize = labelPaint.getTextSize();
        float scale = 1f;
        for (int i = 0; i < count; i++) {
            float dx = Math.abs((float) Math.cos(angle(i, count)));
            String label = data.get(i).label;
            // Only side labels are measured. Their room runs from the axis tip plus 4dp to the
            // view's side. For example, width 400, radius 120, dx 1 and 4dp = 8px leave 72px, so a
            // 144px label gives scale 0.5. Scale starts at 1, so labels only ever shrink.
            if (label != null && dx > 0.1f)
                scale = Math.min(scale, (width / 2f - dx * radius - dp(4)) / labelPaint.measureText(label));
        }
        labelPaint.setTextSize(textSize * scale);
        // ascent is negative and descent positive, so their mean is the offset from the baseline
        // to the text's middle. Subtracting it centres the label on its point; for example, ascent
        // -40 and descent 10 give -15, which puts the baseline 15px lower.
        float textMiddle = (labelPaint.descent() + labelPaint.ascent()) / 2f;
        for (int i = 0; i < count; i++) {
            double angle = angle(i, count);
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            canvas.drawLine(cx, cy, cx + dx * radius, cy + dy * radius, gridPaint);
            String label = data.get(i).label;
            if (label != null) {
                // Within about six degrees of vertical (|cos| at most 0.1), a label is centred
                // above or below the graph. Otherwise it is aligned to extend away from the
                // centre.
                boolean side = Math.abs(dx) > 0.1f;
                labelPaint.setTextAlign(!side ? Paint.Align.CENTER : dx > 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = side ? cx + dx * radius + Math.signum(dx) * dp(4) : cx;
                canvas.drawText(label, x, cy + dy * labelRadius - textMiddle, labelPaint);
            }
        }
        // Restores the size so that the next draw measures from the configured size, not the
        // shrunk one.
        labelPaint.setTextSize(textSize);

        // Values
        path.reset();
        for (int i = 0; i < count; i++) {
            double angle = angle(i, count);
            // Values are clamped to 0..maxValue so that the polygon never reaches past the outer
            // ring.
            float r = radius * Math.max(0, Math.min(data.get(i).value, maxValue)) / maxValue;
            float x = cx + (float) Math.cos(angle) * r;
            float y = cy + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        // The fill is drawn first and the stroke second, so the outline lies on top of the fill.
        canvas.drawPath(path, areaPaint);
        canvas.drawPath(path, linePaint);
    }

    // The first axis points up; the others follow clockwise.
    private static double angle(int index, int count) {
        // Screen y grows downward, so -π/2 points up and rising angles turn clockwise. With four
        // axes, the directions are up, right, down and left.
        return -Math.PI / 2 + 2 * Math.PI * index / count;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
