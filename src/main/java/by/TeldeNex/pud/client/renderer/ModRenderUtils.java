package by.TeldeNex.pud.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry for the textured effect render types (position, colour, uv, lightmap; quads). Every
 * shape is emitted as whole quads at full brightness; the soft mask and the shaders shape the
 * glow from the uv.
 */
public final class ModRenderUtils {
    private ModRenderUtils() {}

    /**
     * Packed lightmap value 0xF000F0, full block and sky light, so effects look equally bright in
     * darkness.
     */
    private static final int FULL_BRIGHT = 15728880;

    private static void vertex(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, float r, float g, float b, float a) {
        // Every vertex gets the same full light. Callers must emit vertices in groups of four, one
        // group per quad.
        buf.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, b, a).setLight(FULL_BRIGHT);
    }

    /**
     * Flat disc in the XZ plane. The uv is planar (centre at 0.5, 0.5, rim at distance 0.5), so a
     * shader can draw a ring from the distance to the centre. Each wedge is a quad with a doubled
     * rim vertex.
     */
    public static void drawTexturedCircle(PoseStack.Pose pose, VertexConsumer buf, float radius, int segments,
                                          float r, float g, float b, float a) {
        // A segments value of 0 or less draws nothing.
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            vertex(buf, pose, 0, 0, 0, 0.5f, 0.5f, r, g, b, a);
            vertex(buf, pose, c1 * radius, 0, s1 * radius, 0.5f + c1 * 0.5f, 0.5f + s1 * 0.5f, r, g, b, a);
            vertex(buf, pose, c2 * radius, 0, s2 * radius, 0.5f + c2 * 0.5f, 0.5f + s2 * 0.5f, r, g, b, a);
            // The repeated rim vertex turns each wedge triangle into the fourth corner of a quad,
            // as the quad render types require.
            vertex(buf, pose, c2 * radius, 0, s2 * radius, 0.5f + c2 * 0.5f, 0.5f + s2 * 0.5f, r, g, b, a);
        }
    }

    /**
     * Two crossed bands from point 1 to point 2, so the beam shows from any side; u runs along the
     * beam, v across it.
     */
    public static void drawTexturedBeam(PoseStack.Pose pose, VertexConsumer buf,
                                        float x1, float y1, float z1, float x2, float y2, float z2,
                                        float width, float r, float g, float b, float a) {
        Vec3 start = new Vec3(x1, y1, z1);
        Vec3 end = new Vec3(x2, y2, z2);
        Vec3 dir = end.subtract(start);
        // Endpoints under 0.001 apart give no direction, so nothing is drawn rather than
        // normalizing a zero vector.
        if (dir.lengthSqr() < 1.0e-6) return;
        Vec3 norm = dir.normalize();
        // Near-vertical beams use X as the helper axis, as LaserRenderer does.
        Vec3 helper = Math.abs(norm.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = norm.cross(helper).normalize();
        // right is perpendicular to the beam, and up is perpendicular to both, so the two bands
        // cross at right angles.
        Vec3 up = right.cross(norm).normalize();
        // laserBand takes the alpha before the colour.
        LaserRenderer.laserBand(buf, pose, start, end, right, width, a, r, g, b);
        LaserRenderer.laserBand(buf, pose, start, end, up, width, a, r, g, b);
    }

    /**
     * Open vertical cylinder of the given height standing on y = 0; u runs around it, v from the
     * bottom (0) to the top (1).
     */
    public static void drawTexturedAura(PoseStack.Pose pose, VertexConsumer buf, float radius, float height, int segments,
                                        float r, float g, float b, float a) {
        // One wall quad per segment. u goes from i/segments to (i+1)/segments, so the last quad
        // ends at u = 1 where the first starts at 0.
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            float x1 = (float) Math.cos(a1) * radius, z1 = (float) Math.sin(a1) * radius;
            float x2 = (float) Math.cos(a2) * radius, z2 = (float) Math.sin(a2) * radius;
            float u1 = (float) i / segments, u2 = (float) (i + 1) / segments;
            vertex(buf, pose, x1, 0, z1, u1, 0, r, g, b, a);
            vertex(buf, pose, x2, 0, z2, u2, 0, r, g, b, a);
            vertex(buf, pose, x2, height, z2, u2, 1, r, g, b, a);
            vertex(buf, pose, x1, height, z1, u1, 1, r, g, b, a);
        }
    }

    /** A sphere with segments around and half as many from pole to pole. */
    public static void drawTexturedShield(PoseStack.Pose pose, VertexConsumer buf, float radius, int segments,
                                          float r, float g, float b, float a) {
        // At least two latitude bands are used. 16 segments give 16 by 8 quads, and 3 segments
        // give 3 by 2.
        drawTexturedSphere(pose, buf, radius, segments, Math.max(2, segments / 2), r, g, b, a);
    }

    /**
     * Latitude/longitude sphere centred on the origin; u runs around (longitude), v from the
     * south pole (0) to the north pole (1).
     */
    public static void drawTexturedSphere(PoseStack.Pose pose, VertexConsumer buf, float radius,
                                          int longSegments, int latSegments,
                                          float r, float g, float b, float a) {
        for (int i = 0; i < latSegments; i++) {
            // Latitude runs from -π/2 (south pole) to +π/2. The ring radius cos(t) is 0 at the
            // poles, so the polar quads collapse to triangles.
            double t1 = Math.PI * i / latSegments - Math.PI / 2;
            double t2 = Math.PI * (i + 1) / latSegments - Math.PI / 2;
            float y1 = (float) Math.sin(t1) * radius, ring1 = (float) Math.cos(t1) * radius;
            float y2 = (float) Math.sin(t2) * radius, ring2 = (float) Math.cos(t2) * radius;
            float v1 = (float) i / latSegments, v2 = (float) (i + 1) / latSegments;
            for (int j = 0; j < longSegments; j++) {
                double p1 = 2 * Math.PI * j / longSegments;
                double p2 = 2 * Math.PI * (j + 1) / longSegments;
                float c1 = (float) Math.cos(p1), s1 = (float) Math.sin(p1);
                float c2 = (float) Math.cos(p2), s2 = (float) Math.sin(p2);
                float u1 = (float) j / longSegments, u2 = (float) (j + 1) / longSegments;
                // Corners go around each patch in order: lower ring, then upper ring back, so each
                // four form one quad.
                vertex(buf, pose, c1 * ring1, y1, s1 * ring1, u1, v1, r, g, b, a);
                vertex(buf, pose, c2 * ring1, y1, s2 * ring1, u2, v1, r, g, b, a);
                vertex(buf, pose, c2 * ring2, y2, s2 * ring2, u2, v2, r, g, b, a);
                vertex(buf, pose, c1 * ring2, y2, s1 * ring2, u1, v2, r, g, b, a);
            }
        }
    }

    /** Horizontal square of half-size half at y = 0 with uv 0..1, for ground decals. */
    public static void drawTexturedQuad(PoseStack.Pose pose, VertexConsumer buf, float half,
                                        float r, float g, float b, float a) {
        // half is half the side length: half 7 gives a 14-block square. The uv corners map the
        // texture once over the whole square.
        vertex(buf, pose, -half, 0, -half, 0, 0, r, g, b, a);
        vertex(buf, pose, -half, 0, half, 0, 1, r, g, b, a);
        vertex(buf, pose, half, 0, half, 1, 1, r, g, b, a);
        vertex(buf, pose, half, 0, -half, 1, 0, r, g, b, a);
    }
}
