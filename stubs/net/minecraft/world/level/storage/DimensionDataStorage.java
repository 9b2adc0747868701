// Stand-in for Minecraft's DimensionDataStorage: one instance of each saved-data type per level, made on first request and kept for the server's life.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Never reads from disk; Minecraft first tries the saved file.
        return (T) cache.computeIfAbsent(type, t -> type.constructor().get());
    }
}
