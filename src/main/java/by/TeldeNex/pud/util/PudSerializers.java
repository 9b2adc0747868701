/*
 * Registers an entity data serializer for Optional<UUID> under the name optional_uuid in the
 * pu_dragon namespace, through a deferred register.
 */
package by.TeldeNex.pud.util;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class PudSerializers {
    private PudSerializers() {}

    /**
     * Entries reach the registry only once this DeferredRegister is registered on the mod event
     * bus.
     */
    public static final DeferredRegister<EntityDataSerializer<?>> SERIALIZERS = 
        DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "pu_dragon");

    // 基于 ByteBufCodecs.optional 包装 UUID 的流编解码器
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType(
        ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC)
    );

    static {
        // The static block adds the entry when the class is initialized, so touching SERIALIZERS
        // is enough to queue it. The supplier returns the same instance as OPTIONAL_UUID.
        SERIALIZERS.register("optional_uuid", () -> OPTIONAL_UUID);
    }
}
