/*
 * Renders a domain as a translucent sphere of the entity's radius. Its alpha ramps up over the
 * first FADE_TICKS ticks of life and down over the last FADE_TICKS ticks. extractRenderState
 * computes that alpha from the entity's life and max life. submit draws only when the master
 * switch and the radiation aura switch both allow it.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.PlutoniumDomainEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Translucent dome over the domain's radius, fading in at the start and out at the end. */
public class PlutoniumDomainRenderer extends EntityRenderer<PlutoniumDomainEntity, PudEffectRenderState> {
    /**
     * Length of each ramp, in ticks.
     */
    private static final float FADE_TICKS = 20f;

    public PlutoniumDomainRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(PlutoniumDomainEntity entity) {
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(PlutoniumDomainEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.ownerUUID = entity.getEffectOwnerUUID();
        state.radius = entity.getRadius();
        // Life counts down from max life.
        int life = entity.getLife();
        // For example, with max life 200 and life 190: fadeIn is 10 / 20 = 0.5 and fadeOut is 1,
        // so alpha is 0.175. At life 5, fadeOut is 0.25, so alpha is 0.0875.
        float fadeIn = Math.min(1f, (entity.getMaxLife() - life) / FADE_TICKS);
        float fadeOut = Math.min(1f, life / FADE_TICKS);
        // max(0) keeps alpha at 0 if life is above max life or below zero.
        state.alpha = 0.35f * Math.max(0f, Math.min(fadeIn, fadeOut));
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRadiationAura) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // On the first tick, when life equals max life, fadeIn is 0, so nothing is drawn.
        if (state.alpha <= 0.01f) return;
        // The sphere is centred on the entity position, with 48 segments around and 24 from pole
        // to pole.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.PLUTONIUM_DOMAIN, (pose, buffer) ->
                ModRenderUtils.drawTexturedSphere(pose, buffer, state.radius, 48, 24, 0.3f, 1.0f, 0.35f, state.alpha));
    }
}
