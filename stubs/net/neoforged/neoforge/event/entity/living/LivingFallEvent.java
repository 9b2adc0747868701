// Stand-in for NeoForge's LivingFallEvent: posted when a living entity lands; cancel prevents fall damage.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingFallEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    public LivingFallEvent(LivingEntity entity) { super(entity); }
}
