/*
 * Runs a two-step tactical nuke: a skill cast arms the player, and a later fire request spawns the
 * nuke arrow. Arming comes from the player tick seeing the marker tag or from a direct onSkillCast
 * call. It is rate-limited through LAST_TRIGGER_TICK and stamped into PENDING with the game time,
 * and the client is told the strike is ready. Timeouts, deaths and successful fires each remove
 * the PENDING entry and send a not-ready packet. fire derives damage and a reference range from
 * the skill level, aims using StrikeTargeting and announces the launch nearby, while logout clears
 * both maps.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.TacticalNukeArrowEntity;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModSounds;
import by.TeldeNex.pud.util.LocalBroadcast;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 战术核弹「就绪—发射」两阶段处理器。
 *
 * <h2>设计要点</h2>
 * <ul>
 *   <li><b>基于玩家 tick 检测就绪信号</b>：玩家身上出现
 *       {@code pu_dragon_tactical_nuke} tag 时进入就绪态，写入 {@link #PENDING} 并通知客户端。</li>
 *   <li><b>发射</b>：{@link #onFireRequest} 在就绪态内生成并发射 {@link TacticalNukeArrowEntity}。</li>
 *   <li><b>冷却</b>：100 tick 内同一玩家不能再次就绪。</li>
 *   <li><b>超时机制</b>：就绪后 600 tick 内若未发射，自动取消就绪态。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon")
public class TacticalNukeHandler {
    /** 玩家身上的"就绪"标志 tag */
    private static final String TAG = "pu_dragon_tactical_nuke";

    /** 核弹基础伤害（1 级）。 */
    private static final float BASE_DAMAGE = 520.0f;
    /** 每提升一级增加的伤害。 */
    private static final float DAMAGE_PER_LEVEL = 210.0f;
    /** 等级 1 时的参考范围。 */
    private static final float RANGE_REF_BASE = 80.0f;
    /** 每提升一级范围增加。 */
    private static final float RANGE_REF_PER_LEVEL = 40.0f;

    /** 就绪态超时（600 tick）。 */
    public static final long READY_TIMEOUT = 600L;

    /** 上次触发时间记录（用于冷却逻辑） */
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();
    /** 100 tick 冷却 */
    private static final long MIN_INTERVAL_TICKS = 100L;

    /**
     * 就绪玩家集合：{@code playerUUID -> 就绪开始 tick}。
     */
    private static final Map<UUID, Long> PENDING = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.level();
        long now = level.getGameTime();

        // ① 处理已就绪但超时未发射的玩家：主动通知客户端清状态
        Long pendingSince = PENDING.get(sp.getUUID());
        if (pendingSince != null) {
            // The comparison is strict: if the player is armed at tick 1000, the state still holds
            // at 1600 and expires at 1601.
            boolean timedOut = (now - pendingSince) > READY_TIMEOUT;
            // A dead player loses the armed state at once, but only a living player gets the
            // timeout overlay message.
            if (!sp.isAlive() || timedOut) {
                PENDING.remove(sp.getUUID());
                ModNetwork.sendStrikeReady(sp, false);
                if (sp.isAlive() && timedOut) {
                    sp.sendOverlayMessage(Component.translatable("message.pud.tactical_nuke.timeout"));
                }
            }
        }

        // ② 检测就绪 tag
        if (!sp.entityTags().contains(TAG)) return;
        // Removing the tag first makes it a one-shot signal; it is consumed even when the cooldown
        // then rejects the cast.
        sp.removeTag(TAG);
        onSkillCast(sp);
    }

    /**
     * 技能施放通知（Java 侧入口） —— 给外部直接调用保留，与 tag 检测走同一逻辑。
     * 实际入口是 {@link #onPlayerTick} 中的 tag 检测。
     */
    public static void onSkillCast(ServerPlayer player) {
        long now = player.level().getGameTime();

        Long last = LAST_TRIGGER_TICK.get(player.getUUID());
        // Within 100 ticks of the last accepted cast, the request is ignored and any existing
        // PENDING entry is left untouched. Example: after a cast at 2000, a retry at 2099 is
        // dropped and one at 2100 passes.
        if (last != null && (now - last) < MIN_INTERVAL_TICKS) {
            Pu_Dragon.LOGGER.debug("战术核弹就绪刷新被去重拦截: {}", player.getName().getString());
            return;
        }
        // Only accepted casts refresh the cooldown stamp, so rejected retries do not extend the
        // wait; the following put also replaces any earlier start tick, which restarts the
        // 600-tick window.
        LAST_TRIGGER_TICK.put(player.getUUID(), now);

        // 就绪态：写入 PENDING 集合 + 通知客户端 + 玩家消息
        PENDING.put(player.getUUID(), now);
        ModNetwork.sendStrikeReady(player, true);

        // 消息：根据当前指向目标（实体/坐标/无）给出精确反馈
        StrikeTargeting.Resolution res = StrikeTargeting.resolve(player);
        Component msg;
        if (res.hasEntity()) {
            msg = Component.translatable("message.pud.tactical_nuke.ready_target",
                    res.entity().getName().getString());
        } else if (res.hasCoords()) {
            // Coordinates are floored to whole blocks for the message, so -0.5 shows as -1.
            msg = Component.translatable("message.pud.tactical_nuke.ready_coords",
                    (int) Math.floor(res.coords()[0]), (int) Math.floor(res.coords()[1]));
        } else {
            msg = Component.translatable("message.pud.tactical_nuke.ready");
        }
        player.sendSystemMessage(msg);

        Pu_Dragon.LOGGER.info("战术核弹已就绪: {}（指向: {}），等待左键发射",
                player.getName().getString(), StrikeTargeting.describe(player));
    }

    /**
     * 左键触发发射。守卫就绪态后真正生成 {@link TacticalNukeArrowEntity}。
     */
    public static void onFireRequest(ServerPlayer player) {
        Long since = PENDING.get(player.getUUID());
        if (since == null) {
            // 不在就绪态 —— 通知客户端确保状态同步清理
            ModNetwork.sendStrikeReady(player, false);
            return;
        }
        long now = player.level().getGameTime();
        // The timeout is tested here too because a request can arrive before the tick handler has
        // expired the entry; an expired request disarms without firing.
        if (now - since > READY_TIMEOUT) {
            PENDING.remove(player.getUUID());
            ModNetwork.sendStrikeReady(player, false);
            return;
        }

        // 真正执行射击 + 清除状态
        PENDING.remove(player.getUUID());
        ModNetwork.sendStrikeReady(player, false);
        // The state is cleared before fire, so a second request for the same arming finds no entry
        // and cannot launch again.
        fire(player);
    }

    /** 实际生成并发射战术核弹。 */
    private static void fire(ServerPlayer player) {
        ServerLevel level = player.level();
        int skillLevel = SkillEffectHandler.getAbilityLevel(player, "tactical_nuke");
        // A missing or non-positive level falls back to level 1, so the formulas never go below
        // their base values.
        if (skillLevel <= 0) skillLevel = 1;

        // The config scale is floored at 0.1, so a zero or negative setting still leaves 10%
        // damage.
        float nukeScale = (float) Math.max(0.1, ModConfig.nukeDamageScale);
        // Example at level 3 with scale 1: damage 520 + 2 * 210 = 940, range reference 80 + 2 * 40
        // = 160.
        float damage = (BASE_DAMAGE + (skillLevel - 1) * DAMAGE_PER_LEVEL) * nukeScale;
        float rangeRef = RANGE_REF_BASE + (skillLevel - 1) * RANGE_REF_PER_LEVEL;
        // The cap is scaled as well, so it binds only from level 11 on: 520 + 10 * 210 = 2620 is
        // cut to 2600 times the scale. Range has no cap.
        if (damage > 2600.0f * nukeScale) damage = 2600.0f * nukeScale; // 伤害上限

        // 解析统一指向目标：实体（动态跟随） / 坐标（锁定落点） / 无
        StrikeTargeting.Resolution res = StrikeTargeting.resolve(player);

        // 生成核弹箭实体，朝玩家视角方向飞行
        TacticalNukeArrowEntity arrow = new TacticalNukeArrowEntity(
                ModEntities.TACTICAL_NUKE_ARROW.get(), level);
        Vec3 look = player.getLookAngle();
        arrow.setSkillLevel(skillLevel);
        arrow.shoot(player, look, damage, rangeRef);

        // 实体指向优先：动态跟随；仅在目标无效时退到坐标指向
        if (res.hasEntity() && res.entity().isAlive()) {
            arrow.setHomingEntity(res.entity());
        } else if (res.hasCoords()) {
            // This branch is reached only when no entity was resolved, since Resolution fills at
            // most one field. A resolved entity that is no longer alive therefore leaves the arrow
            // with neither homing nor a strike point.
            double[] c = res.coords();
            Vec3 point = StrikeTargeting.surfacePos(player, c[0], c[1]);
            arrow.setStrikePoint(point);
        }

        // Targeting is configured on the arrow before it is added to the level.
        level.addFreshEntity(arrow);

        // 音效与广播
        Pu_Dragon.LOGGER.info("战术核弹发射: {} 等级 {} 伤害 {} (指向: {})",
                player.getName().getString(), skillLevel, damage, StrikeTargeting.describe(player));

        MutableComponent msg = Component.translatable("message.pud.tactical_nuke.trigger",
                player.getName().getString());
        // The message and the siren both go out from the arrow's spawn position within radius 128;
        // the siren plays one block higher.
        LocalBroadcast.message(level, arrow.getX(), arrow.getY(), arrow.getZ(), 128, msg);

        LocalBroadcast.sound(level, arrow.getX(), arrow.getY() + 1, arrow.getZ(), 128,
                ModSounds.AIR_RAID_SIREN.get(), SoundSource.AMBIENT, 1.0f);
    }

    /**
     * 保留旧入口以兼容其他调用点 —— 实际行为不再"直接发射"，而是设为就绪态。
     * @deprecated 新代码请走 {@link #onSkillCast(ServerPlayer)}
     */
    @Deprecated
    public static void launchTacticalNuke(ServerPlayer player) {
        // This only arms the strike; a fire request is still needed to launch.
        onSkillCast(player);
    }

    /**
     * 清理下线玩家的就绪态与冷却表 —— 防止 ID 集合内存泄露。
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops both entries without sending a not-ready packet, so a returning player
        // starts unarmed and free of cooldown.
        if (event.getEntity() instanceof ServerPlayer sp) {
            LAST_TRIGGER_TICK.remove(sp.getUUID());
            PENDING.remove(sp.getUUID());
        }
    }
}
