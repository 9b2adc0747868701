package by.TeldeNex.pud.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Хелперы для координат/чанков. */
public final class CoordinateApi {
    static final CoordinateApi INSTANCE = new CoordinateApi();
    private CoordinateApi() {}

    /** Ключ чанка в long, где {@code chunkX} — в старших 32 битах, {@code chunkZ} — в младших. */
    public long chunkKey(int x, int z) {
        // Arithmetic shift floors toward negative infinity, so block x = -1 gives chunk -1 and x =
        // 15 gives chunk 0.
        int cx = x >> 4; int cz = z >> 4;
        // Masking each half stops a negative cz from sign-extending over the cx bits; cx = -1, cz
        // = 2 packs to 0xFFFFFFFF00000002.
        return (((long) cx & 0xFFFFFFFFL) << 32) | ((long) cz & 0xFFFFFFFFL);
    }
    /** Пакует сам chunkX/Z в тот же 64-битный ключ. */
    public long chunkKeyOfChunk(int chunkX, int chunkZ) {
        // Same layout as chunkKey, so keys from either method compare equal for the same chunk.
        return (((long) chunkX & 0xFFFFFFFFL) << 32) | ((long) chunkZ & 0xFFFFFFFFL);
    }
    /** Вынуть chunkX из ключа (верхние 32 бита). */
    public int chunkX(long key) { return (int) (key >> 32); }
    /** Вынуть chunkZ из ключа (нижние 32 бита). */
    public int chunkZ(long key) { return (int) key; }

    /** Проверка границ высоты: Y должен лежать в [-2048, 2048]. */
    public boolean isValidHeight(int y) {
        // Both ends are inclusive.
        return y >= -2048 && y <= 2048;
    }

    /** Нормализовать {@code Vec3} в центр блока (x/z → floor {@code +0.5}, y без изменений). */
    public Vec3 snapToBlockCenter(Vec3 vec) {
        // A null vector maps to the origin, not to the centre of block 0,0.
        if (vec == null) return Vec3.ZERO;
        // Floor keeps negative coordinates in their block: x = -0.3 becomes -0.5, not 0.5.
        return new Vec3(Math.floor(vec.x) + 0.5, vec.y, Math.floor(vec.z) + 0.5);
    }

    /**
     * Блок под ногами сущности ({@code BlockPos.ZERO}, если сущность {@code null}).
     */
    public BlockPos groundPos(Entity entity) {
        if (entity == null) return BlockPos.ZERO;
        // below() takes the block under the feet, so a player standing at y = 64 yields y = 63.
        return entity.blockPosition().below();
    }

    /** Расстояние по горизонтали (x/z) между двумя точками. */
    public double horizontalDistance(Vec3 a, Vec3 b) {
        // Null on either side counts as zero distance, which can read as "same spot" to a caller.
        if (a == null || b == null) return 0.0;
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
