/*
 * Renders a gravity field as a spinning, fading ground square. extractRenderState copies the
 * owner, a fixed radius, the share of MAX_LIFE used so far and a rotation angle into the shared
 * render state. submit turns the life share into an alpha, then lifts and rotates the pose before
 * drawing one quad. The pose push and pop keep these transforms off later draws.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.GravityFieldEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Quaternionf;

/** Turning ground disc of a gravity field, fading out over the field's life. */
public class GravityFieldRenderer extends EntityRenderer<GravityFieldEntity, PudEffectRenderState> {
    /** Same as GravityFieldEntity's pull radius and life. */
    private static final float RADIUS = 7.0f;
    /**
     * Used only to turn the entity's life into a 0..1 share.
     */
    private static final int MAX_LIFE = 120;

    public GravityFieldRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(GravityFieldEntity entity) {
        // Culling is off, so the disc is drawn even when the entity's own box is off screen.
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(GravityFieldEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.ownerUUID = entity.getEffectOwnerUUID();
        state.radius = RADIUS;
        // Clamped so a life past MAX_LIFE gives progress 1 and alpha 0, not a negative value.
        state.progress = Math.min(1f, entity.getLife() / (float) MAX_LIFE);
        // Adding partialTick makes the angle move smoothly between ticks; at 0.08 radians per tick
        // one full turn takes about 78.5 ticks.
        state.rotation = (entity.tickCount + partialTick) * 0.08f;
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderGravityField) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // Full strength for most of the life, fading over the last fifth.
        float alpha = 0.8f * Math.min(1f, (1f - state.progress) * 5f);
        // This skips the draw once life reaches MAX_LIFE, where alpha is 0.
        if (alpha <= 0.01f) return;

        poseStack.pushPose();
        // Slightly above the ground so the disc does not flicker against it.
        poseStack.translate(0, 0.05, 0);
        // The rotation comes after the lift, so the square turns about the vertical axis through
        // the entity position.
        poseStack.mulPose(new Quaternionf().rotationY(state.rotation));
        collector.submitCustomGeometry(poseStack, ModRenderTypes.GRAVITY, (pose, buffer) ->
                ModRenderUtils.drawTexturedQuad(pose, buffer, state.radius, 0.55f, 0.25f, 1.0f, alpha));
        // Matches pushPose, so the lift and rotation do not leak into other draws on this stack.
        poseStack.popPose();
    }
}
