// Stand-in for Minecraft's EntityRenderDispatcher: holds the renderer made for each entity type and the camera distance (from the local player's eyes); draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new EntityRendererProvider.Context(this)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    /** Squared distance from the camera, which is at the local player's eyes. */
    public double distanceToSqr(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the origin when there is no player; the game reads the actual camera.
        Vec3 cam = mc.player != null ? mc.player.getEyePosition() : Vec3.ZERO;
        return entity.distanceToSqr(cam.x, cam.y, cam.z);
    }
}
