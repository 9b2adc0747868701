// Stand-in for NeoForge's EntityJoinLevelEvent: posted when an entity is added to a level; cancel keeps it out.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityJoinLevelEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    public EntityJoinLevelEvent(Entity entity) { super(entity); }
}
