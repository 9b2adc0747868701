/*
 * Draws a beam entity through the inherited submitBeam, gated by the master effects switch, the
 * beam switch and the owner's visibility in the client cache.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.BeamEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Textured beam between the two stored endpoints. */
public class BeamRenderer extends ShaderEntityRenderer<BeamEntity> {
    public BeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The flags are read on every submit, so a config change applies at once without
        // rebuilding the renderer.
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderBeam) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // The endpoints and owner come from the state filled by the parent class.
        submitBeam(state, poseStack, collector);
    }
}
