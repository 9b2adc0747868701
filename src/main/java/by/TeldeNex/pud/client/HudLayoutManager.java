package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Frame-scoped HUD layout: beginFrame resets the obstacle lists, then each panel calls place in
 * draw order, so earlier panels claim space that later panels must avoid.
 */
public final class HudLayoutManager {

    private HudLayoutManager() {}

    public enum OffsetDir { DOWN, UP, RIGHT, LEFT, DOWN_RIGHT }

    public record Rect(int x, int y, int w, int h) {
        public boolean overlaps(Rect o) {
            return x < o.x + o.w && x + w > o.x
                && y < o.y + o.h && y + h > o.y;
        }
    }


    private static final List<Rect> OCCUPIED = new ArrayList<>();
    private static final List<Rect> EXTERNAL = new ArrayList<>();

    /**
     * Per-panel smoothed position, keyed by panel key. Each frame the
     * smoother blends the stored position toward the freshly-computed target
     * from {@link #place}, so panels glide instead of snapping. The first
     * reading for a given key snaps directly to the current target.
     */
    private static final Map<String, double[]> LAST_POS = new ConcurrentHashMap<>();

    //Fraction the stored position moves toward the target each frame.
    private static final float SMOOTH_FACTOR = 0.18f;
    //If the target is farther than this many pixels away, the panel snaps instead of gliding.
    private static final double SNAP_THRESHOLD = 90.0;

    private static final int MAX_OFFSET = 140;
    private static final int STEP = 6;


    /**
     * Must run once per frame before any place call; otherwise rectangles from earlier frames keep
     * blocking placement.
     */
    public static void beginFrame() {
        OCCUPIED.clear();
        EXTERNAL.clear();
        buildExternal();
    }

    private static void buildExternal() {
        Minecraft mc = Minecraft.getInstance();
        // With no player there are no external obstacles; placement then only avoids other panels.
        if (mc == null || mc.player == null) return;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // Vanilla effect icon stack — only when "Reserve space for effects" is on.
        if (ModConfigClient.hudReserveEffects) {
            int beneficial = 0, harmful = 0;
            for (MobEffectInstance inst : mc.player.getActiveEffects()) {
                if (!inst.showIcon()) continue;
                if (inst.getEffect().value().isBeneficial()) beneficial++;
                else harmful++;
            }
            int total = beneficial + harmful;
            if (total > 0) {
                // Vanilla draws beneficial and harmful icons in separate rows, so there can be
                // zero, one or two rows.
                int rows = (beneficial > 0 ? 1 : 0) + (harmful > 0 ? 1 : 0);
                // Width is capped at 8 icons; with 3 beneficial and 10 harmful, iconW = 8 * 25 + 6
                // = 206.
                int maxCols = Math.min(Math.max(beneficial, harmful), 8);
                int iconW = maxCols * 25 + 6;
                // Two rows add a 2 px gap: 2 * 24 + 2 + 4 = 54 px tall.
                int iconH = rows  * 24 + (rows > 1 ? 2 : 0) + 4;
                EXTERNAL.add(new Rect(sw - iconW - 2, 1, iconW, iconH));
            }
        }

        // Minimap — only when configured to a corner.
        String corner = ModConfigClient.hudMinimapCorner;
        if (corner != null && !corner.isEmpty() && !"none".equals(corner)) {
            int mmSize = 128;
            // Corner values other than the four listed reserve no minimap space.
            switch (corner) {
                case "left"         -> EXTERNAL.add(new Rect(4,           4,           mmSize, mmSize));
                case "right"        -> EXTERNAL.add(new Rect(sw - mmSize - 4, 4, mmSize, mmSize));
                case "left_bottom"  -> EXTERNAL.add(new Rect(4,           sh - mmSize - 4, mmSize, mmSize));
                case "right_bottom" -> EXTERNAL.add(new Rect(sw - mmSize - 4, sh - mmSize - 4, mmSize, mmSize));
            }
        }
    }

    public static int[] place(String key, int defaultX, int defaultY, int w, int h, OffsetDir dir) {
        // Hidden panels are drawn nowhere; signal with null. Callers must skip
        // their content draw when place(...) returns null.
        int idx = indexOf(key);
        // hudHidden is indexed by indexOf, so its order must match the switch cases; unknown keys
        // (-1) are never hidden.
        if (idx >= 0 && ModConfigClient.hudHidden[idx]) return null;

        // Manual layout for known panels: the configured size is a minimum, and the offsets are
        // clamped so the panel stays on screen.
        if (idx >= 0 && !ModConfigClient.hudSmartPlacement) {
            Minecraft mc = Minecraft.getInstance();
            int sw = mc.getWindow().getGuiScaledWidth();
            int mw = Math.max(w, ModConfigClient.hudW[idx]);
            int mh = Math.max(h, ModConfigClient.hudH[idx]);
            int mx = ModConfigClient.hudAnchorRight[idx]
                    ? (sw - mw - ModConfigClient.hudOffX[idx])
                    : ModConfigClient.hudOffX[idx];
            int my = ModConfigClient.hudOffY[idx];
            int sh = mc.getWindow().getGuiScaledHeight();
            // Inner max(0, ...) keeps the upper bound non-negative when the panel is wider than
            // the screen, pinning it at 0.
            mx = Math.max(0, Math.min(mx, Math.max(0, sw - mw)));
            my = Math.max(0, Math.min(my, Math.max(0, sh - mh)));
            occupy(mx, my, mw, mh);
            return new int[]{mx, my, mw, mh};
        }
        // Smart placement: when disabled, the caller's default (x,y) is reserved
        // and used as the target, and only the temporal smoothing is applied.
        int[] target;
        if (ModConfigClient.hudSmartPlacement) {
            target = computeTarget(defaultX, defaultY, w, h, dir);
        } else {
            occupy(defaultX, defaultY, w, h);
            target = new int[]{defaultX, defaultY};
        }

        // Apply temporal smoothing — chase the target by SMOOTH_FACTOR per
        // frame so panels glide instead of snapping.
        int[] smooth = smoothPlacement(key, target[0], target[1]);
        // Re-check collision against the smoothed position so we don't briefly
        // drop a panel on top of an obstacle while the lerp catches up. If the
        // smoothed position collides, fall back to the raw target.
        Rect smoothRect = new Rect(smooth[0], smooth[1], w, h);
        // Only fall back when smoothing actually moved the panel off target; if smooth equals
        // target, the target itself collides and nothing better is available.
        if (collidesAny(smoothRect) && (smooth[0] != target[0] || smooth[1] != target[1])) {
            occupy(new Rect(target[0], target[1], w, h));
            // Snap the stored position to the target so we recover next frame.
            double[] last = LAST_POS.computeIfAbsent(key, k -> new double[2]);
            last[0] = target[0]; last[1] = target[1];
            return new int[]{target[0], target[1], w, h};
        }
        occupy(smoothRect);
        return new int[]{smooth[0], smooth[1], w, h};
    }

