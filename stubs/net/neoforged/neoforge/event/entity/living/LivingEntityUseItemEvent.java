// Stand-in for NeoForge's LivingEntityUseItemEvent: item use by a living entity; Start sets its duration, Finish when the use completes.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    /** The duration the use starts with; a negative one does not start it. */
    public static class Start extends LivingEntityUseItemEvent {
        private int duration;

        public Start(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item);
            this.duration = duration;
        }

        public int getDuration() { return duration; }
        public void setDuration(int duration) { this.duration = duration; }
    }

    /** The item is a copy of the stack as it was before use; the result stack goes back into the hand. */
    public static class Finish extends LivingEntityUseItemEvent {
        private final ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, ItemStack result) {
            super(entity, item);
            this.result = result;
        }

        public ItemStack getResultStack() { return result; }
    }
}
