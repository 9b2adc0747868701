/*
 * Renders a flat, rotating, shader-drawn circle lying in the horizontal plane at the entity.
 * extractRenderState adds the pattern index and a rotation angle to the state its parent fills in.
 * submit checks config, alpha and camera distance, rotates the pose stack about Y, emits two
 * square quads through the MAGIC_CIRCLE render type, and then restores the pose.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.MagicCircleEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Quaternionf;

public class MagicCircleRenderer extends ShaderEntityRenderer<MagicCircleEntity> {

    public MagicCircleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void extractRenderState(MagicCircleEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.pattern = entity.getPatternType();
        double gt = entity.level().getGameTime() + partialTick;
        // The angle is game ticks × 0.11 × the entity's rotation speed × the config speed, wrapped
        // to [0, 2π). For example, tick 100 with both speeds at 1 gives 11 radians, stored as
        // about 4.72.
        state.rotation = (float) ((gt * 0.11 * entity.getRotationSpeed() * FxQuality.circleSpeed()) % (Math.PI * 2));
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectMagicCircle) return;

        // The config glow scales alpha, capped at 1, and near-zero results skip drawing.
        float alpha = Math.min(1f, state.alpha * FxQuality.circleGlow());
        if (alpha <= 0.01f) return;

        double fxDist = FxQuality.renderDistance();
        // Here the range is FxQuality.renderDistance() with no floor, compared in squared form.
        if (state.distanceToCameraSq > fxDist * fxDist) return;

        float radius = state.radius;
        int pattern = state.pattern;

        // Push and pop must stay paired; the rotation applies only to the two quads queued between
        // them.
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotationY(state.rotation));

        // the pattern index goes to the shader through the UV2 channel
        collector.submitCustomGeometry(poseStack, ModRenderTypes.MAGIC_CIRCLE, (pose, buffer) -> {
            // Corners run from −radius to +radius in X and Z at height 0, with UV going 0–1 across
            // the square, so the shader places the pattern in texture space.
            buffer.addVertex(pose, -radius, 0, -radius).setUv(0, 0).setColor(state.red, state.green, state.blue, alpha).setUv2(pattern, 0);
            buffer.addVertex(pose, -radius, 0, radius).setUv(0, 1).setColor(state.red, state.green, state.blue, alpha).setUv2(pattern, 0);
            buffer.addVertex(pose, radius, 0, radius).setUv(1, 1).setColor(state.red, state.green, state.blue, alpha).setUv2(pattern, 0);
            buffer.addVertex(pose, radius, 0, -radius).setUv(1, 0).setColor(state.red, state.green, state.blue, alpha).setUv2(pattern, 0);
        });

        // The second copy is 2% larger and at 68% of alpha, which gives a faint outline around the
        // first.
        float radius2 = radius * 1.02f;
        float alpha2 = Math.min(1f, alpha * 0.68f);
        collector.submitCustomGeometry(poseStack, ModRenderTypes.MAGIC_CIRCLE, (pose, buffer) -> {
            buffer.addVertex(pose, -radius2, 0, -radius2).setUv(0, 0).setColor(state.red, state.green, state.blue, alpha2).setUv2(pattern, 0);
            buffer.addVertex(pose, -radius2, 0, radius2).setUv(0, 1).setColor(state.red, state.green, state.blue, alpha2).setUv2(pattern, 0);
            buffer.addVertex(pose, radius2, 0, radius2).setUv(1, 1).setColor(state.red, state.green, state.blue, alpha2).setUv2(pattern, 0);
            buffer.addVertex(pose, radius2, 0, -radius2).setUv(1, 0).setColor(state.red, state.green, state.blue, alpha2).setUv2(pattern, 0);
        });

        poseStack.popPose();
    }
}
