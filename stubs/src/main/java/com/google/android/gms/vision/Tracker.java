// Stand-in for Google Play services vision's Tracker: follows one detected item across frames.
// Subclasses override the steps they need.
package com.google.android.gms.vision;

public class Tracker<T> {
    /** The item was seen for the first time. */
    public void onNewItem(int id, T item) {
    }

    /** The item was seen in the latest frame. */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item was not seen in the latest frame, but may come back. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone for good; the tracker gets no more calls. */
    public void onDone() {
    }
}
