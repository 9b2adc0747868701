// Stand-in for Minecraft's BlockPos: immutable block coordinates (MutableBlockPos mutates), long packing as the game does.
package net.minecraft.core;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.Spliterator;
import java.util.Spliterators;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    // 26 bits for x and z, 12 for y, like the game's packing.
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos above() { return relative(Direction.UP, 1); }
    public BlockPos below() { return relative(Direction.DOWN, 1); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos relative(Direction d, int n) {
        return new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }
    public BlockPos immutable() { return this; }

    /** Every position in the box from a to b (inclusive); each element is a fresh immutable BlockPos. */
    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        // The game yields one MutableBlockPos moved along for every element, so a caller that
        // keeps an element must call immutable(); here each element is new, which hides a missing
        // call.
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long w = x1 - x0 + 1L, h = y1 - y0 + 1L, d = z1 - z0 + 1L, n = w * h * d;
        java.util.Iterator<BlockPos> it = new java.util.Iterator<>() {
            long i = 0;
            public boolean hasNext() { return i < n; }
            public BlockPos next() {
                long k = i++;
                int dx = (int) (k % w), dy = (int) ((k / w) % h), dz = (int) (k / (w * h));
                return new BlockPos(x0 + dx, y0 + dy, z0 + dz);
            }
        };
        return StreamSupport.stream(Spliterators.spliterator(it, n, Spliterator.ORDERED | Spliterator.NONNULL), false);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return set(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
