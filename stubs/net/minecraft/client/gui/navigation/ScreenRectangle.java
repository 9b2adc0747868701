// Stand-in for Minecraft's ScreenRectangle: an integer screen rectangle with intersection and pose-transformed bounds.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }

    /** The overlap of both rectangles; an empty rectangle when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle o) {
        int l = Math.max(left, o.left), t = Math.max(top, o.top), r = Math.min(right(), o.right()), b = Math.min(bottom(), o.bottom());
        // Minecraft's intersection returns null when there is no overlap.
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : new ScreenRectangle(0, 0, 0, 0);
    }

    /** Axis-aligned bounds of this rectangle's corners after the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vector2f v = pose.transformPosition((i & 1) == 0 ? left : right(), (i & 2) == 0 ? top : bottom(), new Vector2f());
            minX = Math.min(minX, v.x); minY = Math.min(minY, v.y); maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y);
        }
        int l = (int) Math.floor(minX), t = (int) Math.floor(minY);
        return new ScreenRectangle(l, t, (int) Math.ceil(maxX) - l, (int) Math.ceil(maxY) - t);
    }
}
