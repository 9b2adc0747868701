/*
 * Draws a radiation aura entity only when the master effects switch and the aura switch are both
 * on and the owner passes the client visibility cache, then hands the geometry to submitAura
 * inherited from ShaderEntityRenderer.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.AuraEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Vertical glowing cylinder of a radiation aura. */
public class AuraRenderer extends ShaderEntityRenderer<AuraEntity> {
    public AuraRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Both config flags are read on every submit, so switching either one off hides auras from
        // the next submit onward.
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRadiationAura) return;
        // The owner check runs only after the config checks pass.
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        submitAura(state, poseStack, collector);
    }
}
