/*
 * Works as a pair with PlayerPreDeathGuardMixin: this mixin covers the LivingEntity
 * implementation, and the shadowed dead field together with isDeadOrDying decides whether the hit
 * is skipped.
 */
package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 防御性 mixin：拦截 LivingEntity.actuallyHurt 内部的 Guava 前提校验。
 *
 * <p>当实体在校验前已死亡或濒死时，跳过本次伤害结算。</p>
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityPreDeathGuardMixin {

    /**
     * Shadowed so the raw dead flag can be checked alongside isDeadOrDying; if either is true, the
     * rest of the method is cancelled.
     */
    @Shadow protected boolean dead;

    /** 防止日志刷屏：警告每 10 秒最多打印一次。 */
    private static long pud$lastGuardWarnMs = 0L;

    /**
     * 在 actuallyHurt 内部调用 Preconditions.checkArgument 之前注入。
     *
     * <p>当此实体已死或濒死时，取消 actuallyHurt 的剩余部分（{@link CallbackInfo#cancel()}）。</p>
     */
    @Inject(
            method = "actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/google/common/base/Preconditions;checkArgument(ZLjava/lang/Object;)V"),
            cancellable = true)
    private void pud$guardPreDeathKill(ServerLevel level, DamageSource source, float dmg, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Cancelling means that neither the checkArgument call nor anything after it in
        // actuallyHurt runs for this hit.
        if (this.dead || self.isDeadOrDying()) {
            long now = System.currentTimeMillis();
            // The timestamp is static, so the 10-second window is shared by all living entities:
            // within one window only the first dead-entity hit logs, yet every such hit is
            // cancelled. Starting at 0 means the first occurrence always logs.
            if (now - pud$lastGuardWarnMs > 10_000L) {
                pud$lastGuardWarnMs = now;
                Pu_Dragon.LOGGER.warn("[安全阀] 实体 {} 在 LivingDamageEvent.Pre 处理期间已处于死亡状态；已跳过本次伤害结算（数值 {}）",
                        self.getType(), dmg);
            }
            ci.cancel();
        }
    }
}
