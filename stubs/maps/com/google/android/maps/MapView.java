/*
 * Stand-in for the old Google Maps add-on class of the same name, written for this project: the
 * add-on cannot be had here. No tiles, no API key; only the members the app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view standing for the map: a flat background, its overlays' markers at their points
 * around the centre, child views pinned to points, and a tap passed to the overlays.
 */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(41878100, -87629800);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	Point toPixels(GeoPoint point) {
		double scale = pixelsPerDegree();
		return new Point(
				(int) Math.round(getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale),
				(int) Math.round(getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale));
	}

	private GeoPoint fromPixels(float x, float y) {
		double scale = pixelsPerDegree();
		return new GeoPoint(
				(int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2) / scale * 1E6),
				(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2) / scale * 1E6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(70, 90, 60) : Color.rgb(232, 228, 216));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint tapped = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(tapped, this)) return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				Point p = toPixels(((LayoutParams) child.getLayoutParams()).point);
				child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	/** Pins a child view to a point, its bottom centre on it. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
