// Stand-in for Minecraft's ValueInput: reads named values (and codec-encoded values) back from a CompoundTag, with defaults for missing ones.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;

public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) { this.tag = tag; }

    public Set<String> keySet() { return tag.keySet(); }
    public int getIntOr(String k, int d) { return tag.getIntOr(k, d); }
    public float getFloatOr(String k, float d) { return tag.getFloatOr(k, d); }
    public double getDoubleOr(String k, double d) { return tag.getDoubleOr(k, d); }
    public boolean getBooleanOr(String k, boolean d) { return tag.getBooleanOr(k, d); }
    public String getStringOr(String k, String d) { return tag.getStringOr(k, d); }
    /** Decodes a value stored with ValueOutput.store; empty when missing or not decodable. */
    public <T> Optional<T> read(String k, Codec<T> codec) {
        if (!(tag.get(k) instanceof JsonElement json)) return Optional.empty();
        try { return Optional.ofNullable(codec.decodeJson(json)); } catch (RuntimeException e) { return Optional.empty(); }
    }
}