    /** Collision-aware target computation: shifts the default position in the given direction until it is clear. */
    private static int[] computeTarget(int defaultX, int defaultY, int w, int h, OffsetDir dir) {
        Rect def = new Rect(defaultX, defaultY, w, h);
        if (!collidesAny(def)) return new int[]{defaultX, defaultY};

        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        int[][] passDirs;
        switch (dir) {
            case UP         -> passDirs = new int[][] {{ 0, -1}};
            case RIGHT      -> passDirs = new int[][] {{ 1,  0}};
            case LEFT       -> passDirs = new int[][] {{-1,  0}};
            case DOWN_RIGHT -> passDirs = new int[][] {{ 0,  1}, {1, 0}};
            default         -> passDirs = new int[][] {{ 0,  1}};
        }

        for (int[] d : passDirs) {
            for (int off = STEP; off <= MAX_OFFSET; off += STEP) {
                int nx = defaultX + d[0] * off;
                int ny = defaultY + d[1] * off;
                // Leaving the screen ends this direction's search; DOWN_RIGHT then tries moving
                // right from the default position.
                if (nx < 0 || ny < 0 || nx + w > sw || ny + h > sh) break;
                // Shifted panels may not reach the bottom 28% of the screen; with sh = 240 the
                // panel's bottom edge must stay at or above 172.8.
                if (ny + h > sh * 0.72) break;
                Rect cand = new Rect(nx, ny, w, h);
                if (!collidesAny(cand)) return new int[]{nx, ny};
            }
        }
        // No clear slot within MAX_OFFSET: the default position is used even though it overlaps
        // something.
        return new int[]{defaultX, defaultY};
    }


    public static void clearCache(String key) {
        LAST_POS.remove(key);
    }

    public static void clearAllCaches() {
        LAST_POS.clear();
    }

    private static int indexOf(String key) {
        return switch (key) {
            case "rad_panel"        -> 0;
            case "ovl_panel"        -> 1;
            case "qnt_panel"        -> 2;
            case "rad_notify"       -> 3;
            case "ovl_renderinfo"   -> 4;
            case "combat_panel"     -> 5;
            case "nuke_panel"       -> 6;
            default                 -> -1;
        };
    }

    /** Lerp the stored position toward {@code (tx, ty)}, snapping on huge jumps. */
    private static int[] smoothPlacement(String key, int tx, int ty) {
        // The first reading for a key seeds the stored position with the target, so the panel
        // appears in place with no glide.
        double[] last = LAST_POS.computeIfAbsent(key, k -> new double[]{tx, ty});
        double prevX = last[0], prevY = last[1];
        double dx = tx - prevX, dy = ty - prevY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        double nx, ny;
        if (dist >= SNAP_THRESHOLD) {
            // Big jump — snap directly so panels don't fly across the screen.
            nx = tx; ny = ty;
        } else {
            // Each frame covers 18% of the remaining distance; for a 50 px gap the panel moves 9
            // px, then about 7.4 px, and so on.
            nx = prevX + dx * SMOOTH_FACTOR;
            ny = prevY + dy * SMOOTH_FACTOR;
            // When within 1 px of target, snap to it so we never get stuck
            // simmering at a sub-pixel offset.
            if (Math.abs(nx - tx) < 1.0 && Math.abs(ny - ty) < 1.0) { nx = tx; ny = ty; }
        }
        last[0] = nx; last[1] = ny;
        // The stored position keeps its fractional part; only the returned value is rounded to
        // whole pixels.
        return new int[]{(int) Math.round(nx), (int) Math.round(ny)};
    }


    /**
     * Public so that callers can reserve areas they draw themselves before or between place calls.
     */
    public static void occupy(int x, int y, int w, int h) {
        OCCUPIED.add(new Rect(x, y, w, h));
    }

    private static void occupy(Rect r) {
        OCCUPIED.add(r);
    }

    private static boolean collidesAny(Rect r) {
        for (Rect o : OCCUPIED) if (r.overlaps(o)) return true;
        for (Rect o : EXTERNAL) if (r.overlaps(o)) return true;
        return false;
    }
}
