package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.DecayZoneEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Ground decal of a decay zone, fading out over the zone's last 40 ticks. */
public class DecayZoneRenderer extends EntityRenderer<DecayZoneEntity, PudEffectRenderState> {
    public DecayZoneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(DecayZoneEntity entity) {
        // Drawn even when the entity's own box is off screen, because the decal spans the zone
        // radius.
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(DecayZoneEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.radius = entity.getRadius();
        // Life counts down; the same last 40 ticks in which the server sends its expiry fumes.
        state.alpha = 0.6f * Math.min(1f, entity.getLife() / 40f);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The owner is not synced to clients, so there is no owner visibility check here.
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectDecayZone) return;
        // Nothing is drawn once faded out or with no radius. The radius is the decal's half-size,
        // so a radius of 3 covers a 6 by 6 square.
        if (state.alpha <= 0.01f || state.radius <= 0.01f) return;
        double fxDist = FxQuality.renderDistance();
        // Distances are compared squared, so no square root is needed. Beyond the FxQuality render
        // distance the decal is skipped.
        if (state.distanceToCameraSq > fxDist * fxDist) return;

        poseStack.pushPose();
        // Lifted 0.05 above the entity position so the decal does not flicker against the ground.
        poseStack.translate(0, 0.05, 0);
        collector.submitCustomGeometry(poseStack, ModRenderTypes.SKILL_DECAY, (pose, buffer) ->
                ModRenderUtils.drawTexturedQuad(pose, buffer, state.radius, 0.35f, 0.8f, 0.2f, state.alpha));
        poseStack.popPose();
    }
}
