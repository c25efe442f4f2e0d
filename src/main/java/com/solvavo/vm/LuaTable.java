/*
 * Minimal script table used to pass values between Java and script code: positional values go in
 * the public list, keyed values in a private Hashtable.
 */
package com.solvavo.vm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script table: the array part in list, the keyed part behind getTable and setTable.
 */
public class LuaTable {
    public Vector<Object> list = new Vector<>();
    /**
     * Hashtable holds no null keys or values, which is why setTable turns a null value into a
     * removal and a missing key reads as null.
     */
    private final Hashtable<Object, Object> map = new Hashtable<>();

    /** The value under key, or null when there is none. */
    public Object getTable(Object key) {
        return map.get(key);
    }

    /** A null value removes the key. */
    public void setTable(Object key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "LuaTable" + map + list;
    }
}
