// Stand-in for Minecraft's ClipContext: a ray from one point to another and which blocks/fluids stop it (every colliding block counts as a full cube).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored; the game uses it for the collision context.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    /** Whether the ray stops in this block. */
    public boolean stopsAt(BlockState state) {
        return block.stops(state) || fluid.stops(state);
    }

    public enum Block {
        COLLIDER;
        boolean stops(BlockState s) { return s.blocksMotion(); }
    }

    public enum Fluid {
        NONE;
        boolean stops(BlockState s) { return false; }
    }
}
