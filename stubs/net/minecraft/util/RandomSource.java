// Stand-in for Minecraft's RandomSource: a random source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Wraps java.util.Random, not the game's own generator, and offers no seeding.
     */
    static RandomSource create() { return new JavaRandom(new Random()); }

    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();

    final class JavaRandom implements RandomSource {
        private final Random r;
        JavaRandom(Random r) { this.r = r; }
        public int nextInt(int bound) { return r.nextInt(bound); }
        public long nextLong() { return r.nextLong(); }
        public float nextFloat() { return r.nextFloat(); }
        public double nextDouble() { return r.nextDouble(); }
    }
}
