/*
 * Draws a white-hole entity as one square billboard turned toward the camera each frame.
 * Extraction stores the owner, the life fraction as progress, and a radius scaled from a 12-block
 * base. Submit returns early when the toggles are off, the owner is not visible, the camera is
 * more than 64 blocks away, or the radius is near zero. It then builds a right/up basis from the
 * camera position and emits the four corners with a fixed colour.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.WhiteHoleEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public class WhiteHoleVisualRenderer extends EntityRenderer<WhiteHoleEntity, PudEffectRenderState> {
    private static final float BASE_VISUAL_RADIUS = 12.0f;

    public WhiteHoleVisualRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(WhiteHoleEntity entity) {
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(WhiteHoleEntity entity, PudEffectRenderState state, float pt) {
        super.extractRenderState(entity, state, pt);

        state.ownerUUID = entity.getEffectOwnerUUID();
        // Math.max(1, …) prevents division by zero when the maximum life is 0.
        float life = (float) entity.getLife() / Math.max(1, entity.getMaxLife());
        // The factor moves from 0.8 at life fraction 1 to 1.0 at fraction 0. For example, life 50
        // of 100 gives 0.9, so a visual scale of 1 gives a radius of 10.8.
        float scale = entity.getVisualScale() * (0.8f + 0.2f * (1.0f - life));

        state.radius = BASE_VISUAL_RADIUS * scale;
        state.progress = life;
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderWhiteHole) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // 4096 is 64 squared, so nothing is drawn beyond 64 blocks.
        if (state.distanceToCameraSq > 4096.0) return;

        float radius = state.radius;
        if (radius <= 0.01f) return;

        // Build a camera-facing billboard basis
        Vec3 camPos = camera.pos;
        Vec3 entityPos = new Vec3(state.x, state.y, state.z);
        Vec3 toCam = camPos.subtract(entityPos);
        // With the camera at the entity the direction would be zero length, so straight up is used
        // instead.
        if (toCam.lengthSqr() < 1.0e-6) toCam = new Vec3(0, 1, 0);

        Vec3 normal = toCam.normalize();
        Vec3 up = new Vec3(0, 1, 0);
        // When the view is nearly vertical, crossing with world up would give an almost zero
        // vector. Switching to the x axis keeps the right vector well defined.
        if (Math.abs(normal.dot(up)) > 0.95) up = new Vec3(1, 0, 0);
        Vec3 right = normal.cross(up).normalize();
        // Right and up are perpendicular to the view direction and to each other, so together they
        // span a plane facing the camera.
        Vec3 upF = right.cross(normal).normalize();

        float rx = (float) right.x, ry = (float) right.y, rz = (float) right.z;
        float ux = (float) upF.x, uy = (float) upF.y, uz = (float) upF.z;

        collector.submitCustomGeometry(poseStack, ModRenderTypes.WHITE_HOLE, (pose, buffer) -> {
            // The colour is fixed and does not come from the state; alpha is always 1.
            float cr = 0.45f;
            float cg = 0.06f;

            // The corners follow −right−up, −right+up, +right+up, +right−up with matching UVs, so
            // the square's side is twice the radius.
            buffer.addVertex(pose, -rx * radius - ux * radius, -ry * radius - uy * radius, -rz * radius - uz * radius)
                    .setUv(0f, 0f)
                    .setColor(cr, cg, 0.0f, 1.0f)
                    .setLight(15728880);

            buffer.addVertex(pose, -rx * radius + ux * radius, -ry * radius + uy * radius, -rz * radius + uz * radius)
                    .setUv(0f, 1f)
                    .setColor(cr, cg, 0.0f, 1.0f)
                    .setLight(15728880);

            buffer.addVertex(pose, rx * radius + ux * radius, ry * radius + uy * radius, rz * radius + uz * radius)
                    .setUv(1f, 1f)
                    .setColor(cr, cg, 0.0f, 1.0f)
                    .setLight(15728880);

            buffer.addVertex(pose, rx * radius - ux * radius, ry * radius - uy * radius, rz * radius - uz * radius)
                    .setUv(1f, 0f)
                    .setColor(cr, cg, 0.0f, 1.0f)
                    .setLight(15728880);
        });
    }
}
