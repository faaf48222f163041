/*
 * Keeps a per-thread map from a parameter's position to its length, sorted by position because put
 * creates a TreeMap. An unset map counts as empty. clear drops the map, which pooled threads need
 * between uses.
 */
package com.syratec.foundation.db;

import java.util.Map;
import java.util.TreeMap;

/** Responsible for passing calculated setSQL positional value and its length to the setter */
public class ParamPositionHolder {

    private static final ThreadLocal<Map<Integer, Integer>> holder = new ThreadLocal<>();

    public static Map<Integer, Integer> get() {
        return holder.get();
    }

    public static void set(Map<Integer, Integer> context) {
        holder.set(context);
    }

    public static void put(Integer paramPosition, Integer paramLength) {
        if (holder.get() == null) {
            holder.set(new TreeMap<>());
        }
        holder.get().put(paramPosition, paramLength);
    }

    public static boolean isEmpty() {
        if (holder.get() == null) {
            return true;
        }
        return holder.get().isEmpty();
    }

    public static void clear() {
        holder.set(null);
    }
}
