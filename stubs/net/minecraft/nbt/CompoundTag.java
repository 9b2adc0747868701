// Stand-in for Minecraft's CompoundTag: a string-keyed map of typed values (numbers, strings, booleans as bytes, nested values) with the game's getXOr readers.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String k, int v) { values.put(k, v); }
    public void putLong(String k, long v) { values.put(k, v); }
    public void putFloat(String k, float v) { values.put(k, v); }
    public void putDouble(String k, double v) { values.put(k, v); }
    public void putString(String k, String v) { values.put(k, v); }
    public void putBoolean(String k, boolean v) { values.put(k, (byte) (v ? 1 : 0)); }
    /** Any other value (a nested tag, an encoded codec value); kept as it is. */
    public void put(String k, Object v) { values.put(k, v); }

    // Numbers read across numeric types, as the game's numeric tags do; a missing or non-numeric entry gives the default.
    public int getIntOr(String k, int d) { return values.get(k) instanceof Number n ? n.intValue() : d; }
    public long getLongOr(String k, long d) { return values.get(k) instanceof Number n ? n.longValue() : d; }
    public float getFloatOr(String k, float d) { return values.get(k) instanceof Number n ? n.floatValue() : d; }
    public double getDoubleOr(String k, double d) { return values.get(k) instanceof Number n ? n.doubleValue() : d; }
    public boolean getBooleanOr(String k, boolean d) { return values.get(k) instanceof Number n ? n.byteValue() != 0 : d; }
    public String getStringOr(String k, String d) { return values.get(k) instanceof String s ? s : d; }
    public Object get(String k) { return values.get(k); }

    public void remove(String k) { values.remove(k); }
    public Set<String> keySet() { return values.keySet(); }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        // Only nested CompoundTags are copied; other stored objects are shared, while the game
        // copies every nested tag.
        values.forEach((k, v) -> c.values.put(k, v instanceof CompoundTag t ? t.copy() : v));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
