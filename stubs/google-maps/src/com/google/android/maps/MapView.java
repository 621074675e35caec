/*
 * Stand-in for the Google Maps v1 add-on view of the same name, which no package registry serves.
 * It draws no tiles: it keeps the centre, zoom and satellite flag, projects points with the Web
 * Mercator scheme (256-pixel world at zoom 0), draws its overlays and hands a tap to them, topmost first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private boolean mSatellite = false;
	private boolean mZoomControls = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		postInvalidate();
	}

	public int getZoomLevel() {
		return mZoom;
	}

	int setZoom(int zoom) {
		mZoom = Math.max(1, Math.min(21, zoom));
		postInvalidate();
		return mZoom;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		mZoomControls = on;
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	public Projection getProjection() {
		final double size = 256.0 * (1 << mZoom);
		final double cx = worldX(mCenter, size) - getWidth() / 2.0;
		final double cy = worldY(mCenter, size) - getHeight() / 2.0;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.set((int) Math.round(worldX(in, size) - cx), (int) Math.round(worldY(in, size) - cy));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lng = (x + cx) / size * 360 - 180;
				double n = Math.PI - 2 * Math.PI * (y + cy) / size;
				double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(40, 60, 40) : Color.rgb(235, 230, 220));
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
