package com.rensatix.android.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Very simple implementation of a clustering algorithm that simply
 * gathers all stop items within a fixed radius of each other,
 * however this radius decreases as the zoom level increases so
 * the algorithm/manager returns the desired behavior of collapsing
 * stop markers when the map is zoomed out.
 */

public class ClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    /**
     * Any modifications should be synchronized on quadTree.
     */
    private final Collection<ItemPoint<T>> items = new ArrayList<ItemPoint<T>>();

    /**
     * Radius for search and cluster generation in terms of the distance
     * that pixels displayed on the current screen correspond to on Earth.
     */
    private static final int CLUSTER_DIP_SIZE = 40;

    /**
     * Projection of item positions onto the unit square used by the quadtree.
     */
    private static final SphericalMercatorProjection projection = new SphericalMercatorProjection(1);

    /**
     * The quadtree is used to as a spatial index to ensure quick
     * lookups for items
     */
    private final PointQuadTree<ItemPoint<T>> quadTree
            = new PointQuadTree<ItemPoint<T>>(0, 1, 0, 1);

    /**
     * The list and the quadtree change together under one lock, so they always hold the same
     * items.
     */
    @Override
    public void addItem(T item) {
        final ItemPoint<T> itemPoint = new ItemPoint<T>(item);
        synchronized (quadTree) {
            items.add(itemPoint);
            quadTree.add(itemPoint);
        }
    }

    /**
     * Each item takes the lock separately, so a concurrent getClusters can see only part of the
     * batch.
     */
    @Override
    public void addItems(Collection<T> items) {
        for (T item : items) {
            addItem(item);
        }
    }

    @Override
    public void clearItems() {
        synchronized (quadTree) {
            items.clear();
            quadTree.clear();
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // Zoom is truncated, so the cluster span changes only at whole zoom levels.
        final int discreteZoom = (int) zoom;

        // This span is in unit-square coordinates. The world is 256·2^zoom units wide at a zoom
        // level, so the span matches 40 of those units. At zoom 13 it is 40 / 8192 / 256 ≈ 1.9e-5.
        final double zoomSpecificSpan = CLUSTER_DIP_SIZE / Math.pow(2, discreteZoom) / 256;

        final Set<ItemPoint<T>> visitedCandidates = new HashSet<ItemPoint<T>>();
        final Set<Cluster<T>> results = new HashSet<Cluster<T>>();
        final Map<ItemPoint<T>, Double> distanceToCluster = new HashMap<ItemPoint<T>, Double>();
        final Map<ItemPoint<T>, StaticCluster<T>> itemToCluster = new HashMap<ItemPoint<T>, StaticCluster<T>>();

        synchronized (quadTree) {
            // Iteration follows insertion order, and that order decides which item becomes the
            // centre of each cluster.
            for (ItemPoint<T> candidate : items) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue;
                }

                Bounds searchBounds = boundsAround(candidate.getPoint(), zoomSpecificSpan);
                Collection<ItemPoint<T>> clusterItems;
                clusterItems = quadTree.search(searchBounds);
                // The search always returns the candidate itself. A size of 1 means no neighbour
                // is in range, and the ItemPoint serves as its own one-item cluster.
                if (clusterItems.size() == 1) {
                    // Only the current marker is in range. Just add the single item to the results.
                    results.add(candidate);
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0d);
                    continue;
                }
                // The cluster is placed at the candidate's position, not at the average of its
                // members.
                StaticCluster<T> cluster = new StaticCluster<T>(candidate.item.getPosition());
                results.add(cluster);

                // Each item ends up in the cluster whose centre is nearest. On a tie it moves to
                // the newer cluster, because only a strictly smaller existing distance keeps it
                // where it is.
                for (ItemPoint<T> clusterItem : clusterItems) {
                    Double existingDistance = distanceToCluster.get(clusterItem);
                    double distance = distanceSquared(clusterItem.getPoint(), candidate.getPoint());
                    if (existingDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existingDistance < distance) {
                            continue;
                        }
                        // Move item to the closer cluster.
                        itemToCluster.get(clusterItem).remove(clusterItem.item);
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.item);
                    itemToCluster.put(clusterItem, cluster);
                }
                // Every item in range is marked visited, including items that stayed in a closer
                // cluster, so none of them starts a cluster of its own.
                visitedCandidates.addAll(clusterItems);
            }
        }
        return results;
    }

    @Override
    public Collection<T> getItems() {
        final List<T> results = new ArrayList<T>();
        synchronized (quadTree) {
            for (ItemPoint<T> item : items) {
                results.add(item.item);
            }
        }
        return results;
    }

    @Override
    public void removeItem(T item) {
        // Removal finds the entry through ItemPoint equality, which compares only the wrapped
        // item.
        final ItemPoint<T> itemPoint = new ItemPoint<T>(item);
        synchronized (quadTree) {
            items.remove(itemPoint);
            quadTree.remove(itemPoint);
        }
    }

    /**
     * The distance is squared because it is only compared, so no square root is needed.
     */
    private double distanceSquared(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    private Bounds boundsAround(Point point, double size) {
        // The search area is an axis-aligned square with side `size` centred on the point, not a
        // circle.
        return new Bounds(point.x - size / 2, point.x + size / 2, point.y - size / 2, point.y + size / 2);
    }

    /**
     * One object serves both as the quadtree entry and as the single-item cluster returned for an
     * isolated item.
     */
    private static class ItemPoint<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
        private final T item;
        private final Point point;
        private final LatLng position;
        private Set<T> itemSet;

        private ItemPoint(T item) {
            this.item = item;
            position = item.getPosition();
            point = projection.toPoint(position);
            itemSet = Collections.singleton(this.item);
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Set<T> getItems() {
            return itemSet;
        }

        @Override
        public int getSize() {
            return 1;
        }

        /**
         * Equality and hashing delegate to the wrapped item, which makes lookups by a fresh
         * wrapper work.
         */
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof ItemPoint))
                return false;
            return ((ItemPoint<T>) o).item.equals(this.item);
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }
    }
}
