// Stand-in for Minecraft's EntityDataAccessor: id (per class hierarchy) + serializer, used as map key in SynchedEntityData.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
