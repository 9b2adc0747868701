/*
 * Draws a fireball as two concentric spheres whose radii pulse together. extractRenderState stores
 * the owner and a smooth tick time, and submit scales both radii by a sine of that time. Only the
 * master effects switch and owner visibility gate it; it has no switch of its own.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.PlutoniumFireballEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Pulsing glowing orb: a bright core inside a softer halo, centred in the 0.5-block box. */
public class PlutoniumFireballRenderer extends EntityRenderer<PlutoniumFireballEntity, PudEffectRenderState> {
    public PlutoniumFireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(PlutoniumFireballEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.ownerUUID = entity.getOwnerUUID();
        // Adding partialTick keeps the pulse continuous between ticks.
        state.time = entity.tickCount + partialTick;
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // The pulse ranges from 0.88 to 1.12 and repeats about every 10.5 ticks (2π / 0.6). The
        // core radius therefore swings between about 0.19 and 0.25, and the halo between about
        // 0.40 and 0.50.
        float pulse = 1f + 0.12f * (float) Math.sin(state.time * 0.6f);

        poseStack.pushPose();
        // Lifts the centre 0.25 so the orb sits in the middle of the 0.5-block box.
        poseStack.translate(0, 0.25, 0);
        // Both spheres go into one geometry submission with the SHIELD render type: the
        // near-opaque core is drawn first, then the faint halo.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.SHIELD, (pose, buffer) -> {
            ModRenderUtils.drawTexturedSphere(pose, buffer, 0.22f * pulse, 16, 8, 0.75f, 1.0f, 0.45f, 0.95f);
            ModRenderUtils.drawTexturedSphere(pose, buffer, 0.45f * pulse, 16, 8, 0.3f, 1.0f, 0.3f, 0.35f);
        });
        // Undoes the lift for whatever uses the pose stack next.
        poseStack.popPose();
    }
}
