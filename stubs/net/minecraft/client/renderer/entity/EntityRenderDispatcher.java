// Stand-in for Minecraft's EntityRenderDispatcher: holds the renderer made for each entity type and runs extract + submit for an entity; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    /** Camera position for distance checks; when null, the local player's eye position is used. */
    public Vec3 cameraPos;

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new EntityRendererProvider.Context(this)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    public double distanceToSqr(Entity entity) {
        Vec3 cam = cameraPos;
        if (cam == null) {
            Minecraft mc = Minecraft.getInstance();
            cam = mc.player != null ? mc.player.getEyePosition() : Vec3.ZERO;
        }
        return entity.distanceToSqr(cam.x, cam.y, cam.z);
    }

    /** Runs the entity's renderer as a frame would: shouldRender, extract the state, submit. Returns false when skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean submit(Entity entity, float partialTick, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        cameraPos = camera.pos;
        EntityRenderer r = getRenderer(entity);
        if (r == null || !r.shouldRender(entity, camera.pos.x, camera.pos.y, camera.pos.z)) return false;
        EntityRenderState state = r.createRenderState(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z);
        r.submit(state, poseStack, collector, camera);
        poseStack.popPose();
        return true;
    }
}
