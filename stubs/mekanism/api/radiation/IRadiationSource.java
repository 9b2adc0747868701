// Stand-in for Mekanism's radiation source: a position and its magnitude.
package mekanism.api.radiation;

import net.minecraft.core.BlockPos;

public final class IRadiationSource {
    private final BlockPos position;
    private double magnitude;

    IRadiationSource(BlockPos position) { this.position = position; }

    public BlockPos getPosition() { return position; }

    public double getMagnitude() { return magnitude; }

    void add(double m) { magnitude += m; }
}
