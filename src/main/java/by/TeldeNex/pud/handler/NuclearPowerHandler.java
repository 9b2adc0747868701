/*
 * Grants a leveled passive to players who have learned the nuclear_power ability; every bonus
 * scales with that level and switches off at level 0. A per-player tick handler shortens ability
 * cooldowns and refills pierce charges once every 20 ticks. It also compares cooldowns on every
 * tick to refund mana when an ability fires. Pierce charges and their regen timestamp sit in the
 * player's persistent data and are shared by regenPierce and tryPierceForArea. Remembered
 * cooldowns and recent duration boosts live in static maps that are cleared per player at logout.
 * Effect-added events lengthen three of the mod's own effects by re-adding them with a longer
 * duration.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.util.TargetFilter;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 【核动力 nuclear_power】
 * <p>
 * 被动效果（等级 L = {@link #getLevel(ServerPlayer)}，未学习则为 0，L>0 才生效）：
 * <ul>
 *   <li>技能冷却加快：每秒将所有技能冷却额外减少 2L tick。</li>
 *   <li>自动返还魔力：技能冷却跳升（同技能上一值 < 当前值且当前值 ≥ 10）时，
 *       返还 {@code 10%×L × initialManaCost}。</li>
 *   <li>攻击强度：{@link #damageMultiplier(ServerPlayer)} = 1 + 0.10×L。</li>
 *   <li>穿透防护：{@link #tryPierceForArea(ServerPlayer, ServerLevel, AABB)} 在区域内存在受保护玩家时
 *       消耗一次穿透额度；额度上限为 L，每 60 秒回复一次。</li>
 *   <li>自身状态延长：{@code overload}/{@code overload_ally}/{@code quantumized}
 *       通过监听 {@link MobEffectEvent.Added} 提高持续时间（1 + 0.12×L）。</li>
 *   <li>波及范围增加：{@link #rangeMultiplier(ServerPlayer)} = 1 + 0.08×L。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class NuclearPowerHandler {
    private NuclearPowerHandler() {}

    private static final String ABILITY_NAME = "nuclear_power";

    private static final float COOLDOWN_SPEED_PER_LEVEL = 0.10F;
    private static final float MANA_REFUND_PER_LEVEL = 0.10F;
    private static final float DAMAGE_BONUS_PER_LEVEL = 0.10F;
    private static final float RANGE_BONUS_PER_LEVEL = 0.08F;
    private static final float DURATION_BONUS_PER_LEVEL = 0.12F;

    /**
     * Charges are kept in the player's persistent tag rather than the static maps, so logout
     * cleanup leaves them untouched; a missing or zero timestamp marks a pool that was never
     * initialized.
     */
    private static final String TAG_PIERCE = "pud_np_pierce";
    private static final String TAG_PIERCE_LAST = "pud_np_pierce_last";
    /**
     * One charge is regained per 1200 game ticks.
     */
    private static final long PIERCE_REGEN_TICKS = 60L * 20L;

    private static final Set<String> STATUS_BOOSTABLE = Set.of("overload", "overload_ally", "quantumized");
    /**
     * Maps the key "playerUUID|effectId" to the game tick of the last boost; entries are removed
     * only at logout.
     */
    private static final Map<String, Long> DURATION_BOOSTED = new ConcurrentHashMap<>();
    private static final long DURATION_BOOST_WINDOW = 100L;

    /**
     * Per player, maps each ability key to the cooldown seen on the previous tick, which lets a
     * cast be spotted as an upward jump.
     */
    private static final Map<UUID, Map<String, Integer>> LAST_COOLDOWNS = new ConcurrentHashMap<>();

    public static int getLevel(ServerPlayer player) {
        if (player == null) return 0;
        try {
            // Any lookup failure or negative level reads as 0, so callers treat the player as
            // inactive.
            return Math.max(0, SkillEffectHandler.getAbilityLevel(player, ABILITY_NAME));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return getLevel(player) > 0;
    }

    public static float damageMultiplier(ServerPlayer player) {
        int l = getLevel(player);
        // Example: at L = 3 the damage multiplier is 1.3.
        return l <= 0 ? 1F : 1F + DAMAGE_BONUS_PER_LEVEL * l;
    }

    public static float rangeMultiplier(ServerPlayer player) {
        int l = getLevel(player);
        // Example: at L = 3 the range multiplier is 1.24.
        return l <= 0 ? 1F : 1F + RANGE_BONUS_PER_LEVEL * l;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int l = getLevel(player);
        if (l <= 0) return;
        long now = player.level().getGameTime();
        if (player.tickCount % 20 == 0) {
            accelerateCooldowns(player, l);
            regenPierce(player, l, now);
        }
        // This runs every tick so the stored baseline is at most one tick old; the once-per-second
        // cut above only lowers cooldowns, so it never looks like a cast.
        watchManaRefund(player, l);
    }

    private static void accelerateCooldowns(ServerPlayer player, int l) {
        try {
            MagicData md = MagicData.getData(player);
            if (md == null) return;
            // At L = 2 each pass removes 4 ticks; a cooldown of 3 is clamped to 0, and cooldowns
            // already at 0 are left alone.
            int reduce = 2 * l;
            for (DragonAbilityInstance inst : md.getAbilities().values()) {
                if (inst == null) continue;
                int cd = inst.cooldown();
                if (cd > 0) inst.setCooldown(Math.max(0, cd - reduce));
            }
        } catch (Throwable ignored) {}
    }

    private static void watchManaRefund(ServerPlayer player, int l) {
        try {
            MagicData md = MagicData.getData(player);
            if (md == null) return;
            Map<String, Integer> prev = LAST_COOLDOWNS.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
            for (Map.Entry<ResourceKey<DragonAbility>, DragonAbilityInstance> e : md.getAbilities().entrySet()) {
                DragonAbilityInstance inst = e.getValue();
                if (inst == null) continue;
                // Uses the registry key's identifier when present and falls back to the instance
                // id, so each ability keeps a stable entry in the baseline map.
                String key = e.getKey() != null ? e.getKey().identifier().toString() : inst.id();
                int cd = inst.cooldown();
                Integer old = prev.get(key);
                // The first sighting of an ability only records a baseline and gives no refund.
                // Example: the cooldown jumps from 0 to 100, the initial cost is 20 and L = 2, so
                // 20 × 0.10 × 2 = 4 mana is returned. Rises that end below 10 are ignored.
                if (old != null && cd > old && cd >= 10) {
                    float cost = initialManaCost(inst);
                    float refund = cost * MANA_REFUND_PER_LEVEL * l;
                    // Abilities whose initial cost resolves to 0 fall under this threshold and
                    // leave mana unchanged.
                    if (refund > 0.01F) {
                        md.setCurrentMana(md.getCurrentMana() + refund);
                    }
                }
                // The cooldown is stored on every tick, whether or not a refund happened, so the
                // next comparison is always against the previous tick.
                prev.put(key, cd);
            }
        } catch (Throwable ignored) {}
    }

    private static float initialManaCost(DragonAbilityInstance inst) {
        try {
            DragonAbility a = inst.value();
            if (a == null || a.activation() == null) return 0F;
            // The cost is read at the instance's current level; negative costs and any failure
            // count as 0, which means no refund.
            return Math.max(0F, a.activation().getInitialManaCost(inst.level()));
        } catch (Throwable ignored) {
            return 0F;
        }
    }

    private static void regenPierce(ServerPlayer player, int l, long now) {
        CompoundTag tag = player.getPersistentData();
        long last = tag.getLongOr(TAG_PIERCE_LAST, 0L);
        // On first use the pool is filled to L and the regen clock starts now.
        if (last <= 0L) {
            tag.putInt(TAG_PIERCE, l);
            tag.putLong(TAG_PIERCE_LAST, now);
            return;
        }
        int cur = Math.max(0, tag.getIntOr(TAG_PIERCE, 0));
        if (cur >= l) {
            // While the pool is full the clock keeps moving to now, so regeneration after spending
            // counts from the last time the pool was seen full.
            tag.putLong(TAG_PIERCE_LAST, now);
            return;
        }
        long elapsed = now - last;
        // Only whole periods count. Example: L = 3, 0 charges, 2500 ticks elapsed gives 2 charges,
        // and the clock advances 2400 ticks so the leftover 100 ticks still count toward the next
        // charge.
        long gained = elapsed / PIERCE_REGEN_TICKS;
        if (gained > 0) {
            int next = (int) Math.min(l, cur + gained);
            tag.putInt(TAG_PIERCE, next);
            // Once the cap is reached, the clock is set to now, since leftover time no longer
            // matters.
            tag.putLong(TAG_PIERCE_LAST, next >= l ? now : last + gained * PIERCE_REGEN_TICKS);
        }
    }

    /** 返回剩余穿透额度。 */
    public static int getPierceCharges(ServerPlayer player) {
        if (player == null) return 0;
        // Returns 0 until the pool has been initialized by regenPierce or tryPierceForArea.
        return Math.max(0, player.getPersistentData().getIntOr(TAG_PIERCE, 0));
    }

    /**
     * 区域内存在受保护玩家时尝试消耗一次穿透额度。
     * @return true 表示本次穿透已生效，false 表示区域内无受保护玩家、无额度或未学习该技能
     */
    public static boolean tryPierceForArea(ServerPlayer player, ServerLevel level, AABB area) {
        if (player == null || level == null || area == null) return false;
        int l = getLevel(player);
        if (l <= 0) return false;
        try {
            // The check for protected players comes before any charge is read, so no charge is
            // spent when no protected player is in the area.
            boolean hasProtected = !level.getEntitiesOfClass(LivingEntity.class, area, TargetFilter::isProtectedPlayer).isEmpty();
            if (!hasProtected) return false;
            CompoundTag tag = player.getPersistentData();
            // This repeats the lazy initialization from regenPierce, so a pierce can succeed
            // before the player's first once-per-second tick.
            if (tag.getLongOr(TAG_PIERCE_LAST, 0L) <= 0L) {
                tag.putInt(TAG_PIERCE, l);
                tag.putLong(TAG_PIERCE_LAST, level.getGameTime());
            }
            int cur = Math.max(0, tag.getIntOr(TAG_PIERCE, 0));
            if (cur <= 0) return false;
            tag.putInt(TAG_PIERCE, cur - 1);
            int remaining = cur - 1;
            player.sendOverlayMessage(Component.translatable(
                    "message.pud.nuclear_power.pierce", remaining));
            Pu_Dragon.LOGGER.debug("[核动力] 穿透防护过滤生效: 玩家={}, 剩余额度={}", player.getName().getString(), remaining);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        int l = getLevel(target);
        if (l <= 0) return;
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        Identifier rl = inst.getEffect().unwrapKey().map(k -> k.identifier()).orElse(null);
        // Only effects in the pu_dragon namespace whose path is in STATUS_BOOSTABLE go on to be
        // extended.
        if (rl == null || !"pu_dragon".equals(rl.getNamespace())) return;
        if (!STATUS_BOOSTABLE.contains(rl.getPath())) return;
        if (inst.getDuration() <= 0) return;
        if ("quantumized".equals(rl.getPath())) {
            // This call comes before the window check, so it is reached on every qualifying
            // quantumized add.
            PuDragonAchievementHandler.onQuantumProc(target);
        }
        // 重新添加延长后的效果会再次触发本事件，窗口期内不重复延长
        String cdKey = target.getUUID().toString() + "|" + rl;
        long now = target.level().getGameTime();
        Long prev = DURATION_BOOSTED.get(cdKey);
        if (prev != null && now - prev < DURATION_BOOST_WINDOW) return;
        DURATION_BOOSTED.put(cdKey, now);
        // Example: 200 ticks at L = 2 becomes 200 × 1.24 = 248; fractions are truncated.
        int newDuration = (int) (inst.getDuration() * (1F + DURATION_BONUS_PER_LEVEL * l));
        MobEffectInstance boosted = new MobEffectInstance(
                inst.getEffect(),
                newDuration,
                inst.getAmplifier(),
                inst.isAmbient(),
                inst.isVisible(),
                inst.showIcon()
        );
        // The swap goes through the server's task queue, so the remove and re-add happen outside
        // this event call; the re-add raises this event again and is stopped by the 100-tick
        // window.
        target.level().getServer().schedule(new TickTask(target.level().getServer().getTickCount(), () -> {
            target.removeEffect(inst.getEffect());
            target.addEffect(boosted);
        }));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // The cooldown baseline is dropped, so after the next login the first observed cooldown of
        // each ability again gives no refund.
        LAST_COOLDOWNS.remove(id);
        try {
            String key = id + "|";
            // The "uuid|" prefix matches every boosted-effect key belonging to this player.
            DURATION_BOOSTED.keySet().removeIf(k -> k.startsWith(key));
        } catch (Throwable ignored) {}
    }
}
