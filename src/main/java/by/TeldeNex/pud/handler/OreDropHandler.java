/*
 * Handles server-side breaking of the mod's uranium ores, radiation ore and radiation dirt by
 * survival players; breaks that FTB Chunks protection refuses are left untouched. For the three
 * ores, the break event is cancelled, and the handler spawns the drops and clears the block
 * itself. Radiation dirt keeps its normal break and is only counted. Each counted break goes into
 * a per-player sliding window of game ticks in MINING_WINDOW. When the count reaches a configured
 * threshold, a random roll may mark a square of chunks around the player as radiated, queue them
 * on RadiationChunkHandler.PENDING_CHUNKS and raise the player's own radiation.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModItems;
import by.TeldeNex.pud.util.BlockGuard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Registered on the mod's event bus by annotation, and all members are static. MINING_WINDOW maps
 * each player UUID to the game ticks of their recent counted breaks, oldest first.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class OreDropHandler {

    // ЛОГИКА ЗОН ЗАГРЯЗНЕНИЯ ПРИ МАССОВОЙ ДОБЫЧЕ БЛОКОВ МОДА

    private static final Map<UUID, Deque<Long>> MINING_WINDOW = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onBlockBreak(BreakBlockEvent event) {
        BlockState state = event.getState();
        Block block = state.getBlock();
        Player player = event.getPlayer();
        Level level = (Level) event.getLevel();
        BlockPos pos = event.getPos();

        // Client-side events and creative players are ignored before any block checks, so neither
        // drops nor mining counts come from them.
        if (level.isClientSide()) return;
        if (player.isCreative()) return;

        boolean isOurOre = isOurOre(block);
        boolean isOurBlock = isOurRadiationBlock(block);

        // Radiation dirt passes this test through isOurRadiationBlock but not isOurOre, so it is
        // counted for mining radiation while keeping its normal break and drop.
        if (!isOurOre && !isOurBlock) return;

        // Проверка прав на разрушение через FTB Chunks
        if (level instanceof ServerLevel serverLevel) {
            // When FTB Chunks protection forbids destroying here, this returns before cancelling,
            // so the event proceeds unchanged. A player that is not a ServerPlayer is passed as
            // null.
            if (!FTBChunksCompat.allowsBlockDestruction(serverLevel, pos,
                    player instanceof ServerPlayer sp ? sp : null)) {
                return;
            }
        }
        // Отменяем ванильный дроп только для руд нашего мода
        if (isOurOre) {
            // Cancelling stops the normal break, which is why handleOurOreDrop must both spawn the
            // items and remove the block itself.
            event.setCanceled(true);
        }

        if (level instanceof ServerLevel serverLevel) {
            // Кастомный дроп только для руд нашего мода
            if (isOurOre) {
                handleOurOreDrop(serverLevel, block, pos, player);
            }
            // Counted for both the ores and radiation dirt, after any custom drop has been
            // handled.
            recordMining(player, serverLevel);
        }
    }

    private static boolean isOurRadiationBlock(Block block) {
        return block == ModBlocks.URANIUM_ORE.get()
                || block == ModBlocks.DEEPSLATE_URANIUM_ORE.get()
                || block == ModBlocks.RADIATION_ORE.get()
                || block == ModBlocks.RADIATION_DIRT.get();
    }

    /**
     * Appends the current game tick to the player's window and drops ticks older than the
     * configured window. It then compares the remaining count against the huge threshold first and
     * the big one second.
     */
    private static void recordMining(Player player, ServerLevel level) {
        if (!RadiationJsonConfig.generationEnabled()) return;
        if (!RadiationJsonConfig.miningRadiationEnabled()) return;
        if (player.isCreative() || player.isSpectator()) return;

        long now = level.getGameTime();
        UUID id = player.getUUID();
        // Config values are clamped to at least 1, so a zero or negative setting still gives a
        // one-tick window and thresholds of one.
        int windowTicks = Math.max(1, RadiationJsonConfig.miningWindowTicks());

        Deque<Long> window = MINING_WINDOW.computeIfAbsent(id, k -> new ArrayDeque<>());
        synchronized (window) {
            // Example: with a 200-tick window at tick 1000, a stored tick of 799 is removed (1000
            // - 799 = 201 > 200), while 800 stays. The deque is locked because the same instance
            // is shared through the concurrent map.
            while (!window.isEmpty() && now - window.peekFirst() > windowTicks) {
                window.pollFirst();
            }
            window.addLast(now);
        }

        // The count includes the break just added.
        int count = window.size();
        int thresholdHuge = Math.max(1, RadiationJsonConfig.miningThresholdHuge());
        int thresholdBig = Math.max(1, RadiationJsonConfig.miningThresholdBig());

        // The huge tier is tested first, so when both thresholds are met only the huge zone can
        // fire. Radius is clamped to at least 1 and value to the range 1..100.
        if (count >= thresholdHuge) {
            double chance = RadiationJsonConfig.miningHugeTriggerChance();
            if (ThreadLocalRandom.current().nextDouble() < chance) {
                int radius = Math.max(1, RadiationJsonConfig.miningHugeZoneRadius());
                int value = Math.max(1, Math.min(100, RadiationJsonConfig.miningHugeRadiationValue()));
                triggerMiningRadiationArea(level, player, player.blockPosition(), radius, value);
                Pu_Dragon.LOGGER.debug("玩家 {} 短时间挖取 {} 个本模组方块，触发 12 区块大辐射区", player.getName().getString(), count);
            }
            // The window is cleared whether or not the chance roll succeeded, so a failed roll
            // still needs a full new run of breaks before the next try.
            clearWindow(id);
        } else if (count >= thresholdBig) {
            double chance = RadiationJsonConfig.miningBigTriggerChance();
            if (ThreadLocalRandom.current().nextDouble() < chance) {
                int radius = Math.max(1, RadiationJsonConfig.miningBigZoneRadius());
                int value = Math.max(1, Math.min(100, RadiationJsonConfig.miningBigRadiationValue()));
                triggerMiningRadiationArea(level, player, player.blockPosition(), radius, value);
                Pu_Dragon.LOGGER.debug("玩家 {} 短时间挖取 {} 个本模组方块，触发 8 区块辐射区", player.getName().getString(), count);
            }
            clearWindow(id);
        }
    }

    /**
     * Empties the deque in place rather than removing the map entry, so the instance held in
     * MINING_WINDOW stays the one that recordMining locks on.
     */
    private static void clearWindow(UUID id) {
        Deque<Long> w = MINING_WINDOW.get(id);
        if (w != null) {
            synchronized (w) {
                w.clear();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's window so a later login starts counting from zero.
        MINING_WINDOW.remove(event.getEntity().getUUID());
    }

    /**
     * Covers a square of (2·radius+1)² chunks around the chunk containing pos, so radius 2 gives
     * 25 chunks. The shift by 4 turns block coordinates into chunk coordinates and floors
     * negatives, so x = -1 falls in chunk -1.
     */
    private static void triggerMiningRadiationArea(ServerLevel level, Player player,
                                                   BlockPos pos, int radius, int radiationValue) {
        RadiationWorldData data = RadiationWorldData.get(level);
        int centerCX = pos.getX() >> 4;
        int centerCZ = pos.getZ() >> 4;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int cx = centerCX + dx;
                int cz = centerCZ + dz;
                long chunkKey = RadiationChunkHandler.getChunkKey(cx, cz);

                // Chunks that already have a radiation value are skipped, so existing values are
                // never overwritten or queued again.
                if (data.hasChunkRadiationByKey(chunkKey)) continue;

                data.setChunkRadiationByKey(chunkKey, radiationValue);
                // The pending entry carries a per-chunk seed of the level seed plus chunkKey·31,
                // so a given chunk in a given world always gets the same seed.
                RadiationChunkHandler.PENDING_CHUNKS.add(
                        new RadiationChunkHandler.PendingChunk(level, cx, cz, radiationValue,
                                level.getSeed() + chunkKey * 31)
                );

                RadiationChunkHandler.LOGGER.debug("挖矿触发辐射区块 [{}, {}] 辐射值={}", cx, cz, radiationValue);
            }
        }

        if (player instanceof ServerPlayer sp) {
            // The player gains one ninth of the zone value using integer division, so value 50
            // adds 5 and any value under 9 adds nothing. This happens once per trigger, not once
            // per chunk.
            RadiationManager.setRadiationLevel(sp,
                    RadiationManager.getRadiationLevel(sp) + radiationValue / 9);
        }
    }

    /**
     * Silk Touch on the main-hand item yields the ore block itself; otherwise getOurOreDrops rolls
     * the loot.
     */
    private static void handleOurOreDrop(ServerLevel level, Block block,
                                         BlockPos pos, Player player) {
        ItemStack tool = player.getMainHandItem();
        Holder<Enchantment> silkTouchHolder = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH);
        boolean silkTouch = EnchantmentHelper.getTagEnchantmentLevel(silkTouchHolder, tool) > 0;

        List<ItemStack> drops = new ArrayList<>();

        if (silkTouch) {
            drops.add(new ItemStack(block));
        } else {
            drops.addAll(getOurOreDrops(block, player, level));
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (ItemStack stack : drops) {
            if (stack.isEmpty()) continue;
            // Each stack spawns at the block centre with a small random push: horizontal speed
            // within ±0.1 and upward speed from 0 up to 0.1.
            ItemEntity itemEntity = new ItemEntity(level,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            itemEntity.setDeltaMovement(
                    (random.nextDouble() - 0.5) * 0.2,
                    random.nextDouble() * 0.1,
                    (random.nextDouble() - 0.5) * 0.2
            );
            level.addFreshEntity(itemEntity);
        }

        if (BlockGuard.isUnbreakable(level.getBlockState(pos))) return;
        // Flag 3 makes setBlock update neighbours and send the change to clients.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    private static boolean isOurOre(Block block) {
        return block == ModBlocks.URANIUM_ORE.get()
                || block == ModBlocks.DEEPSLATE_URANIUM_ORE.get()
                || block == ModBlocks.RADIATION_ORE.get();
    }

    /**
     * Uranium and deepslate uranium ore give raw uranium, and radiation ore gives a radiation
     * shard. Fortune adds a uniform bonus of 0..level, so Fortune III gives 1 to 4 and no Fortune
     * gives exactly 1.
     */
    private static List<ItemStack> getOurOreDrops(Block block, Player player, ServerLevel level) {
        List<ItemStack> drops = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        ItemStack primary;
        if (block == ModBlocks.URANIUM_ORE.get()
                || block == ModBlocks.DEEPSLATE_URANIUM_ORE.get()) {
            primary = new ItemStack(ModItems.RAW_URANIUM.get(), 1);
        } else {
            primary = new ItemStack(ModItems.RADIATION_SHARD.get(), 1);
        }

        Holder<Enchantment> fortuneHolder = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FORTUNE);
        int fortune = EnchantmentHelper.getTagEnchantmentLevel(fortuneHolder, player.getMainHandItem());
        primary.setCount(1 + random.nextInt(0, fortune + 1));
        drops.add(primary);

        // The two rolls are independent: 30% for one random extra item and 5% for a plutonium
        // crystal, so both can drop from one block.
        if (random.nextDouble() < 0.30f) {
            ItemStack extra = getOurOreExtraItem(random);
            if (extra != null) drops.add(extra);
        }

        if (random.nextDouble() < 0.05f) {
            drops.add(new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get(), 1));
        }

        return drops;
    }

    private static ItemStack getOurOreExtraItem(ThreadLocalRandom random) {
        // nextInt(0, 5) returns 0 to 4, so each of the five items has a 20% chance.
        int r = random.nextInt(0, 5);
        return switch (r) {
            case 0 -> new ItemStack(ModItems.RADIATION_ESSENCE.get(), 1);
            case 1 -> new ItemStack(ModItems.RADIATION_SHARD.get(), 1);
            case 2 -> new ItemStack(ModItems.URANIUM_INGOT.get(), 1);
            case 3 -> new ItemStack(ModItems.RADIATION_INGOT.get(), 1);
            case 4 -> new ItemStack(ModItems.GLOWING_CARROT.get(), 1);
            default -> null;
        };
    }
}
