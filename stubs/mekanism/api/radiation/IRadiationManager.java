// Stand-in for Mekanism's radiation manager (an interface there, INSTANCE its one implementation): radiation sources per level in a map; radiation at a position is the sum of the sources' magnitudes falling off with the square of the distance; no decay.
package mekanism.api.radiation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class IRadiationManager {
    public static final IRadiationManager INSTANCE = new IRadiationManager();
    private final Map<ResourceKey<Level>, Map<BlockPos, IRadiationSource>> sources = new ConcurrentHashMap<>();

    private IRadiationManager() {}

    /**
     * Always true in this stub, while Mekanism's manager follows its radiation config setting.
     */
    public boolean isRadiationEnabled() { return true; }

    /** Adds the magnitude to the source at the position (a new source when there is none). */
    public void radiate(Level level, BlockPos pos, double magnitude) {
        sources.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>()).computeIfAbsent(pos.immutable(), IRadiationSource::new).add(magnitude);
    }

    public void removeRadiationSource(Level level, BlockPos pos) {
        Map<BlockPos, IRadiationSource> inLevel = sources.get(level.dimension());
        if (inLevel != null) inLevel.remove(pos);
    }

    /** The sources in the chunk. */
    public List<IRadiationSource> getRadiationSources(Level level, int chunkX, int chunkZ) {
        List<IRadiationSource> out = new ArrayList<>();
        for (IRadiationSource s : sources.getOrDefault(level.dimension(), Map.of()).values())
            if (s.getPosition().getX() >> 4 == chunkX && s.getPosition().getZ() >> 4 == chunkZ) out.add(s);
        return out;
    }

    public double getRadiationLevel(Level level, BlockPos pos) {
        double sum = 0;
        for (IRadiationSource s : sources.getOrDefault(level.dimension(), Map.of()).values())
            sum += s.getMagnitude() / Math.max(1, s.getPosition().distSqr(pos));
        return sum;
    }
}
