// Stand-in of the Hytale server (stubs/, not the game): finds the things of a world near a point.
package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.joml.Vector3d;

public class SpatialResource<T, S> {
    private static final ThreadLocal<List<Object>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);

    private final Supplier<Map<T, Vector3d>> positions;

    /** positions: the things to search, each with where it stands now. */
    public SpatialResource(Supplier<Map<T, Vector3d>> positions) {
        this.positions = positions;
    }

    /** An emptied list of this thread, to collect into. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getThreadLocalReferenceList() {
        List<Object> list = REFERENCE_LIST.get();
        list.clear();
        return (List<T>) list;
    }

    public SpatialResource<T, S> getSpatialStructure() {
        return this;
    }

    /** Adds every thing within radius of center to the list. */
    public void collect(Vector3d center, double radius, List<T> into) {
        positions.get().forEach((thing, position) -> {
            if (position.distance(center) <= radius) {
                into.add(thing);
            }
        });
    }
}
