// Stand-in for Minecraft's SoundType: a block's set of step/break sounds, named only (no audio).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");

    private final String name;

    private SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
