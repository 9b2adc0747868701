// Stand-in for Minecraft's DeltaTracker: the partial tick between two game ticks, held in a field.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's tracker; a frame drawn right after a tick has partial tick 1 unless the host sets another. */
    final class Timer implements DeltaTracker {
        private float partialTick = 1f;

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
