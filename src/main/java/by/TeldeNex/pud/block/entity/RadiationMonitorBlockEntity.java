package by.TeldeNex.pud.block.entity;

import by.TeldeNex.pud.radiation.RadiationChunkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Радиационный монитор — сэмплирует окружающее радиационное поле в регулируемом радиусе.
 * Когда поле достигает {@link #threshold}, он подаёт redstone-сигнал. Сканирование идёт
 * в секторе по {@link #signalDirection}, или во все стороны, если {@link #omniDirectional}.
 *
 * <p>Показание складывается из трёх источников:</p>
 * <ul>
 *   <li>{@link RadiationChunkHandler} — значения радиации чанков вокруг монитора.</li>
 *   <li>Амортизированное сэмплирование радиоактивных блоков и облучённых игроков в радиусе.</li>
 *   <li>Ближнее поле: блоки, предметы на земле и игроки рядом с монитором.</li>
 * </ul>
 */
public class RadiationMonitorBlockEntity extends BlockEntity {
    /** Радиус сканирования по умолчанию (блоков). */
    public static final int DEFAULT_RANGE = 16;
    /** Хард-максимум настраиваемого радиуса. */
    public static final int MAX_RANGE = 256;
    /** Минимум настраиваемого радиуса. */
    public static final int MIN_RANGE = 16;
    /** Радиация по умолчанию, начиная с которой включается redstone. */
    public static final int DEFAULT_THRESHOLD = 30;
    /** {@link Direction} сектора сканирования по умолчанию. */
    public static final Direction DEFAULT_SIGNAL_DIRECTION = Direction.NORTH;
    /** Дефолтная задержка redstone (в циклах опроса по 10 тиков). {@code 0} = мгновенно. */
    public static final int DEFAULT_DELAY = 2;
    /** Сколько блоков сэмплируется за тик, полный объём обходится амортизированно. */
    private static final int SAMPLES_PER_TICK = 16;
    /** Хард-капа сэмплов на полный раунд сканирования. */
    private static final int MAX_ROUND_SAMPLES = 4096;

    // --- Persistent settings ---
    private int range = DEFAULT_RANGE;
    /**
     * The setter limits this to 1..100, matching RadiationApi.MAX_RADIATION.
     */
    private int threshold = DEFAULT_THRESHOLD;
    private Direction signalDirection = DEFAULT_SIGNAL_DIRECTION;
    private int delay = DEFAULT_DELAY;
    /**
     * When true, signalDirection is ignored by the scanner.
     */
    private boolean omniDirectional = true;

    // --- Live state ---
    private int currentRadiation = 0;
    private boolean currentlyEmitting = false;

    // --- Scanner state ---
    private int scanCursor = 0;        // next linearized voxel index to sample
    private int samplesCollected = 0;  // samples in this round
    private long accumulatedRadiation = 0;
    private int sampleCount = 0;
    private int tickCounter = 0;
    /**
     * Counted in 10-tick readings, so delay 2 is about 20 ticks in addition to the reading that
     * starts it.
     */
    private int redstoneCooldown = 0; // remaining delay readings before a pending emit fires
    private int scanTotal = 0;     // total voxels in the current round
    private int roundPeak = 0;     // max per-sample radiation seen this round
    /**
     * This holds its value between rounds, so the output doesn't drop to zero while a new round is
     * in progress.
     */
    private int lastRoundRadiation = 0; // peak from the last completed round (drives display + signal)

    public RadiationMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADIATION_MONITOR.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RadiationMonitorBlockEntity be) {
        // Only the server scans; client copies keep their synced settings.
        if (level.isClientSide()) return;
        be.serverTick((ServerLevel) level);
    }

    private void serverTick(ServerLevel level) {
        tickCounter++;
        scanSampled(level);
        // The reading and the redstone state are re-evaluated every 10 ticks, while sampling runs
        // every tick.
        if (tickCounter % 10 == 0) finalizeReading(level);
    }

    /**
     * Амортизированный обход куба вокруг монитора: шаг сетки растёт, пока число точек не
     * уложится в {@link #MAX_ROUND_SAMPLES}, а за тик проверяется до {@link #SAMPLES_PER_TICK}
     * точек. Пик раунда читает {@link #finalizeReading}.
     */
    private void scanSampled(ServerLevel level) {
        // Range 16 gives side 33; range 256 gives 513.
        int side = range * 2 + 1;
        if (side <= 0) return;
        for (int step = 1; ; step++) {
            // Example: with side 33, step 3 gives n = 11 and 1331 points; step 2 gives 17 and
            // 4913, which is over the cap.
            int n = (side + step - 1) / step;
            // The loop ends because step = side gives n = 1.
            if ((long) n * n * n <= MAX_ROUND_SAMPLES) {
                long total = (long) n * n * n;
                scanTotal = (int) Math.min(Integer.MAX_VALUE, total);
                for (int i = 0; i < SAMPLES_PER_TICK; i++) {
                    // Once the round is finished, no more sampling happens until finalizeReading
                    // resets the cursor.
                    if (scanCursor >= total) break;
                    long idx = scanCursor++;
                    // The index unpacks as x fastest, then y, then z, each offset by -range.
                    int x = ((int) (idx % n)) * step - range;
                    long r2 = idx / n;
                    int y = ((int) (r2 % n)) * step - range;
                    int z = ((int) (r2 / n)) * step - range;
                    // Секторное сканирование: если вне omnidirectional, отбрасываем
                    // вокселы с отрицательной проекцией на signalDirection.
                    if (!omniDirectional) {
                        int fx = signalDirection.getStepX();
                        int fz = signalDirection.getStepZ();
                        int fy = signalDirection.getStepY();
                        // Only the axis of the direction is tested, and 0 on that axis stays in,
                        // so the scan covers a half-space including the central plane.
                        if ((fx != 0 && x * fx < 0) || (fz != 0 && z * fz < 0) || (fy != 0 && y * fy < 0)) continue;
                    }
                    BlockPos p = getBlockPos().offset(x, y, z);
                    int rad = samplePointRadiation(level, p);
                    if (rad > 0) {
                        accumulatedRadiation += rad;
                        sampleCount++;
                        if (rad > roundPeak) roundPeak = rad;
                    }
                    // Skipped sector voxels are not counted, but the round still ends at
                    // scanTotal, judged by the cursor.
                    samplesCollected++;
                }
                return;
            }
        }
    }

    /** Радиация из блока / игроков рядом с точкой {@code p} (0 — если поблизости ничего). */
    private int samplePointRadiation(ServerLevel level, BlockPos p) {
        int blockRad = 0;
        BlockState bs = level.getBlockState(p);
        Block b = bs.getBlock();
        // The fixed values follow the same order as in nearFieldRadiation: dirt 4, uranium ores 8,
        // radiation ore 10, other radioactive blocks 6.
        if (b == by.TeldeNex.pud.registry.ModBlocks.RADIATION_DIRT.get()) blockRad = 4;
        else if (b == by.TeldeNex.pud.registry.ModBlocks.URANIUM_ORE.get()
                || b == by.TeldeNex.pud.registry.ModBlocks.DEEPSLATE_URANIUM_ORE.get()) blockRad = 8;
        else if (b == by.TeldeNex.pud.registry.ModBlocks.RADIATION_ORE.get()) blockRad = 10;
        if (blockRad == 0 && by.TeldeNex.pud.PlutoniumDragonEvents.isRadioactiveBlock(b)) blockRad = 6;
        int entityRad = 0;
        for (net.minecraft.world.entity.player.Player pl : level.players()) {
            // For every voxel, all players in the level are checked, so the cost grows with
            // samples times players.
            if (pl.blockPosition().closerThan(p, 3.0)) {
                int pr = by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(pl);
                if (pr > entityRad) entityRad = pr;
            }
        }
        return Math.max(blockRad, entityRad);
    }

    /** Максимальная радиация чанков в радиусе 25..48 блоков вокруг монитора (из RadiationWorldData). */
    private int chunkRadiationAtCenter(ServerLevel level) {
        var data = by.TeldeNex.pud.radiation.RadiationWorldData.get(level);
        BlockPos p = getBlockPos();
        // Radius is clamped to 25..48 blocks, so ranges above 48 do not widen the chunk search.
        int rr = Math.max(25, Math.min(range, 48));
        // Shifting floors negative coordinates into the correct chunk.
        int minCX = (p.getX() - rr) >> 4, maxCX = (p.getX() + rr) >> 4;
        int minCZ = (p.getZ() - rr) >> 4, maxCZ = (p.getZ() + rr) >> 4;
        int maxRad = 0;
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                int rad = data.getChunkRadiationByKey(by.TeldeNex.pud.radiation.RadiationChunkHandler.getChunkKey(cx, cz));
                if (rad > maxRad) maxRad = rad;
            }
        return maxRad;
    }

    /**
     * Близкое поле: максимум из блоков (в кубе ±3 от позиции блока), предметов-сущностей
     * (в радиусе ~6) и игроков (в радиусе ~4).
     */
    private int nearFieldRadiation(ServerLevel level) {
        int best = 0;
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -3; dz <= 3; dz++) {
                    // worldPosition is this block's position, so the monitor block itself is part
                    // of the 7×7×7 cube.
                    mp.set(worldPosition.getX() + dx, worldPosition.getY() + dy, worldPosition.getZ() + dz);
                    Block b = level.getBlockState(mp).getBlock();
                    int v = 0;
                    if (b == by.TeldeNex.pud.registry.ModBlocks.RADIATION_DIRT.get()) v = 4;
                    else if (b == by.TeldeNex.pud.registry.ModBlocks.URANIUM_ORE.get()
                            || b == by.TeldeNex.pud.registry.ModBlocks.DEEPSLATE_URANIUM_ORE.get()) v = 8;
                    else if (b == by.TeldeNex.pud.registry.ModBlocks.RADIATION_ORE.get()) v = 10;
                    else if (by.TeldeNex.pud.PlutoniumDragonEvents.isRadioactiveBlock(b)) v = 6;
                    if (v > best) best = v;
                }
        for (net.minecraft.world.entity.item.ItemEntity item :
                level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(worldPosition).inflate(6.0))) {
            if (item.isRemoved()) continue;
            int v = 0;
            try {
                // An item's value is taken for the item type, without stack size.
                v = by.TeldeNex.pud.PlutoniumDragonEvents.getRadiationValue(item.getItem().getItem());
            } catch (Throwable ignored) { /* registry miss - skip */ }
            if (v > best) best = v;
        }
        for (net.minecraft.world.entity.player.Player pl : level.players()) {
            if (worldPosition.closerThan(pl.blockPosition(), 4.0)) {
                int pr = by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(pl);
                if (pr > best) best = pr;
            }
        }
        return best;
    }

    /**
     * Каждые 10 тиков: завершённый раунд сканера переносится в {@link #lastRoundRadiation},
     * показание — максимум из пика раунда, чанкового значения и ближнего поля; затем
     * с учётом задержки обновляется {@link #currentlyEmitting} и redstone-выход.
     */
    private void finalizeReading(ServerLevel level) {
        // A round rolls over only after the cursor has gone through every voxel; until then the
        // previous peak stays in use.
        if (scanTotal > 0 && scanCursor >= scanTotal) {
            lastRoundRadiation = roundPeak;
            roundPeak = 0;
            accumulatedRadiation = 0;
            sampleCount = 0;
            samplesCollected = 0;
            scanCursor = 0;
        }
        int chunkRad = chunkRadiationAtCenter(level);
        int nearRad = nearFieldRadiation(level);
        // Sources are combined by maximum, so one strong source is enough to reach the threshold.
        currentRadiation = Math.max(lastRoundRadiation, Math.max(chunkRad, nearRad));
        boolean emitNow = currentRadiation >= threshold;
        if (emitNow) {
            if (!currentlyEmitting) {
                // While the countdown runs, emitNow must hold on each reading; one low reading
                // resets it at line 589.
                if (redstoneCooldown > 0) {
                    // Идёт отсчёт задержки; по его окончании включаем сигнал.
                    redstoneCooldown--;
                    if (redstoneCooldown <= 0) {
                        redstoneCooldown = 0;
                        currentlyEmitting = true;
                        setRedstoneOutput(level, true);
                    }
                } else if (delay > 0) {
                    // Начинаем отсчёт задержки.
                    redstoneCooldown = delay;
                } else {
                    // Без задержки: сигнал подаётся сразу.
                    currentlyEmitting = true;
                    setRedstoneOutput(level, true);
                }
            }
        } else {
            // Turning off is immediate; delay only affects turning on.
            redstoneCooldown = 0;
            if (currentlyEmitting) {
                currentlyEmitting = false;
                setRedstoneOutput(level, false);
            }
        }
    }

    /**
     * The on argument is not stored; presumably the block reads isEmitting() when neighbours ask
     * for the signal.
     */
    private void setRedstoneOutput(ServerLevel level, boolean on) {
        // Оповещаем соседей и компараторы, чтобы они перечитали сигнал блока.
        BlockPos pos = getBlockPos();
        BlockState state = level.getBlockState(pos);
        net.minecraft.world.level.redstone.Orientation orientation =
                net.minecraft.world.level.redstone.Orientation.of(
                        Direction.NORTH, Direction.UP,
                        net.minecraft.world.level.redstone.Orientation.SideBias.LEFT);
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
        // Orientation is a fixed one, whatever the signalDirection is.
        level.neighborChanged(pos, state.getBlock(), orientation);
        level.updateNeighborsAt(pos, state.getBlock(), orientation);
    }

    // --- Accessors for the GUI / commands ---
    public int getRange() {
        return range;
    }

    public void setRange(int r) {
        // Range is kept in 16..256.
        this.range = Math.max(MIN_RANGE, Math.min(MAX_RANGE, r));
        this.setChanged();
        sync(level);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int t) {
        this.threshold = Math.max(1, Math.min(100, t));
        this.setChanged();
        sync(level);
    }

    public Direction getSignalDirection() {
        return signalDirection;
    }

    public void setSignalDirection(Direction d) {
        this.signalDirection = d != null ? d : DEFAULT_SIGNAL_DIRECTION;
        this.setChanged();
        sync(level);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int d) {
        // 0..20 readings, up to 200 ticks.
        this.delay = Math.max(0, Math.min(20, d));
        this.setChanged();
        sync(level);
    }

    public boolean isOmniDirectional() {
        return omniDirectional;
    }

    public void setOmniDirectional(boolean omni) {
        this.omniDirectional = omni;
        this.setChanged();
        sync(level);
    }

    public int getCurrentRadiation() {
        return currentRadiation;
    }

    public boolean isEmitting() {
        return currentlyEmitting;
    }

    /**
     * Sends a block update to clients so they get the new settings; calls made before level is set
     * are skipped.
     */
    private void sync(Level level) {
        if (level instanceof ServerLevel sl) {
            BlockPos p = getBlockPos();
            BlockState s = sl.getBlockState(p);
            sl.sendBlockUpdated(p, s, s, 3);
        }
    }

    /** The block update that {@link #sync} sends carries the saved settings to clients. */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Range", range);
        out.putInt("Threshold", threshold);
        // Direction is stored by its 3D data value and read back by index into values().
        out.putInt("SignalDir", signalDirection.get3DDataValue());
        out.putInt("Delay", delay);
        out.putBoolean("Omni", omniDirectional);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Loaded values are not clamped again, so out-of-range saved data stays as it is until a
        // setter runs.
        range = in.getIntOr("Range", DEFAULT_RANGE);
        threshold = in.getIntOr("Threshold", DEFAULT_THRESHOLD);
        int d = in.getIntOr("SignalDir", DEFAULT_SIGNAL_DIRECTION.get3DDataValue());
        Direction[] vals = Direction.values();
        // An unknown index falls back to NORTH rather than throwing.
        signalDirection = (d >= 0 && d < vals.length) ? vals[d] : DEFAULT_SIGNAL_DIRECTION;
        delay = in.getIntOr("Delay", DEFAULT_DELAY);
        omniDirectional = in.getBooleanOr("Omni", true);
    }
}
