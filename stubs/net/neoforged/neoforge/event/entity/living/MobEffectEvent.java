// Stand-in for NeoForge's MobEffectEvent: effect checks (Applicable), additions, removals and expiries on a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Asked before an effect is added; DO_NOT_APPLY keeps it off, DEFAULT leaves it to the entity. */
    public static class Applicable extends MobEffectEvent {
        public enum Result { APPLY, DO_NOT_APPLY, DEFAULT }

        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }

        public void setResult(Result result) { this.result = result; }
        public Result getResult() { return result; }
    }

    /**
     * This stub holds no old effect instance, unlike NeoForge's Added event.
     */
    public static class Added extends MobEffectEvent {
        private final Entity effectSource;

        public Added(LivingEntity entity, MobEffectInstance effectInstance, Entity effectSource) {
            super(entity, effectInstance);
            this.effectSource = effectSource;
        }

        public Entity getEffectSource() { return effectSource; }
    }

    public static class Remove extends MobEffectEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Remove(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }
        /**
         * Reads the effect from the instance, so a null instance throws; NeoForge stores the
         * effect separately and allows that.
         */
        public Holder<MobEffect> getEffect() { return getEffectInstance().getEffect(); }
    }

    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }
    }
}
