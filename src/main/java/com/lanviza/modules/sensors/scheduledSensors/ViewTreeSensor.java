/*
 * Snapshots the current view hierarchy on each collect() and queues a type-23 event with a running
 * sequence number whenever the snapshot's text form differs from the last one queued.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.view.View;

import com.lanviza.events.Event;
import com.lanviza.util.views.RootViewFinder;
import com.lanviza.util.layout.ViewNode;
import com.lanviza.util.layout.ViewTreeBuilder;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ViewTreeSensor extends ScheduledSensor {
    /**
     * Increments only when an event is queued, so the first snapshot sent carries 0.
     */
    private int sequence = 0;
    private ViewNode lastTree = null;

    public ViewTreeSensor(EventQueue queue) {
        super(queue);
    }

    /**
     * Compares the trees' toString() output. A null current tree yields false, so nothing is
     * queued, and a non-null current tree with no previous one yields true.
     */
    private boolean treesDiffer(ViewNode t1, ViewNode t2) {
        if (t1 == null && t2 == null) {
            return false;
        }
        if (t1 == null) {
            return false;
        }
        if (t2 == null) {
            return true;
        }

        String t1String = t1.toString();
        String t2String = t2.toString();

        return !t2String.equals(t1String);
    }

    @Override
    public void collect() {
        View[] rootViews = RootViewFinder.findRootViews();
        if (rootViews == null || rootViews.length == 0) return;

        List<View> layoutViews = ViewTreeBuilder.toList(rootViews);
        int maxDepth = ViewTreeBuilder.maxDepth(layoutViews);
        int maxWidth = ViewTreeBuilder.maxWidth(layoutViews);

        // Hierarchies with no measurable width or depth are skipped.
        if (maxWidth <= 0 || maxDepth <= 0) return;

        // A fresh filter and an empty visited set are used on every call.
        ViewNode currentTree = ViewTreeBuilder.build(layoutViews, new ViewFilter(), maxWidth, maxDepth, new HashSet<View>());

        if (treesDiffer(currentTree, lastTree)) {
            lastTree = currentTree;

            final Map<String, Object> map = new HashMap<>(2);
            map.put("seq", sequence++);
            map.put("viewNode", currentTree);

            final Event event = new Event(23, map);
            getQueue().add(event);
        }
    }
}
