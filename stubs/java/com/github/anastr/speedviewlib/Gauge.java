/*
 * Stand-in for the speedviewlib gauge (the library is not served): see README.
 * Holds a value between min and max (either may be negative), its unit, and where and how large
 * its texts are drawn.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class Gauge extends View {
    public enum Position { TOP_CENTER, CENTER, BOTTOM_CENTER }

    float minSpeed = 0, maxSpeed = 100, speed = 0;
    Position textPosition = Position.BOTTOM_CENTER;
    String unit = "";
    float unitTextSize = 30, speedTextSize = 48;

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinSpeed(float min) {
        minSpeed = min;
        setSpeedAt(speed);
    }

    public void setMaxSpeed(float max) {
        maxSpeed = max;
        setSpeedAt(speed);
    }

    public void setSpeedAt(float value) {
        speed = Math.max(minSpeed, Math.min(maxSpeed, value));
        invalidate();
    }

    public void speedTo(float value) {
        setSpeedAt(value);
    }

    public void setWithTremble(boolean tremble) {
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public String getUnit() {
        return unit;
    }

    public float getUnitTextSize() {
        return unitTextSize;
    }

    public void setUnitTextSize(float size) {
        unitTextSize = size;
        invalidate();
    }

    public float getSpeedTextSize() {
        return speedTextSize;
    }

    public void setSpeedTextSize(float size) {
        speedTextSize = size;
        invalidate();
    }

    public void setSpeedTextPosition(Position position) {
        textPosition = position;
        invalidate();
    }
}
