package by.TeldeNex.pud.block;

import by.TeldeNex.pud.registry.ModDimensions;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Portal block placed by RadiationPortalFrameBlock. An entity inside it goes between the
 * overworld and the radiation dimension, keeping its X/Z and landing on the surface there.
 */
public class RadiationPortalBlock extends Block {

    public RadiationPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effectApplier, boolean isPrecise) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The cooldown stops an entity that arrives inside the other side's portal from being sent
        // straight back.
        if (entity.isOnPortalCooldown() || !entity.canUsePortal(false)) return;
        // From the radiation dimension the target is always the overworld. From any other
        // dimension it is the radiation dimension.
        ServerLevel target = serverLevel.getServer().getLevel(
                level.dimension().equals(ModDimensions.RADIATION_LEVEL) ? Level.OVERWORLD : ModDimensions.RADIATION_LEVEL);
        // If the target level is absent, nothing happens and no cooldown is set.
        if (target == null) return;
        int x = entity.getBlockX();
        int z = entity.getBlockZ();
        int surfaceY = RadiationPortalFrameBlock.getSurfaceHeight(target, x, z);
        // The cooldown is set before the teleport so that landing in the other side's portal is
        // ignored.
        entity.setPortalCooldown();
        // The +0.5 centres the entity in its block column. An empty relative set makes all
        // coordinates absolute.
        entity.teleportTo(target, x + 0.5, surfaceY + 0.5, z + 0.5, Set.of(), entity.getYRot(), entity.getXRot(), true);
    }
}
