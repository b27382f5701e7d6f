/*
 * Stand-in for the maps library (Google Play services is not on this host): see README.
 * A plain view that hands its GoogleMap to getMapAsync on the main thread and draws the map's
 * lines and markers (with their titles) around the camera target, one degree per 2^zoom pixels.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The lifecycle calls do nothing in this stub, while the maps library's MapView needs them
     * forwarded to create, show and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private float x(LatLng p) {
        return getWidth() / 2f + (float) (p.longitude - map.target.longitude) * (1 << (int) map.zoom);
    }

    private float y(LatLng p) {
        return getHeight() / 2f - (float) (p.latitude - map.target.latitude) * (1 << (int) map.zoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(170, 211, 223));
        for (PolylineOptions line : map.lines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < line.getPoints().size(); i++) {
                LatLng a = line.getPoints().get(i - 1), b = line.getPoints().get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), paint);
            }
        }
        paint.setTextSize(28);
        for (MarkerOptions marker : map.markers) {
            paint.setColor(Color.RED);
            canvas.drawCircle(x(marker.getPosition()), y(marker.getPosition()), 12, paint);
            paint.setColor(Color.BLACK);
            if (marker.getTitle() != null)
                canvas.drawText(marker.getTitle(), x(marker.getPosition()) + 16, y(marker.getPosition()), paint);
        }
    }
}
