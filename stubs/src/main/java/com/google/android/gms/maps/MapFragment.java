// Stand-in for the Google Maps SDK's MapFragment: a plain fragment whose view draws the map's
// markers on a blank sheet around the camera centre (Web Mercator: the world is 256 dp wide at
// zoom 0 and doubles each zoom level). A tap (or performClick, which taps the centre) is turned
// into the point under it and handed to the map's OnMapClickListener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the Maps SDK, whose map loads tiles and lets the user pan, pinch-zoom and rotate, this
 * view paints only a flat background with a circle for each marker, and the camera moves only
 * through moveCamera calls.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.attach(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }

    /** The map is handed over on the main thread, after the caller returns. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private static final class MapSurface extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private float tapX = Float.NaN;
        private float tapY = Float.NaN;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFE5EFE0);
            paint.setColor(0xFFD93025);
            double world = worldSize();
            double centreX = mercatorX(map.target.longitude, world);
            double centreY = mercatorY(map.target.latitude, world);
            for (Marker marker : map.markers) {
                float x = (float) (mercatorX(marker.getPosition().longitude, world) - centreX) + getWidth() / 2f;
                float y = (float) (mercatorY(marker.getPosition().latitude, world) - centreY) + getHeight() / 2f;
                canvas.drawCircle(x, y, 8 * density, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A drag or pinch only moves the point that a later click reports, and the camera
            // stays where it is, while the SDK's map would pan or zoom.
            tapX = event.getX();
            tapY = event.getY();
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            float x = Float.isNaN(tapX) ? getWidth() / 2f : tapX;
            float y = Float.isNaN(tapY) ? getHeight() / 2f : tapY;
            tapX = Float.NaN;
            tapY = Float.NaN;
            if (map.clickListener != null) {
                map.clickListener.onMapClick(pointAt(x, y));
            }
            return true;
        }

        private LatLng pointAt(float x, float y) {
            double world = worldSize();
            double worldX = mercatorX(map.target.longitude, world) + x - getWidth() / 2f;
            double worldY = mercatorY(map.target.latitude, world) + y - getHeight() / 2f;
            worldY = Math.max(0, Math.min(world, worldY));
            double longitude = worldX / world * 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
            return new LatLng(latitude, longitude);
        }

        private double worldSize() {
            return 256 * Math.pow(2, map.zoom) * density;
        }

        private static double mercatorX(double longitude, double world) {
            return (longitude + 180) / 360 * world;
        }

        private static double mercatorY(double latitude, double world) {
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        }
    }
}
