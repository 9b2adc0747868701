// Stand-in for Minecraft's ValueOutput: writes named values (and codec-encoded values) into the CompoundTag it was given.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) { this.tag = tag; }

    public void putInt(String k, int v) { tag.putInt(k, v); }
    public void putFloat(String k, float v) { tag.putFloat(k, v); }
    public void putDouble(String k, double v) { tag.putDouble(k, v); }
    public void putString(String k, String v) { tag.putString(k, v); }
    public void putBoolean(String k, boolean v) { tag.putBoolean(k, v); }
    /** Stores the value's codec form (a JSON element) under the key. */
    public <T> void store(String k, Codec<T> codec, T value) { tag.put(k, codec.encodeJson(value)); }
}
