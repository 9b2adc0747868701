/*
 * The block exposes a RadiationMonitorBlockEntity as a redstone output and as a settings panel,
 * and keeps no state of its own. The server ticks the entity through getTicker. getSignal reads
 * the entity's emitting flag whenever a neighbour asks for power. useWithoutItem packs the
 * entity's settings and its latest reading into one ModNetwork call for the clicking player. Every
 * member looks the entity up again by position, so a missing entity yields no ticker, no signal
 * and no panel.
 */
package by.TeldeNex.pud.block;

import by.TeldeNex.pud.block.entity.ModBlockEntities;
import by.TeldeNex.pud.block.entity.RadiationMonitorBlockEntity;
import by.TeldeNex.pud.network.ModNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Radiation monitor: holds a RadiationMonitorBlockEntity, gives a full redstone signal on every
 * side while that entity is emitting, and opens its settings panel when used.
 */
public class RadiationMonitorBlock extends Block implements EntityBlock {

    public RadiationMonitorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadiationMonitorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server scans; the client copy has nothing to tick.
        if (level.isClientSide() || type != ModBlockEntities.RADIATION_MONITOR.get()) return null;
        // The cast holds as long as the RADIATION_MONITOR type builds RadiationMonitorBlockEntity
        // instances, which the type check above relies on.
        return (l, pos, s, be) -> RadiationMonitorBlockEntity.tick(l, pos, s, (RadiationMonitorBlockEntity) be);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction argument is not consulted, so every side gets the same level: 15 while
        // emitting, 0 otherwise or when the entity is missing or of another class.
        return level.getBlockEntity(pos) instanceof RadiationMonitorBlockEntity be && be.isEmitting() ? 15 : 0;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is not a ServerPlayer, so nothing is sent; both sides still
        // return SUCCESS.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof RadiationMonitorBlockEntity be) {
            // The signal direction travels as its 3D data value, an int index of the Direction,
            // rather than the enum itself.
            ModNetwork.openRadiationMonitorPanel(sp, pos, be.getRange(), be.getThreshold(),
                    be.getSignalDirection().get3DDataValue(), be.getDelay(), be.isOmniDirectional(),
                    be.getCurrentRadiation(), be.isEmitting());
        }
        return InteractionResult.SUCCESS;
    }
}
