/*
 * Renders effect entities by copying each entity's radius, colour, alpha, owner, elapsed time and,
 * for beams, endpoints into a PudEffectRenderState during extraction. Subclasses then call the
 * submit helpers from their own submit to queue ring, beam, aura or shield geometry. The helpers
 * read only the state, so they depend on extractRenderState having filled it for the frame.
 * Culling is turned off, so these effects are drawn even when the entity's bounding box is off
 * screen.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.entity.BeamEntity;
import by.TeldeNex.pud.entity.ShaderEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public abstract class ShaderEntityRenderer<T extends ShaderEntity> extends EntityRenderer<T, PudEffectRenderState> {
    protected ShaderEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected boolean affectedByCulling(T entity) {
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(T entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);

        state.radius = entity.getRadius();
        state.alpha = entity.getAlpha();
        state.red = entity.getRed();
        state.green = entity.getGreen();
        state.blue = entity.getBlue();
        // Time is in seconds: game ticks plus the partial tick, divided by 20 ticks per second.
        // For example, tick 200 with a partial tick of 0.5 gives 10.025.
        state.time = (entity.level().getGameTime() + partialTick) / 20.0f;
        state.ownerUUID = entity.getEffectOwnerUUID();

        // When either endpoint is null, the beam fields are not written here, and submitBeam
        // checks them for null before drawing.
        if (entity instanceof BeamEntity beam) {
            Vec3 start = beam.getStart();
            Vec3 end = beam.getEnd();
            Vec3 pos = entity.position();

            // Beam endpoints are stored relative to the entity position
            if (start != null && end != null) {
                // Subtracting the entity position turns world points into offsets from the entity.
                // For example, a start of (10, 64, 5) with the entity at (8, 64, 5) becomes (2, 0,
                // 0).
                state.beamStart = start.subtract(pos);
                state.beamEnd = end.subtract(pos);
            }
        }
    }

    protected void submitRing(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        // Alpha at or below 0.01 is treated as invisible and nothing is queued. Every helper here
        // uses the same threshold.
        if (state.alpha <= 0.01f) return;

        // The lambda captures the state object and reads its fields when the collector builds the
        // geometry. The circle is drawn with 64 segments.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.SHOCKWAVE,
                (pose, buffer) -> ModRenderUtils.drawTexturedCircle(pose, buffer, state.radius, 64,
                        state.red, state.green, state.blue, state.alpha));
    }

    protected void submitBeam(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        // A beam also needs both endpoint offsets from extraction. Without them the call returns
        // before anything is queued.
        if (state.alpha <= 0.01f || state.beamStart == null || state.beamEnd == null) return;

        // Offsets are narrowed from double to float for the vertex data. The 0.3 value is fixed,
        // not taken from the state.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.BEAM,
                (pose, buffer) -> ModRenderUtils.drawTexturedBeam(pose, buffer,
                        (float) state.beamStart.x, (float) state.beamStart.y, (float) state.beamStart.z,
                        (float) state.beamEnd.x, (float) state.beamEnd.y, (float) state.beamEnd.z,
                        0.3f, state.red, state.green, state.blue, state.alpha));
    }

    protected void submitAura(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (state.alpha <= 0.01f) return;

        collector.submitCustomGeometry(poseStack, ModRenderTypes.AURA,
                (pose, buffer) -> ModRenderUtils.drawTexturedAura(pose, buffer, state.radius, 5, 64,
                        state.red, state.green, state.blue, state.alpha));
    }

    protected void submitShield(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (state.alpha <= 0.01f) return;

        collector.submitCustomGeometry(poseStack, ModRenderTypes.SHIELD,
                (pose, buffer) -> ModRenderUtils.drawTexturedShield(pose, buffer, state.radius, 64,
                        state.red, state.green, state.blue, state.alpha));
    }
}
