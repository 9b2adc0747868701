package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Усиление скилл-дерева, пока у плутоний-дракона есть радиация:
 * 1. Скилл-эффекты из STATUS_BOOSTABLE держатся длиннее (+до 60%).
 * 2. Cooldown скиллов тикает быстрее (до +30%).
 * 3. Часть потраченной маны скиллов возвращается (до 50%).
 * 
 * Сила усиления пропорциональна радиации (0–100). 0 радиации → никаких бонусов.
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class RadiationSkillPowerHandler {

    /** Статусы pu_dragon, длительность которых продлевается пропорционально радиации. */
    private static final Set<String> STATUS_BOOSTABLE =
            Set.of("overload", "overload_ally", "quantumized");

    /**
     * At factor 1 the boosts hit these caps; each is scaled linearly by factor, e.g. radiation 50
     * gives 15%, 25% and 30%.
     */
    private static final float COOLDOWN_SPEED_MAX = 0.30f; // 30%
    private static final float MANA_REFUND_MAX    = 0.50f; // 50%
    private static final float DURATION_BONUS_MAX = 0.60f; // 60%

    /** uuid → набор cooldown-ов с прошлого тика (initialized lazy). */
    private static final Map<UUID, Map<String, Integer>> LAST_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Хранит ключ "игрок|эффект" → игровое время момента, когда был
     * применён boosted effect. Защита от каскадного стэкинга.
     */
    private static final Map<String, Long> DURATION_BOOSTED = new ConcurrentHashMap<>();

    /**
     * 100 game ticks; a second boost of the same effect on the same player inside this window is
     * skipped, so re-adding the boosted instance does not boost it again.
     */
    private static final long DURATION_BOOST_WINDOW = 100L; // 5 секунд (100 тиков)

    private RadiationSkillPowerHandler() {}

    /** ∈ [0, 1] — сколько активно буста. 0 при отсутствии радиации. */
    public static float factor(ServerPlayer player) {
        // Zero means no boost, so every handler returns early for non-dragons or players without
        // radiation.
        if (player == null) return 0f;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return 0f;
        int rad = RadiationManager.getRadiationLevel(player);
        if (rad <= 0) return 0f;
        // Radiation 250 still yields 1; radiation 37 yields 0.37.
        return Math.min(1f, rad / 100f);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        float f = factor(player);
        if (f <= 0) return;

        // 1. Cooldown reduction — раз в секунду, на каждый активный ability.
        if (player.tickCount % 20 == 0) {
            accelerateCooldowns(player, f);
        }

        // 2. Mana refund — каждый тик смотрим изменение cooldown vs значение
        //    прошлого тика. Как только вырос → считаем ability только что был
        //    применён, возвращаем долю маны за cast.
        watchManaRefund(player, f);
    }

    // ==================== 1. Cooldown reduction ====================

    private static void accelerateCooldowns(ServerPlayer player, float f) {
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null) return;

            // Раз в секунду снимаем до 6 лишних тиков cooldown,
            // т.е. при factor=1 cooldown идёт на 30% быстрее.
            int extra = Math.round(6f * f);
            if (extra <= 0) return;

            for (DragonAbilityInstance instance : magic.getAbilities().values()) {
                if (instance == null) continue;
                int cd = instance.cooldown();
                if (cd > 0) {
                    // Clamped at 0 so a cooldown never goes negative.
                    instance.setCooldown(Math.max(0, cd - extra));
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    // ==================== 2. Mana refund ====================

    private static void watchManaRefund(ServerPlayer player, float f) {
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null) return;

            // The per-player map is created on first tick and lives until logout.
            Map<String, Integer> prev = LAST_COOLDOWNS.computeIfAbsent(player.getUUID(), k -> new HashMap<>());

            for (Map.Entry<ResourceKey<DragonAbility>, DragonAbilityInstance> e : magic.getAbilities().entrySet()) {
                DragonAbilityInstance instance = e.getValue();
                if (instance == null) continue;

                // ключ: id из ResourceKey, иначе instance.id()
                String key = e.getKey() != null ? e.getKey().identifier().toString() : instance.id();
                int cd = instance.cooldown();
                Integer old = prev.get(key);

                // The first tick for an ability only records a baseline. A rise to at least 10
                // counts as a cast; smaller rises are ignored.
                if (old != null && cd > old && cd >= 10) {
                    // cooldown вырос — значит только что применили ability.
                    float cost = initialManaCost(instance);
                    // Example: cost 20, factor 0.5 gives 20 * 0.5 * 0.5 = 5 mana back.
                    float refund = cost * MANA_REFUND_MAX * f;
                    if (refund > 0.01f) {
                        magic.setCurrentMana(magic.getCurrentMana() + refund);
                    }
                }
                // Stored after every check, including after this handler lowers cooldowns, so the
                // next tick compares against the current value.
                prev.put(key, cd);
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private static float initialManaCost(DragonAbilityInstance instance) {
        try {
            DragonAbility ability = instance.value();
            if (ability == null || ability.activation() == null) return 0f;
            // Any failure or negative cost yields 0, so no refund is given.
            return Math.max(0f, ability.activation().getInitialManaCost(instance.level()));
        } catch (Throwable ignore) {
            return 0f;
        }
    }

    // ==================== 3. Longer status durations ====================

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        float f = factor(target);
        if (f <= 0) return;

        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null || inst.getDuration() <= 0) return;

        // Only our own pu_dragon statuses
        Identifier rl = inst.getEffect().unwrapKey()
                .map(k -> k.identifier())
                .orElse(null);
        // Only effects registered under pu_dragon and named in STATUS_BOOSTABLE are lengthened.
        if (rl == null || !"pu_dragon".equals(rl.getNamespace())) return;
        if (!STATUS_BOOSTABLE.contains(rl.getPath())) return;

        // Cooldown: prevent cascading stacks — 1 boost per effect per 5 sec
        String key = target.getUUID() + "|" + rl;
        long now = target.level().getGameTime();
        Long last = DURATION_BOOSTED.get(key);
        if (last != null && now - last < DURATION_BOOST_WINDOW) return;
        // The time is recorded before the replacement runs, so the addEffect below falls inside
        // the window and is not boosted again.
        DURATION_BOOSTED.put(key, now);

        // Example: 200 ticks at factor 1 become 200 * 1.6 = 320; the cast truncates.
        int boosted = (int) (inst.getDuration() * (1.0f + DURATION_BONUS_MAX * f));
        MobEffectInstance boostedInst = new MobEffectInstance(
                inst.getEffect(), boosted, inst.getAmplifier(),
                inst.isAmbient(), inst.isVisible(), inst.showIcon()
        );

        // Replace the effect later on the server thread
        target.level().getServer().schedule(new TickTask(target.level().getServer().getTickCount(), () -> {
            target.removeEffect(inst.getEffect());
            target.addEffect(boostedInst);
        }));
    }

    /** Очищаем всё при logout */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        LAST_COOLDOWNS.remove(id);
        // Clean duration cooldown keys for this player
        try {
            String prefix = id + "|";
            // Keys are "uuid|effect", so the uuid plus separator prefix matches only this player's
            // entries.
            DURATION_BOOSTED.keySet().removeIf(k -> k.startsWith(prefix));
        } catch (Throwable ignore) {
            // ignore
        }
    }
}
