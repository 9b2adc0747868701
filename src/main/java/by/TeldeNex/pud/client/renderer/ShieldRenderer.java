/*
 * Draws a shield entity as two nested translucent spheres sharing one render type. Drawing is
 * skipped when the config toggles are off or the client visibility cache rejects the owner. It is
 * also skipped when the local player views their own shield in first person, or when alpha is near
 * zero.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.ShieldEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public class ShieldRenderer extends ShaderEntityRenderer<ShieldEntity> {
    public ShieldRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderShield) return;
        // The owner UUID goes to the visibility cache as extracted, including when it is null.
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;

        // Hide the local player's own shield in first person
        Minecraft mc = Minecraft.getInstance();
        // The check applies only in first person. In third person or front view the player still
        // sees their own shield.
        if (mc.player != null
                && mc.options.getCameraType() == CameraType.FIRST_PERSON) {
            UUID shieldOwner = state.ownerUUID;
            // A null owner never matches the local player, so that shield stays visible.
            if (shieldOwner != null && shieldOwner.equals(mc.player.getUUID())) return;
        }

        if (state.alpha <= 0.01f) return;

        // Radius and alpha are copied into locals before the lambda captures them, while the
        // colour is read from the state itself.
        float radius = state.radius;
        float alpha = state.alpha;

        collector.submitCustomGeometry(poseStack, ModRenderTypes.SHIELD, (pose, buffer) -> {
            // The outer sphere uses the full radius, a 48 by 24 mesh and full alpha.
            ModRenderUtils.drawTexturedSphere(pose, buffer,
                    radius,
                    48, 24,
                    state.red, state.green, state.blue, alpha);

            // The inner shell sits at 98.5% of the radius, with a coarser 36 by 18 mesh and 45%
            // alpha. For example, radius 2 and alpha 0.8 give 1.97 and 0.36.
            ModRenderUtils.drawTexturedSphere(pose, buffer,
                    radius * 0.985f,
                    36, 18,
                    state.red, state.green, state.blue, alpha * 0.45f);
        });
    }

}
