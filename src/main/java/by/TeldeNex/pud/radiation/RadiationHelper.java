/*
 * Controls the radiation effect's amplifier and duration, and keeps a per-entity timestamp of the
 * last dose. irradiate runs on the server side only. It starts the effect at amplifier 0, or
 * raises an existing one by 1 up to MAX_AMPLIFIER, may raise a player's RadiationManager value,
 * and then records the game time. decayOneLayer, called from RadiationDecayHandler, lowers the
 * amplifier by one, or at amplifier 0 shortens or removes the effect. The decay handler then
 * records the time again through markLastApply.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.OverloadStackManager;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * 辐射施加工具。
 * <ul>
 *   <li>{@link #irradiate}：施加/续充 radiation 效果，已有效果时放大度 +1。</li>
 *   <li>{@link #decayOneLayer}：由衰减处理器在 5 秒未收到新辐射时调用，放大度 -1。</li>
 * </ul>
 */
public final class RadiationHelper {

    private RadiationHelper() {}

    /** 额外 NBT 标签：记录“上次被施加辐射”的游戏刻，用于判断是否可触发衰减。 */
    private static final String TAG_LAST_APPLY = "pu_dragon_rad_last";

    /** 放大度上限。 */
    public static final int MAX_AMPLIFIER = 4;

    /**
     * 对目标施加辐射效果。
     *
     * @param caster 施加者
     * @param level  技能等级（最低按 1 计），每级在 baseDuration 上叠加 40 刻
     * @param baseDurationTicks 基础持续时间（最低 60 刻）
     */
    public static void irradiate(LivingEntity target, Entity caster, int level, int baseDurationTicks) {
        if (target == null || target.level().isClientSide()) return;
        if (!target.isAlive()) return;
        if (level < 1) level = 1;
        // Example: level 2 with a base of 30 gives max(60, 30) + 80 = 140 ticks.
        int duration = Math.max(60, baseDurationTicks) + level * 40;
        Holder<MobEffect> radEffect = ModEffects.radiationHolder();
        MobEffectInstance existing = target.getEffect(radEffect);
        int amp;
        int dur;
        if (existing == null) {
            amp = 0;
            dur = duration;
        } else {
            // 叠加 +1 放大度（升阶），持续时间在原有基础上再加一段 —— 不清空原有状态
            amp = Math.min(MAX_AMPLIFIER, existing.getAmplifier() + 1);
            // The new duration is the longer of the remaining and the fresh duration, plus 20. For
            // example, 50 ticks left against 140 fresh gives 160 ticks.
            dur = Math.max(existing.getDuration(), duration) + 20;
        }
        // The last three arguments are ambient false, particles hidden, and icon shown.
        target.addEffect(new MobEffectInstance(radEffect, dur, amp, false, false, true));
        // 同步提高玩家辐射值（钚龙、免疫者与创造/旁观模式除外）
        tryBoostPlayerRadiation(target, level);
        // Recording the time after every dose restarts the 100-tick wait that the decay handler
        // checks.
        markLastApply(target);
    }

    /** 按技能等级提高玩家辐射值。 */
    private static void tryBoostPlayerRadiation(LivingEntity target, int level) {
        if (!(target instanceof ServerPlayer player)) return;
        try {
            if (PlutoniumDragonEvents.isPlutoniumDragon(player)) return;
            if (OverloadStackManager.isOverloadImmune(player)) return;
            if (player.isCreative() || player.isSpectator()) return;
            // 基础增量：每级 +4，最低 4
            int baseIncrease = Math.max(4, level * 4);
            // 应用抗辐射减免
            float protection = PlutoniumDragonEvents.getRadiationProtection(player);
            int adjusted = Math.round(baseIncrease * (1.0f - protection));
            if (adjusted <= 0) return;
            int current = RadiationManager.getRadiationLevel(player);
            RadiationManager.setRadiationLevel(player, Math.min(100, current + adjusted));
        } catch (Throwable ignored) {
        }
    }

    /** 记录“最后一次被辐射”时刻（供衰减器判断是否已足够久未收到新辐射）。 */
    public static void markLastApply(LivingEntity target) {
        // The time is read from the target's current level.
        target.getPersistentData().putLong(TAG_LAST_APPLY, target.level().getGameTime());
    }

    /** 读取最后一次施加辐射时刻（返回 0 表示没有记录，不触发衰减）。 */
    public static long getLastApplyTick(LivingEntity target) {
        return target.getPersistentData().getLongOr(TAG_LAST_APPLY, 0L);
    }

    /** 由衰减器每次命中时调用：放大度 -1，最低 0；若 0 仍有更长时间则直接缩短持续。 */
    public static void decayOneLayer(LivingEntity target) {
        Holder<MobEffect> radEffect = ModEffects.radiationHolder();
        MobEffectInstance existing = target.getEffect(radEffect);
        if (existing == null) return;
        if (existing.getAmplifier() > 0) {
            target.removeEffect(radEffect);
            // The old instance is removed first so the lower one takes its place. At least 100
            // ticks are kept, so 30 ticks left at amplifier 2 becomes 100 ticks at amplifier 1.
            target.addEffect(new MobEffectInstance(radEffect, Math.max(100, existing.getDuration()),
                existing.getAmplifier() - 1, false, false, true));
        } else {
            // 已经到 0 级 -> 再衰减则缩短时间直至消失
            int dur = existing.getDuration();
            // Example: 250 ticks left becomes 150. At 200 ticks or fewer the effect is removed
            // outright.
            if (dur > 200) {
                target.removeEffect(radEffect);
                target.addEffect(new MobEffectInstance(radEffect, dur - 100, 0, false, false, true));
            } else {
                target.removeEffect(radEffect);
            }
        }
    }
}
