// Stand-in for Minecraft's RangedAttribute: an Attribute whose computed value is clamped to [min, max].
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min, max;

    public RangedAttribute(double defaultValue, double min, double max) {
        // No range checks, unlike the game, which throws when min exceeds max or the default lies
        // outside them.
        super(defaultValue);
        this.min = min;
        this.max = max;
    }

    @Override public double sanitizeValue(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
}
