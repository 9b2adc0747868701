/*
 * Defines a portal frame block: clicking it with the radiation activator finds the rectangular
 * ring of frame blocks around the clicked one, fills the ring's hollow interior with radiation
 * portal blocks and marks the ring active. It then builds a matching interior at the surface of
 * the paired dimension. useItemOn drives the flow. The nested PortalShape finds and validates the
 * rectangle in one of two vertical planes, and its activate and activateAt methods pass the bounds
 * to one shared build routine. All frames share one static timestamp that throttles the warning
 * logged when no valid rectangle is found.
 */
package by.TeldeNex.pud.block;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModDimensions;
import by.TeldeNex.pud.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class RadiationPortalFrameBlock extends Block {

    /**
     * Starts false for every frame. buildPortal sets it true on each frame of an activated ring,
     * and useItemOn then ignores the activator on those frames. Nothing in this class sets it back
     * to false.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    // 注意：这是所有辐射源框架共享的静态变量
    private static long lastWarnGameTime = Long.MIN_VALUE;

    public RadiationPortalFrameBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this the ACTIVE property is not part of the state definition, and the setValue
        // calls in the constructor and buildPortal would throw.
        builder.add(ACTIVE);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // 仅当玩家手持激活器时才触发传送门逻辑
        // 手持其他物品或空手：不消耗物品，不触发传送门，交由原版交互流程处理
        if (!stack.is(ModItems.RADIATION_ACTIVATOR.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        // 框架已激活：安静跳过，不触发传送门
        if (state.getValue(ACTIVE)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        // The client answers SUCCESS before any structure check, so it reports success even when
        // the server later finds no rectangle. All world changes and item use happen only on the
        // server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // 查找所属的合法传送门结构
        PortalShape shape = PortalShape.find(level, pos);
        if (shape == null) {
            // 限流警告日志
            long gt = level.getGameTime();
            // The sentinel test must come first: gt - Long.MIN_VALUE overflows to a negative
            // number, so without it the first warning would never be logged. The warning is logged
            // at most once every 101 game ticks.
            if (lastWarnGameTime == Long.MIN_VALUE || gt - lastWarnGameTime > 100) {
                Pu_Dragon.LOGGER.warn("框架位置 {} 不属于任何完整的传送门结构", pos);
                lastWarnGameTime = gt;
            }
            // No rectangle means nothing is built and the activator is not consumed.
            return InteractionResult.SUCCESS;
        }

        // 激活传送门并生成传送门方块
        shape.activate(level);

        Pu_Dragon.LOGGER.info("辐射传送门已激活于 {}", pos.toShortString());

        // 获取目标维度：辐射维度 ↔ 主世界
        ServerLevel targetLevel = ((ServerLevel) level).getServer()
            .getLevel(level.dimension().equals(ModDimensions.RADIATION_LEVEL)
                ? Level.OVERWORLD : ModDimensions.RADIATION_LEVEL);
        // The mapping sends the radiation dimension to the overworld and every other dimension to
        // the radiation one. If the server has no level for that key, only the local portal is
        // built, but the item is still consumed.
        if (targetLevel != null) {
            BlockPos center = shape.getCenter();
            int surfaceY = getSurfaceHeight(targetLevel, center.getX(), center.getZ());
            // X and Z are reused unscaled and only Y comes from the target column. As a result,
            // activateAt's horizontal offsets are zero and the remote interior lies at the same X
            // and Z as the local one.
            BlockPos targetPos = new BlockPos(center.getX(), surfaceY, center.getZ());
            // 在目标维度的地表处生成对应的传送门方块
            shape.activateAt(targetLevel, targetPos);
        }

        // 消耗激活器（非创造模式下）
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * 确定列的表面高度（自顶向下找到第一个非空方块）。
     */
    static int getSurfaceHeight(ServerLevel level, int x, int z) {
        // The scan starts at the top build limit and steps down through empty blocks, returning
        // one above the first non-empty block. For example, ground at Y 63 gives 64.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, level.getMaxY(), z);
        while (pos.getY() > level.getMinY() && level.isEmptyBlock(pos)) {
            pos.move(Direction.DOWN);
        }
        // The loop also stops at the bottom limit, so an all-empty column, or one whose only block
        // is at minY, returns minY + 1.
        return Math.max(level.getMinY() + 1, pos.getY() + 1);
    }

    // ═══════════════════════ 传送门结构辅助类 ═══════════════════════

    /** 表示一个完全组装的传送门框架结构（包括激活框架）。 */
    private static final class PortalShape {

        /** 传送门平面的法线轴（固定坐标所在的轴）。 */
        private final Direction.Axis axis;
        /** 框架所在平面的固定坐标。X 轴传送门：X；Z 轴传送门：Z。 */
        private final int fixedCoord;
        /** 水平范围（沿非轴维度的最小值）。 */
        private final int minPrimary, maxPrimary;
        /** 垂直范围。 */
        private final int minY, maxY;

        private PortalShape(Direction.Axis axis, int fixedCoord, int minPrimary, int maxPrimary, int minY, int maxY) {
            this.axis = axis;
            this.fixedCoord = fixedCoord;
            this.minPrimary = minPrimary;
            this.maxPrimary = maxPrimary;
            this.minY = minY;
            this.maxY = maxY;
        }

        /** 返回结构内部中心 BlockPos（用于上方高度扫描）。 */
        public BlockPos getCenter() {
            // Integer division truncates toward zero: X from 10 to 13 gives 11, while -5 to -2
            // gives -7 / 2 = -3.
            int cx = axis == Direction.Axis.X ? fixedCoord : (minPrimary + maxPrimary) / 2;
            int cy = (minY + maxY) / 2;
            int cz = axis == Direction.Axis.Z ? fixedCoord : (minPrimary + maxPrimary) / 2;
            return new BlockPos(cx, cy, cz);
        }

        // ── 查找：检查两个平面 ──
        public static PortalShape find(Level level, BlockPos origin) {
            // ── XZ 平面（固定 Z）──
            PortalShape shape = findInXZPlane(level, origin);
            // The fixed-Z plane is tried first, so if the clicked block belongs to valid
            // rectangles in both planes, the fixed-Z one is used.
            if (shape != null) return shape;

            // ── YZ 平面（固定 X）──
            return findInYZPlane(level, origin);
        }

        /** 从 origin 向外扩展检查 XZ 平面。 */
        private static PortalShape findInXZPlane(Level level, BlockPos origin) {
            int fixedZ = origin.getZ();
            int ox = origin.getX();
            int oy = origin.getY();
            int minX = ox, maxX = ox;
            while (isFrame(level, minX - 1, oy, fixedZ)) minX--;
            while (isFrame(level, maxX + 1, oy, fixedZ)) maxX++;
            // The width is the unbroken run of frames along X in the clicked block's own row. A
            // click on a side column whose neighbours in that row are not frames, as beside an
            // empty interior, gives a run of one and is rejected here.
            if (maxX - minX + 1 < 2) return null;

            // Rows grow while both side columns hold frame blocks; isValidRect then checks the
            // full edges and the hollow interior.
            int minY = oy, maxY = oy;
            while (minY - 1 >= level.getMinY() && isRowFull(level, minY - 1, minX, maxX, fixedZ, true)) minY--;
            while (maxY + 1 <= level.getMaxY() && isRowFull(level, maxY + 1, minX, maxX, fixedZ, true)) maxY++;
            // Row growth stops at the world's build limits as well as at the first row whose side
            // columns are not both frames.
            if (maxY - minY + 1 < 2) return null;

            if (!isValidRect(level, minX, maxX, minY, maxY, fixedZ, true)) return null;
            // With the fixed coordinate on Z, the stored axis is Z and the primary range runs
            // along X.
            return new PortalShape(Direction.Axis.Z, fixedZ, minX, maxX, minY, maxY);
        }

        /** 从 origin 向外扩展检查 YZ 平面。 */
        private static PortalShape findInYZPlane(Level level, BlockPos origin) {
            // Mirrors the fixed-Z search, with Z as the primary range and X stored as the axis.
            int fixedX = origin.getX();
            int oz = origin.getZ();
            int oy = origin.getY();
            int minZ = oz, maxZ = oz;
            while (isFrame(level, fixedX, oy, minZ - 1)) minZ--;
            while (isFrame(level, fixedX, oy, maxZ + 1)) maxZ++;
            if (maxZ - minZ + 1 < 2) return null;

            int minY = oy, maxY = oy;
            while (minY - 1 >= level.getMinY() && isRowFull(level, minY - 1, minZ, maxZ, fixedX, false)) minY--;
            while (maxY + 1 <= level.getMaxY() && isRowFull(level, maxY + 1, minZ, maxZ, fixedX, false)) maxY++;
            if (maxY - minY + 1 < 2) return null;

            if (!isValidRect(level, minZ, maxZ, minY, maxY, fixedX, false)) return null;
            return new PortalShape(Direction.Axis.X, fixedX, minZ, maxZ, minY, maxY);
        }

        private static boolean isFrame(Level level, int x, int y, int z) {
            // Frames match by block class regardless of ACTIVE, so frames that are already active
            // still count as part of a ring.
            return level.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof RadiationPortalFrameBlock;
        }

        /** Checks that both ends of a row (the side columns) are frame blocks. */
        private static boolean isRowFull(Level level, int y, int minPrimary, int maxPrimary, int fixedCoord, boolean xZPlane) {
            // xZPlane picks whether the primary value is placed in X or in Z.
            return isFrame(level, xZPlane ? minPrimary : fixedCoord, y, xZPlane ? fixedCoord : minPrimary)
                && isFrame(level, xZPlane ? maxPrimary : fixedCoord, y, xZPlane ? fixedCoord : maxPrimary);
        }

        /** 验证边框完整，且内部区域为空/可替换。 */
        private static boolean isValidRect(Level level, int minPrimary, int maxPrimary, int minY, int maxY, int fixedCoord, boolean xZPlane) {
            int width = maxPrimary - minPrimary + 1;
            int height = maxY - minY + 1;
            if (width < 2 || height < 2) return false;
            // 大小限制
            if (width > 21 || height > 21) return false;

            // 底边
            for (int p = minPrimary; p <= maxPrimary; p++) {
                int x = xZPlane ? p : fixedCoord;
                int z = xZPlane ? fixedCoord : p;
                if (!isFrame(level, x, minY, z)) return false;
            }
            // 顶边
            for (int p = minPrimary; p <= maxPrimary; p++) {
                int x = xZPlane ? p : fixedCoord;
                int z = xZPlane ? fixedCoord : p;
                if (!isFrame(level, x, maxY, z)) return false;
            }
            // 左/右侧
            for (int y = minY + 1; y < maxY; y++) {
                int x1 = xZPlane ? minPrimary : fixedCoord;
                int z1 = xZPlane ? fixedCoord : minPrimary;
                int x2 = xZPlane ? maxPrimary : fixedCoord;
                int z2 = xZPlane ? fixedCoord : maxPrimary;
                if (!isFrame(level, x1, y, z1)) return false;
                if (!isFrame(level, x2, y, z2)) return false;
            }
            // 内部为空或可替换
            for (int p = minPrimary + 1; p < maxPrimary; p++) {
                for (int y = minY + 1; y < maxY; y++) {
                    int x = xZPlane ? p : fixedCoord;
                    int z = xZPlane ? fixedCoord : p;
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    // 允许已有的传送门方块（例如重新激活）
                    if (!state.canBeReplaced() && !state.is(ModBlocks.RADIATION_PORTAL.get())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /** 在此位置激活传送门方块（本地 → 本地）。 */
        public void activate(Level level) {
            // Uses the bounds from find unchanged, so the edge cells are exactly the validated
            // frames.
            buildPortal(level, axis, fixedCoord, minPrimary, maxPrimary, minY, maxY);
        }

        /** 在另一个维度激活传送门方块，将位置映射到新基点。 */
        public void activateAt(Level level, BlockPos targetCenter) {
            // 计算形状相对于 targetCenter 的偏移
            int cx = axis == Direction.Axis.X ? fixedCoord : (minPrimary + maxPrimary) / 2;
            int cz = axis == Direction.Axis.Z ? fixedCoord : (minPrimary + maxPrimary) / 2;
            // cx and cz repeat getCenter's horizontal math. A target carrying the center's X and
            // Z, as passed by useItemOn, therefore makes both offsets zero.
            int offsetX = targetCenter.getX() - cx;
            int offsetZ = targetCenter.getZ() - cz;
            int newMinPrimary = minPrimary + (axis == Direction.Axis.Z ? offsetX : offsetZ);
            int newMaxPrimary = maxPrimary + (axis == Direction.Axis.Z ? offsetX : offsetZ);
            // The primary range shifts by the offset on its own axis (X for a Z-axis shape), while
            // the fixed coordinate shifts by the other offset.
            int newFixed = axis == Direction.Axis.Z ? fixedCoord + offsetZ : fixedCoord + offsetX;
            // The vertical shift puts the bottom edge row one below targetCenter's Y, so the
            // interior starts at that Y. For minY 64 and maxY 68 with a target Y of 70, this gives
            // rows 69 to 73.
            int newMinY = targetCenter.getY() - 1;
            // The height is kept: maxY - minY rows above the new bottom edge.
            int newMaxY = newMinY + (maxY - minY);
            buildPortal(level, axis, newFixed, newMinPrimary, newMaxPrimary, newMinY, newMaxY);
        }

        /** 核心构建实现。 */
        private static void buildPortal(Level level, Direction.Axis axis, int fixedCoord, int minPrimary, int maxPrimary, int minY, int maxY) {
            // A Z axis means Z is fixed and the primary coordinate runs along X, matching how find
            // built the shape.
            boolean xZPlane = axis == Direction.Axis.Z;
            for (int p = minPrimary; p <= maxPrimary; p++) {
                for (int y = minY; y <= maxY; y++) {
                    int x = xZPlane ? p : fixedCoord;
                    int z = xZPlane ? fixedCoord : p;
                    BlockPos pos = new BlockPos(x, y, z);

                    // Cells on the outer rows and columns are edges; everything strictly inside is
                    // interior.
                    if (p == minPrimary || p == maxPrimary || y == minY || y == maxY) {
                        // 标记框架为激活态
                        BlockState current = level.getBlockState(pos);
                        // Edge cells that hold no frame block are left as they are. In the target
                        // dimension, only interior portal blocks appear unless frames already
                        // stand there.
                        if (current.getBlock() instanceof RadiationPortalFrameBlock) {
                            // Flag 3 both notifies neighbouring blocks and sends the change to
                            // clients.
                            level.setBlock(pos, current.setValue(RadiationPortalFrameBlock.ACTIVE, true), 3);
                        }
                    } else {
                        // 放置传送门方块
                        if (level.getBlockState(pos).canBeReplaced()) {
                            level.setBlock(pos, ModBlocks.RADIATION_PORTAL.get().defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }
}
