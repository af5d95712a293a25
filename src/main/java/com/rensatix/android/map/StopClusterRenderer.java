/*
 * Renders stop cluster items on the map. A single stop uses its own icon and title, while groups
 * of two or more get a colored circular count badge. Badges are drawn by one IconGenerator whose
 * background is an outlined oval. The inner oval's paint is recolored for each bucket before its
 * icon is made, and each result is cached by bucket so it is built once. An externally set
 * selected item gets its info window opened when it is rendered alone or inside a rendered
 * cluster.
 */
package com.rensatix.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.rensatix.android.visalia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

/**
 * A clustering renderer for stops.
 */
public class StopClusterRenderer extends DefaultClusterRenderer<StopItem> {

	private final IconGenerator iconGenerator;
	/**
	 * Keyed by the bucket from getBucket, not the exact cluster size.
	 */
	private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();
	private final float density;
	/**
	 * This is the same drawable the generator's background draws, so recoloring its paint changes
	 * the next icon made.
	 */
	private ShapeDrawable innerDrawable;

	private StopItem selectedItem = null;

	public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopItem> clusterManager) {
		super(context, map, clusterManager);

		density = context.getResources().getDisplayMetrics().density;
		iconGenerator = new IconGenerator(context);
		iconGenerator.setContentView(makeSquareTextView(context));
		iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
		iconGenerator.setBackground(makeClusterBackground(context));
	}

	private LayerDrawable makeClusterBackground(Context context) {
		innerDrawable = new ShapeDrawable(new OvalShape());
		ShapeDrawable outerDrawable = new ShapeDrawable(new OvalShape());
		outerDrawable.getPaint().setColor(context.getResources().getColor(R.color.stop_marker_outline));
		LayerDrawable drawable = new LayerDrawable(new Drawable[] {outerDrawable, innerDrawable});
		// The outline is 3 dp in pixels, e.g. 9 px at density 3. The inner oval is inset by this
		// on every side so the outer oval shows as a ring.
		int strokeWidth = (int)(3 * density);
		drawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		return drawable;
	}

	private SquareTextView makeSquareTextView(Context context) {
		SquareTextView squareTextView = new SquareTextView(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		squareTextView.setLayoutParams(layoutParams);
		squareTextView.setId(R.id.amu_text);
		// 12 dp of padding on each side, e.g. 24 px at density 2.
		int padding = (int) (12 * density);
		squareTextView.setPadding(padding, padding, padding, padding);
		return squareTextView;
	}

	@Override
	protected void onBeforeClusterItemRendered(StopItem item, MarkerOptions markerOptions) {
		super.onBeforeClusterItemRendered(item, markerOptions);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getIcon())).title(item.getTitle());
	}

	@Override
	protected int getColor(int clusterSize) {
		float hueRange = 220;
		float sizeRange = 300;
		float size = Math.min(clusterSize, sizeRange);
		// Hue falls quadratically from 220 at size 0 to 0 at size 300 or more; size 150 gives
		// 150*150/90000*220 = 55.
		float hue = (sizeRange-size) * (sizeRange-size) / (sizeRange * sizeRange) * hueRange;
		return Color.HSVToColor(new float[]{hue, 1f, .6f});
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<StopItem> cluster, MarkerOptions markerOptions) {
		int bucket = getBucket(cluster);
		BitmapDescriptor descriptor = iconCache.get(bucket);
		if(descriptor == null) {
			// The shared inner paint is recolored only on a cache miss, and it must be set before
			// makeIcon draws.
			innerDrawable.getPaint().setColor(getColor(bucket));
			descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
			iconCache.put(bucket, descriptor);
		}
		markerOptions.icon(descriptor);
	}

	@Override
	protected void onClusterRendered(Cluster<StopItem> cluster, Marker marker) {
		// contains compares by StopItem.equals, which compares stops.
		if(cluster.getItems().contains(selectedItem)) {
			marker.showInfoWindow();
		}
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<StopItem> cluster) {
		// Render as a cluster only when it holds more than one stop.
		return cluster.getSize() > 1;
	}

	@Override
	protected void onClusterItemRendered(StopItem clusterItem, Marker marker) {
		super.onClusterItemRendered(clusterItem, marker);
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(clusterItem.getIcon()));
		if(clusterItem.equals(selectedItem)) {
			marker.showInfoWindow();
		}
	}

	public void setSelectedItem(StopItem stopItem) {
		selectedItem = stopItem;
	}
}
