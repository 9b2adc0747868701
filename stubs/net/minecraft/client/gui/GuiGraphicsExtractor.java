// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen or HUD draws (text, fills, blits, custom elements) as an ordered, readable list; pose and scissor are applied to the recorded rectangles; no pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records instead of rendering: each draw becomes an Entry from its pose-transformed corners
 * rounded outward, and zero-size draws and those wholly outside the active scissor area are
 * dropped.
 */
public class GuiGraphicsExtractor {
    /** One recorded draw: type is text, fill, gradient, blit, sprite or element; x/y/w/h are in screen pixels after the pose. */
    public record Entry(String type, String text, int x, int y, int w, int h, int color) {
        @Override public String toString() {
            return String.format("%-8s %4d,%-4d %4dx%-4d #%08X %s", type, x, y, w, h, color, text == null ? "" : text);
        }
    }

    private final int width, height;
    private final List<Entry> entries = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Entry> entries() { return entries; }

    /** The text lines drawn, in order. */
    public List<String> textLines() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) if (e.type.equals("text")) out.add(e.text);
        return out;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }

    private void record(String type, String text, float x1, float y1, float x2, float y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()), b = pose.transformPosition(x2, y2, new Vector2f());
        int l = (int) Math.floor(Math.min(a.x, b.x)), t = (int) Math.floor(Math.min(a.y, b.y));
        int r = (int) Math.ceil(Math.max(a.x, b.x)), btm = (int) Math.ceil(Math.max(a.y, b.y));
        if (r == l || btm == t) return; // nothing visible
        ScreenRectangle s = scissors.peek();
        if (s != null && (r <= s.left() || l >= s.right() || btm <= s.top() || t >= s.bottom())) return;
        entries.add(new Entry(type, text, l, t, r - l, btm - t, color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { record("fill", null, x1, y1, x2, y2, color); }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        record("gradient", String.format("to #%08X", colorBottom), x1, y1, x2, y2, colorTop);
    }

    /**
     * The shadow flag is ignored and only the §-stripped text and its box are kept; the game draws
     * a shadowed copy when it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) return; // fully transparent text is skipped, as in the game
        record("text", Font.strip(text), x, y, x + font.width(text), y + font.lineHeight, color);
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color, true); }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) { centeredText(font, text.getString(), centerX, y, color); }

    /**
     * Pipeline, UVs and texture size are ignored; only the texture name, rectangle and tint are
     * kept, where the game samples that texture region.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight, int color) {
        record("blit", String.valueOf(texture), x, y, x + w, y + h, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, w, h, uWidth, vHeight, texWidth, texHeight, 0xFFFFFFFF);
    }

    /** A GUI sprite (widget background) by name. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        // The sprite becomes one plain rectangle, whereas the game looks it up in the GUI atlas
        // and may nine-slice or tile it.
        record("sprite", String.valueOf(sprite), x, y, x + w, y + h, 0xFFFFFFFF);
    }

    /** Records the element with its bounds; its vertices are built once into a counter. */
    public void submitGuiElementRenderState(GuiElementRenderState state) {
        BufferBuilder counter = new BufferBuilder();
        state.buildVertices(counter);
        ScreenRectangle b = state.bounds();
        String desc = state.pipeline() + " vertices=" + counter.vertexCount();
        if (b == null) entries.add(new Entry("element", desc, 0, 0, 0, 0, 0));
        else entries.add(new Entry("element", desc, b.left(), b.top(), b.width(), b.height(), 0));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()), b = pose.transformPosition(x2, y2, new Vector2f());
        ScreenRectangle r = new ScreenRectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y),
                (int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
        ScreenRectangle top = scissors.peek();
        scissors.push(top == null ? r : r.intersection(top));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public ScreenRectangle peekScissorStack() { return scissors.peek(); }

    /** Whether a point is inside the active scissor area (everywhere when none). */
    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle s = scissors.peek();
        return s == null || (x >= s.left() && x < s.right() && y >= s.top() && y < s.bottom());
    }
}
