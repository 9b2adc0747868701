/*
 * Mirrors the living-entity guard for Player.actuallyHurt. Before the Guava argument check inside
 * that method, a player that isDeadOrDying has the rest of the damage handling cancelled, and a
 * rate-limited warning names the player.
 */
package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 防御性 mixin：拦截 Player.actuallyHurt 内部的 Guava 前提校验。
 *
 * <p>{@link LivingEntityPreDeathGuardMixin} 拦截的是父类实现；Player 重写了 actuallyHurt，
 * 所以需要独立的 Mixin，但原理相同。</p>
 */
@Mixin(Player.class)
public abstract class PlayerPreDeathGuardMixin {

    /** 防止日志刷屏：警告每 10 秒最多打印一次。 */
    private static long pud$lastPlayerGuardWarnMs = 0L;

    /**
     * Unlike the living-entity guard, only isDeadOrDying is checked here, because the dead field
     * is not shadowed in this mixin.
     */
    @Inject(
            method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/google/common/base/Preconditions;checkArgument(ZLjava/lang/Object;)V"),
            cancellable = true)
    private void pud$guardPreDeathKill(ServerLevel level, DamageSource source, float dmg, CallbackInfo ci) {
        Player self = (Player) (Object) this;
        if (self.isDeadOrDying()) {
            long now = System.currentTimeMillis();
            // Uses its own static timestamp, so player warnings are throttled separately from the
            // living-entity ones, and both can log within the same 10 seconds.
            if (now - pud$lastPlayerGuardWarnMs > 10_000L) {
                pud$lastPlayerGuardWarnMs = now;
                Pu_Dragon.LOGGER.warn("[安全阀] 玩家 {} 在 LivingDamageEvent.Pre 处理期间已处于死亡状态；已跳过本次伤害结算（数值 {}）",
                        self.getScoreboardName(), dmg);
            }
            ci.cancel();
        }
    }
}
