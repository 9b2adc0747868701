/*
 * Renders a skill emitter as one flat, horizontal, full-bright square centred on the entity. Its
 * render type is looked up from the entity's shader id. Extraction copies the id, radius, colour
 * and alpha. Submit draws nothing when effects are off, alpha is near zero, the camera is beyond
 * the quality-based effect distance, or the id has no render type.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.SkillEmitterEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public class SkillEmitterRenderer extends EntityRenderer<SkillEmitterEntity, PudEffectRenderState> {
    public SkillEmitterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(SkillEmitterEntity entity, PudEffectRenderState state, float pt) {
        super.extractRenderState(entity, state, pt);

        state.effectId = entity.getShaderId();
        state.radius = entity.getRadius();
        state.alpha = entity.getAlpha();
        state.red = entity.getRed();
        state.green = entity.getGreen();
        state.blue = entity.getBlue();
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled) return;
        float alpha = state.alpha;
        if (alpha <= 0.01f) return;

        double fxDist = FxQuality.renderDistance();
        // Comparing squared distances avoids a square root. For example, a render distance of 48
        // allows up to 2304.
        if (state.distanceToCameraSq > fxDist * fxDist) return;

        RenderType type = ModRenderTypes.bySkillId(state.effectId);
        // An id with no matching render type is skipped, so nothing is drawn for it.
        if (type == null) return;

        float radius = state.radius;

        // Flat horizontal quad, full-bright
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            // The four corners run around the square with UV corners to match. The side length is
            // twice the radius, so radius 1.5 gives a 3-block square at the entity's height.
            buffer.addVertex(pose, -radius, 0f, -radius).setUv(0, 0).setColor(state.red, state.green, state.blue, alpha).setLight(15728880);
            buffer.addVertex(pose, -radius, 0f,  radius).setUv(0, 1).setColor(state.red, state.green, state.blue, alpha).setLight(15728880);
            buffer.addVertex(pose,  radius, 0f,  radius).setUv(1, 1).setColor(state.red, state.green, state.blue, alpha).setLight(15728880);
            buffer.addVertex(pose,  radius, 0f, -radius).setUv(1, 0).setColor(state.red, state.green, state.blue, alpha).setLight(15728880);
        });
    }
}
