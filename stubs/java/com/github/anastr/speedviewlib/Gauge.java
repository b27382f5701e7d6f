/*
 * Stand-in for the speedviewlib gauge (the library is not served): see README.
 * Holds a value between min and max (either may be negative) and where its text is drawn.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class Gauge extends View {
    public enum Position { TOP_CENTER, CENTER, BOTTOM_CENTER }

    float minSpeed = 0, maxSpeed = 100, speed = 0;
    Position textPosition = Position.BOTTOM_CENTER;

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

    public void setSpeedTextPosition(Position position) {
        textPosition = position;
        invalidate();
    }
}
