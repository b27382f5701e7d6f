/*
 * Stand-in for the speedviewlib gauge (the library is not served): see README.
 * A half-circle dial from min to max, coloured low, medium, high, with a needle, the value and
 * its unit.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class SpeedView extends Gauge {
    private int lowColor = Color.GREEN, mediumColor = Color.YELLOW, highColor = Color.RED;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLowSpeedColor(int color) {
        lowColor = color;
        invalidate();
    }

    public void setMediumSpeedColor(int color) {
        mediumColor = color;
        invalidate();
    }

    public void setHighSpeedColor(int color) {
        highColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth() / 2f, getHeight()) - 20;
        float cx = getWidth() / 2f, cy = getHeight() - 10;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(lowColor);
        canvas.drawArc(oval, 180, 60, false, paint);
        paint.setColor(mediumColor);
        canvas.drawArc(oval, 240, 60, false, paint);
        paint.setColor(highColor);
        canvas.drawArc(oval, 300, 60, false, paint);
        double angle = Math.PI * (1 - (speed - minSpeed) / (maxSpeed - minSpeed));
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(6);
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(angle)), cy - (float) (r * Math.sin(angle)), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        float ty = textPosition == Position.TOP_CENTER ? speedTextSize : textPosition == Position.CENTER ? cy - r / 2 : cy - unitTextSize - 10;
        paint.setTextSize(speedTextSize);
        canvas.drawText(String.format("%.1f", speed), cx, ty, paint);
        paint.setTextSize(unitTextSize);
        canvas.drawText(unit, cx, ty + unitTextSize + 4, paint);
    }
}
