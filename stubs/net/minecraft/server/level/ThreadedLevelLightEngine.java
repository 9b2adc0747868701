// Stand-in for Minecraft's ThreadedLevelLightEngine: light is not simulated, so section and source updates have nothing to recompute.
package net.minecraft.server.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class ThreadedLevelLightEngine {
    public void updateSectionStatus(SectionPos pos, boolean isEmpty) {}
    public void propagateLightSources(ChunkPos pos) {}
}
