// Stand-in for Google Play services vision's MultiProcessor: gives each detected item (by id) its
// own Tracker from the factory, updates it while the item is seen, reports it missing while it is
// not, and ends it once it has been missing for more than three frames in a row.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private final Factory<T> factory;
    private final Map<Integer, Tracked<T>> tracked = new LinkedHashMap<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked<T> entry = tracked.get(id);
            if (entry == null) {
                entry = new Tracked<>(factory.create(item));
                tracked.put(id, entry);
                entry.tracker.onNewItem(id, item);
            }
            entry.gap = 0;
            entry.tracker.onUpdate(detections, item);
        }
        Iterator<Map.Entry<Integer, Tracked<T>>> it = tracked.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tracked<T>> entry = it.next();
            if (items.indexOfKey(entry.getKey()) >= 0) {
                continue;
            }
            Tracked<T> missing = entry.getValue();
            if (++missing.gap > MAX_GAP_FRAMES) {
                missing.tracker.onDone();
                it.remove();
            } else {
                missing.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (Tracked<T> entry : tracked.values()) {
            entry.tracker.onDone();
        }
        tracked.clear();
    }

    private static final class Tracked<T> {
        final Tracker<T> tracker;
        int gap;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
