/*
 * Draws a shockwave entity's ring through the inherited submitRing. It checks only the master
 * effects switch and the owner's visibility, with no switch of its own.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.ShockwaveEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Expanding ring of a shockwave. */
public class ShockwaveRenderer extends ShaderEntityRenderer<ShockwaveEntity> {
    public ShockwaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The master switch is read on every submit.
        if (!ModConfigClient.effectsMasterEnabled) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // The radius and timing of the ring come from the state filled by the parent class.
        submitRing(state, poseStack, collector);
    }
}
