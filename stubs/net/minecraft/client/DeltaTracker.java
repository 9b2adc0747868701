// Stand-in for Minecraft's DeltaTracker: the partial tick between two game ticks (1 here: frames are drawn right after a tick).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's tracker: the host draws a frame only right after a tick, so the partial tick is 1. */
    final class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1f; }
    }
}
