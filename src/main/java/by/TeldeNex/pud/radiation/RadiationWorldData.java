package by.TeldeNex.pud.radiation;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Данные о радиации, хранимые на уровне чанков.
 * Ключ — long (упакованные координаты чанка: x << 32 | z), значение — интенсивность радиации
 */
public class RadiationWorldData extends SavedData {
    // Codec: the chunk radiation map. A chunk already rolled or cleaned up that has no radiation left
    // is saved in it as 0 and loaded as pruned, so neither is rolled again after a restart.
    public static final Codec<RadiationWorldData> CODEC = Codec.unboundedMap(
            Codec.STRING.xmap(Long::parseLong, String::valueOf),
            Codec.INT
    ).xmap(
            (map) -> {
                RadiationWorldData data = new RadiationWorldData();
                map.forEach((key, value) -> {
                    if (value > 0) data.chunkRadiationMap.put(key, value);
                    else data.prunedChunks.add(key);
                });
                return data;
            },
            (data) -> {
                Map<Long, Integer> map = new HashMap<>();
                data.generatedChunks.forEach(key -> map.put(key, 0));
                data.prunedChunks.forEach(key -> map.put(key, 0));
                map.putAll(data.chunkRadiationMap);
                return map;
            }
    );

    public static final SavedDataType<RadiationWorldData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("pu_dragon", "radiation_data"),
            RadiationWorldData::new,
            CODEC
    );

    // Внутреннее хранилище: ChunkKey -> Intensity
    private final Map<Long, Integer> chunkRadiationMap = new HashMap<>();
    
    // Трекер сгенерированных чанков
    private final Set<Long> generatedChunks = new HashSet<>();

    // Трекер уже зачищенных чанков
    private final Set<Long> prunedChunks = new HashSet<>();

    /** Получить экземпляр данных для указанного мира */
    public static RadiationWorldData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Установить уровень радиации для блока (сохраняется за чанком) */
    public void setChunkRadiation(BlockPos pos, int intensity) {
        long key = getChunkKey(pos);
        int clamped = clampIntensity(intensity);

        // Zero or negative intensity removes the entry, so the map never holds values at or below
        // 0.
        if (clamped <= 0) {
            if (chunkRadiationMap.remove(key) != null) {
                setDirty();
            }
            return;
        }

        Integer previous = chunkRadiationMap.put(key, clamped);
        // Marked dirty only when the value actually changes, avoiding needless saves.
        if (previous == null || previous != clamped) {
            setDirty();
        }
    }

    /** Получить уровень радиации для чанка */
    public int getChunkRadiation(BlockPos pos) {
        return chunkRadiationMap.getOrDefault(getChunkKey(pos), 0);
    }

    /** Удалить данные о радиации для чанка */
    public void removeChunkRadiation(BlockPos pos) {
        long key = getChunkKey(pos);
        if (chunkRadiationMap.remove(key) != null) {
            setDirty();
        }
    }

    /** Удалить радиацию по сырому ключу чанка */
    public void removeChunkRadiationByKey(long chunkKey) {
        if (chunkRadiationMap.remove(chunkKey) != null) {
            setDirty();
        }
    }

    /** Установить радиацию по сырому ключу чанка (с clamp/dirty). */
    public void setChunkRadiationByKey(long chunkKey, int intensity) {
        int clamped = clampIntensity(intensity);
        if (clamped <= 0) {
            if (chunkRadiationMap.remove(chunkKey) != null) {
                setDirty();
            }
            return;
        }
        Integer previous = chunkRadiationMap.put(chunkKey, clamped);
        if (previous == null || previous != clamped) {
            setDirty();
        }
    }

    /** Проверить, есть ли радиация в чанке */
    public boolean hasChunkRadiation(BlockPos pos) {
        return getChunkRadiation(pos) > 0;
    }

    /** Сырой lookup по long-ключу чанка (без создания BlockPos) */
    public int getChunkRadiationByKey(long chunkKey) {
        return chunkRadiationMap.getOrDefault(chunkKey, 0);
    }

    /** Lookup наличия radiation в чанке по сырому ключу */
    public boolean hasChunkRadiationByKey(long chunkKey) {
        // Stored values are always 1 to 100, so presence alone implies a positive value.
        return chunkRadiationMap.containsKey(chunkKey) && chunkRadiationMap.get(chunkKey) > 0;
    }

    /** Получить все данные (неизменяемая копия) */
    public Map<Long, Integer> getAllChunkData() {
        // A copy, so later changes to the data are not seen by the caller.
        return Collections.unmodifiableMap(new HashMap<>(chunkRadiationMap));
    }

    private static int clampIntensity(int intensity) {
        return Math.max(0, Math.min(100, intensity));
    }
    
    /** Вспомогательный метод: BlockPos -> Long key (chunks) */
    private static long getChunkKey(BlockPos pos) {
        // Arithmetic shift floors toward negative infinity: x = -1 gives chunk -1, not 0.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        // Masking keeps a negative chunkZ from sign-extending over the X half; e.g. chunk (1, -1)
        // packs to 0x00000001FFFFFFFF.
        long key = (chunkX & 0xFFFFFFFFL) << 32;
        key |= (chunkZ & 0xFFFFFFFFL);
        return key;
    }

    // ====================== Генерация: учет сгенерированных чанков ===================

    /**
     * Проверить, отмечен ли чанк как сгенерированный.
     */
    public boolean isChunkGenerated(long chunkKey) {
        return generatedChunks.contains(chunkKey);
    }

    /**
     * Отметить чанк как сгенерированный.
     */
    public void markChunkGenerated(long chunkKey) {
        if (generatedChunks.add(chunkKey)) {
            setDirty();
        }
    }

    // ====================== Учёт зачищенных чанков ===================

    /**
     * Проверить, был ли этот чанк уже отмечен как зачищенный.
     */
    public boolean isChunkPruned(long chunkKey) {
        return prunedChunks.contains(chunkKey);
    }

    /** Отметить чанк как зачищенный. */
    public void markChunkPruned(long chunkKey) {
        if (prunedChunks.add(chunkKey)) {
            setDirty();
        }
    }
}
