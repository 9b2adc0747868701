// Stand-in for Minecraft's VertexConsumer: vertices are placed through the pose matrix; attribute setters keep nothing and return this.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface VertexConsumer {
    /** The one method an implementation supplies: a vertex at a position already in target space. */
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f v = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f v = pose.transformPosition(x, y, new Vector2f());
        return addVertex(v.x, v.y, 0.0F);
    }

    default VertexConsumer setColor(int argb) { return this; }
    default VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setUv2(int u, int v) { return this; }
    default VertexConsumer setLight(int packedLight) { return this; }
}
