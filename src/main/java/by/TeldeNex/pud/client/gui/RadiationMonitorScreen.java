/*
 * Shows a radiation monitor block's live reading and lets the player edit its range, threshold,
 * delay and signal output, then sends the settings to the server. open() either builds the screen
 * from an open payload or, for a state-only payload, updates the reading of the screen already
 * showing that block. computeLayout() sets the panel size, row positions and scroll limits, and
 * buildHits() turns the same geometry into click rectangles that mouseClicked() tests in panel
 * coordinates. Each frame, extractRenderState() asks the server for fresh state at most every 500
 * ms, lays out again and draws everything offset by the scroll amount. After save(), a notice
 * shows for 1.1 s and then the screen closes itself.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RadiationMonitorScreen extends Screen {

    /**
     * Block whose monitor this screen edits; state-only updates are only applied when their
     * position equals this one.
     */
    private final BlockPos pos;
    /**
     * currentRad and emitting are live readings that open() overwrites; the player cannot change
     * them.
     */
    private int currentRad;
    private boolean emitting;

    /**
     * Editable copies of the block's settings, taken from the payload and sent back unchanged in
     * form by save().
     */
    private boolean omni;
    private int range, threshold, signalDir, delay;

    /**
     * flash is the notice text shown above the footer; flashEnd is the time in ms when the screen
     * closes, with 0 meaning no close is pending.
     */
    private String flash = "";
    private long flashEnd = 0;
    /**
     * Time of the last state request, used to throttle probeLiveState().
     */
    private long lastProbe = 0;

    public RadiationMonitorScreen(ModNetwork.RadiationMonitorOpenPayload payload) {
        super(Component.translatable("gui.pud.rad_monitor.title"));
        this.pos = payload.pos();
        this.currentRad = payload.currentRad();
        this.emitting = payload.emitting();
        this.omni = payload.omni();
        this.range = payload.range();
        this.threshold = payload.threshold();
        this.signalDir = payload.signalDir();
        this.delay = payload.delay();
    }

    /**
     * A state-only payload never opens a screen: if another screen or another block's monitor is
     * open, it is dropped without effect.
     */
    public static void open(ModNetwork.RadiationMonitorOpenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.stateOnly()) {
            if (mc.screen instanceof RadiationMonitorScreen s && s.pos.equals(payload.pos())) {
                s.currentRad = payload.currentRad();
                s.emitting = payload.emitting();
            }
            return;
        }
        mc.setScreen(new RadiationMonitorScreen(payload));
    }

    private static final int    BASE_W     = 420;
    private static final int    MIN_W      = 300;

    private static final int    C_MASK     = 0x99000000;
    private static final int    C_BG_TOP   = 0xF00A1018;
    private static final int    C_BG_BOT   = 0xF0060C10;
    private static final int    C_EDGE     = 0xFF00E5A0;
    private static final int    C_EDGE_DIM = 0x5500E5A0;
    private static final int    C_TITLE_BG = 0xFF0C2A24;
    private static final int    C_TEXT     = 0xFFE8FFF8;
    private static final int    C_DIM      = 0xFF7FA098;
    private static final int    C_ACCENT   = 0xFF00E5A0;
    private static final int    C_WARN     = 0xFFFFC845;
    private static final int    C_DANGER   = 0xFFFF3B3B;
    private static final int    C_BTN      = 0xFF10262C;
    private static final int    C_BTN_HOVER= 0xFF1C4652;
    private static final int    C_BTN_SEL  = 0xFF00926C;
    private static final int    C_SEP      = 0x3300E5A0;

    /**
     * Panel origin (px, py) and size (pw, contentH) in screen pixels; all row and button positions
     * below are relative to the panel origin.
     */
    private int px, py, pw, contentH;
    private int scrollY = 0;
    private boolean scrollable = false;

    /**
     * Y offsets of the rows within the panel; buildHits() and drawContent() must use the same
     * values so clicks land on what is drawn.
     */
    private int rowRangeY, rowThresholdY, rowDelayY, modeY, dirY, footerY;
    private int dirBtnW = 60, dirRows = 1;

    @Override
    protected void init() {
        // Runs on first open and on every resize, so the view starts again at the top.
        scrollY = 0;
        computeLayout();
    }

    private void computeLayout() {
        // Width is 420 wide at most and 300 at least, but never wider than the window minus 8: a
        // 500-wide window gives 420, while a 200-wide window first gets 300 and is then cut to
        // 192.
        pw = Math.min(BASE_W, Math.max(MIN_W, this.width - 16));
        if (pw > this.width - 8) pw = Math.max(120, this.width - 8);

        rowRangeY      = 140;
        rowThresholdY  = 168;
        rowDelayY      = 208;
        modeY          = 238;
        dirY           = 266;

        int avail = pw - 32;
        // Direction buttons go in one row of six if 288 px are free, else two rows of three; pw
        // 420 gives avail 388 and buttons (388-20)/6 = 61 wide, pw 300 gives avail 268, two rows
        // and buttons 86 wide.
        dirRows   = avail >= 288 ? 1 : 2;
        dirBtnW   = dirRows == 1 ? (avail - 20) / 6 : (avail - 8) / 3;

        // With one row the footer sits at 266+22+20 = 308 and the content is 342 high; two rows
        // push these to 330 and 364.
        footerY   = dirY + dirRows * 22 + 20;
        contentH  = footerY + 34;

        int viewH = Math.max(60, this.height - 12);
        scrollable = contentH > viewH;
        int maxScroll = Math.max(0, contentH - viewH);
        // Clamps the current scroll so a window that grew cannot leave the view past the end of
        // the content.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        px = Math.max(0, (this.width - pw) / 2);
        if (scrollable) {
            py = 6;
        } else {
            // When the content fits, the panel is centred vertically, but never closer than 6 px
            // to the top.
            py = Math.max(6, (this.height - contentH) / 2);
        }
        buildHits();
    }

    /**
     * Returns the x of the minus button, value box and plus button plus the plus width, measured
     * from the right edge; with pw 420 that is 272, 300, 380 and 24.
     */
    private int[] clusterX() {
        int rx     = pw - 16;
        int plusW  = 24;
        int valW   = 76;
        int plusX  = rx - plusW;
        int valX   = plusX - 4 - valW;
        int minusX = valX  - 4 - 24;
        return new int[]{minusX, valX, plusX, plusW};
    }

    /**
     * A clickable rectangle in panel coordinates and the action it runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable onClick) {}
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Labels for signalDir values 0 to 5, in the same order as the vanilla Direction constants.
     */
    private static final String[] DIR_KEYS = {
            "gui.pud.rad_monitor.dir.down",  "gui.pud.rad_monitor.dir.up",
            "gui.pud.rad_monitor.dir.north", "gui.pud.rad_monitor.dir.south",
            "gui.pud.rad_monitor.dir.west",  "gui.pud.rad_monitor.dir.east"
    };

    /**
     * Rebuilt on each layout pass; the coordinates repeat those used in drawContent(), so a change
     * to one must be made in the other.
     */
    private void buildHits() {
        hits.clear();
        int[] c = clusterX();
        int minusX = c[0], plusX = c[2], plusW = c[3];

        // Range steps by 16, threshold by 5 and delay by 1 tick; each step is clamped by the
        // adjust methods below.
        hits.add(new Hit(minusX, rowRangeY, 24, 22, () -> adjustRange(-16)));
        hits.add(new Hit(plusX,  rowRangeY, plusW, 22, () -> adjustRange(16)));
        hits.add(new Hit(minusX, rowThresholdY, 24, 22, () -> adjustThreshold(-5)));
        hits.add(new Hit(plusX,  rowThresholdY, plusW, 22, () -> adjustThreshold(5)));
        hits.add(new Hit(minusX, rowDelayY, 24, 22, () -> adjustDelay(-1)));
        hits.add(new Hit(plusX,  rowDelayY, plusW, 22, () -> adjustDelay(1)));

        int halfGap = 8;
        int halfW   = (pw - 32 - halfGap) / 2;
        hits.add(new Hit(16,                modeY, halfW, 24, () -> omni = true));
        hits.add(new Hit(16 + halfW + halfGap, modeY, halfW, 24, () -> omni = false));

        for (int i = 0; i < 6; i++) {
            int idx = i;
            int bx  = 16 + (dirRows == 1 ? i * (dirBtnW + 4) : (i % 3) * (dirBtnW + 4));
            int by  = dirY + (dirRows == 1 ? 0 : (i / 3) * 22);
            // Direction buttons keep setting signalDir even while omni mode is on and they are
            // drawn dimmed.
            hits.add(new Hit(bx, by, dirBtnW, 20, () -> signalDir = idx));
        }

        // Save and cancel are each at most 160 wide with an 8 px gap, centred as a pair; with pw
        // 420 that is 160 wide each starting at x 46.
        int bw2 = Math.min(160, (pw - 48) / 2), totalW = bw2 * 2 + 8, bx0 = (pw - totalW) / 2;
        hits.add(new Hit(bx0,          footerY, bw2, 24, this::save));
        hits.add(new Hit(bx0 + bw2+8, footerY, bw2, 24, this::onClose));
    }

    /**
     * Each step is clamped into its range, so threshold 3 minus 5 becomes 1 and range 250 plus 16
     * becomes 256.
     */
    private void adjustRange(int d)     { range     = clamp(range + d, 16, 256); }
    private void adjustThreshold(int d) { threshold = clamp(threshold + d, 1, 100); }
    private void adjustDelay(int d)     { delay     = clamp(delay + d, 0, 20); }
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Clamps again before sending because values taken straight from the payload have never passed
     * through clamp(); the screen then waits 1.1 s and extractRenderState() closes it.
     */
    private void save() {
        range     = clamp(range, 16, 256);
        threshold = clamp(threshold, 1, 100);
        delay     = clamp(delay, 0, 20);
        ModNetwork.sendRadiationMonitorConfig(pos, range, threshold, signalDir, delay, omni);
        flash = tr("gui.pud.rad_monitor.saved");
        flashEnd = System.currentTimeMillis() + 1100L;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Recomputes layout first so the hit rectangles match the current window size and scroll.
        computeLayout();
        // Only the left button is handled; the first rectangle that contains the converted point
        // runs and consumes the click.
        if (event.button() == 0) {
            double cx = mouseX - px;
            // Converts the mouse position into panel coordinates by undoing the panel origin and
            // the scroll offset.
            double cy = mouseY - (py - scrollY);
            for (Hit h : hits) {
                if (cx >= h.x() && cx < h.x() + h.w() && cy >= h.y() && cy < h.y() + h.h()) {
                    h.onClick().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        computeLayout();
        // Returns false when everything fits, so the scroll event is passed on.
        if (!scrollable) return false;

        int viewH     = Math.max(60, this.height - 12);
        int maxScroll = Math.max(0, contentH - viewH);

        // Each wheel notch moves 22 px, and a positive deltaY scrolls toward the top; the result
        // is held between 0 and the scroll limit.
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - (int) Math.round(deltaY * 22)));
        return true;
    }

    private void probeLiveState() {
        long now = System.currentTimeMillis();
        // Limits state requests to one per 500 ms, however often frames are drawn.
        if (now - lastProbe < 500) return;
        lastProbe = now;
        ModNetwork.requestRadiationMonitorState(pos);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        probeLiveState();
        // Once the post-save notice has expired the screen closes and this frame draws nothing.
        if (flashEnd > 0 && System.currentTimeMillis() > flashEnd) {
            flashEnd = 0;
            onClose();
            return;
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        computeLayout();

        g.fill(0, 0, this.width, this.height, C_MASK);
        double mx = mouseX - px;
        // Mouse position in the same panel coordinates as the hit rectangles, used for hover
        // highlighting.
        double my = mouseY - (py - scrollY);

        g.enableScissor(0, 0, this.width, this.height);
        g.pose().pushMatrix();
        // Shifts drawing to the panel origin and up by the scroll amount, so drawContent() can use
        // panel coordinates.
        g.pose().translate(px, py - scrollY);
        drawContent(g, mx, my);
        g.pose().popMatrix();
        g.disableScissor();

        if (scrollable) {
            drawScrollbar(g);
        }
    }

    private void drawContent(GuiGraphicsExtractor g, double mx, double my) {
        drawPanel(g);
        g.fill(2, 2, pw - 2, 26, C_TITLE_BG);
        g.fill(2, 26, pw - 2, 27, C_ACCENT);
        g.text(font, "◈ " + getTitle().getString(), 14, 9, C_ACCENT, false);
        String sub = "RADIATION MONITOR";
        if (font.width(sub) < pw - 120) {
            // Replaces the accent colour's alpha with 0x66 to dim the subtitle; it is shown only
            // if it leaves 120 px for the title.
            g.text(font, sub, pw - 14 - font.width(sub), 9, (C_ACCENT & 0x00FFFFFF) | (0x66 << 24), false);
        }

        g.text(font, tr("gui.pud.rad_monitor.live"), 16, 36, C_DIM, false);

        boolean over = currentRad >= threshold;
        // Colour switches to warning at 70% of the threshold and to danger at the threshold: with
        // threshold 20, a reading of 14 is yellow and 20 is red.
        int radColor = over ? C_DANGER : (currentRad >= threshold * 0.7 ? C_WARN : C_ACCENT);
        double t     = System.currentTimeMillis() / 1000.0;
        // Above the threshold the brightness pulses between 0.72 and 1.0; otherwise it stays at
        // full.
        float  pulse = over ? (float) (0.72 + 0.28 * Math.abs(Math.sin(t * 6.0))) : 1.0f;

        String radStr = String.valueOf(currentRad);
        g.text(font, radStr, 16, 50, scaleColor(radColor, pulse), false);
        g.text(font, "mSv/h", 16 + font.width(radStr) + 4, 54, C_DIM, false);

        String th = tr("gui.pud.rad_monitor.threshold_short", threshold);
        g.text(font, th, pw - 16 - font.width(th), 50, C_DIM, false);

        int dotX = pw - 20, dotY = 74;
        // While emitting, a faint wide halo is drawn under a dot whose brightness pulses between
        // 0.55 and 1.0; otherwise a single grey dot.
        if (emitting) {
            float b = (float) (0.55 + 0.45 * Math.abs(Math.sin(t * 3.4)));
            drawDot(g, dotX, dotY, 8, (C_ACCENT & 0x00FFFFFF) | (0x22 << 24));
            drawDot(g, dotX, dotY, 5, scaleColor(C_ACCENT, b));
        } else {
            drawDot(g, dotX, dotY, 5, 0xFF3A4A48);
        }
        String st = emitting ? tr("gui.pud.rad_monitor.redstone_on") : tr("gui.pud.rad_monitor.redstone_off");
        g.text(font, st, pw - 30 - font.width(st), 70, emitting ? C_ACCENT : C_DIM, false);

        // The bar's full scale is twice the threshold, so a reading equal to the threshold fills
        // half: threshold 20 and reading 20 give ratio 0.5, 10 of 20 segments.
        double full = Math.max(1, threshold * 2.0);
        drawSegBar(g, 16, 88, pw - 32, 16, Math.min(1.0, currentRad / full), over, pulse);
        // An active signal takes precedence; over the threshold without a signal shows the pending
        // message with the delay; otherwise it shows the margin left, never below 0.
        if (emitting) {
            g.text(font, tr("gui.pud.rad_monitor.alert_over"), 16, 110,
                    scaleColor(C_DANGER, pulse), false);
        } else if (over) {
            g.text(font, tr("gui.pud.rad_monitor.alert_pending", delay), 16, 110,
                    scaleColor(C_WARN, pulse), false);
        } else {
            g.text(font, tr("gui.pud.rad_monitor.alert_safe", Math.max(0, threshold - currentRad)), 16, 110,
                    C_DIM, false);
        }

        g.fill(14, 126, pw - 14, 127, C_SEP);
        g.text(font, tr("gui.pud.rad_monitor.config"), 16, 131, C_DIM, false);

        int[] c = clusterX();

        drawStepperRow(g, 16, c, rowRangeY, tr("gui.pud.rad_monitor.range"), tr("gui.pud.rad_monitor.range_value", range), "", mx, my);
        drawStepperRow(g, 16, c, rowThresholdY, tr("gui.pud.rad_monitor.threshold"), String.valueOf(threshold), "mSv/h", mx, my);
        String limits = tr("gui.pud.rad_monitor.limits");
        if (font.width(limits) < pw - 32) {
            g.text(font, limits, 16, 192, (C_TEXT & 0x00FFFFFF) | (0x55 << 24), false);
        }
        drawStepperRow(g, 16, c, rowDelayY, tr("gui.pud.rad_monitor.delay"), String.valueOf(delay), "tick", mx, my);

        int halfGap = 8, halfW = (pw - 32 - halfGap) / 2;
        drawModeBtn(g, 16,                  modeY, halfW, 24, tr("gui.pud.rad_monitor.mode_omni"), omni, mx, my);
        drawModeBtn(g, 16 + halfW + halfGap, modeY, halfW, 24, tr("gui.pud.rad_monitor.mode_dir"),   !omni, mx, my);

        for (int i = 0; i < 6; i++) {
            int bx = 16 + (dirRows == 1 ? i * (dirBtnW + 4) : (i % 3) * (dirBtnW + 4));
            int by = dirY + (dirRows == 1 ? 0 : (i / 3) * 22);
            boolean sel = signalDir == i;
            boolean hov = inRect(mx, my, bx, by, dirBtnW, 20);
            int bg = sel ? C_BTN_SEL : (hov ? C_BTN_HOVER : C_BTN);
            // In omni mode every direction button is drawn dark, hiding both selection and hover.
            g.fill(bx, by, bx + dirBtnW, by + 20, omni ? 0xFF0B1418 : bg);
            g.fill(bx, by, bx + dirBtnW, by + 1, sel ? C_ACCENT : (C_ACCENT & 0x00FFFFFF) | (0x22 << 24));
            String label = tr(DIR_KEYS[i]);
            int col = omni ? 0xFF3A4A48 : (sel ? 0xFF04120E : C_TEXT);
            g.text(font, label, bx + (dirBtnW - font.width(label)) / 2, by + 6, col, false);
        }

        g.fill(14, footerY - 8, pw - 14, footerY - 7, C_SEP);
        int bw2 = Math.min(160, (pw - 48) / 2), totalW = bw2 * 2 + 8, bx0 = (pw - totalW) / 2;
        drawBtn(g, bx0,          footerY, bw2, 24, tr("gui.pud.rad_monitor.save"),   C_BTN_SEL, C_ACCENT, mx, my);
        drawBtn(g, bx0 + bw2+8, footerY, bw2, 24, tr("gui.pud.rad_monitor.cancel"), C_BTN,     C_SEP,   mx, my);

        // The notice is drawn just above the footer separator, sized to the text plus 12 px on
        // each side.
        if (!flash.isEmpty()) {
            int fw = font.width(flash) + 24;
            int fx = (pw - fw) / 2, fy = footerY - 26;
            g.fill(fx, fy, fx + fw, fy + 16, 0xCC00E5A0);
            g.text(font, flash, fx + 12, fy + 4, 0xFF04120E, false);
        }
    }

    private void drawScrollbar(GuiGraphicsExtractor g) {
        int viewH = Math.max(60, this.height - 12);
        int barX  = this.width - 5;
        int trackTop = 4, trackBottom = this.height - 4;
        g.fill(barX, trackTop, barX + 3, trackBottom, 0x40000000);
        int trackH = trackBottom - trackTop;
        // Knob height is proportional to the visible share of the content, at least 20 px; the
        // long cast keeps the product from overflowing. With height 200 and content 342, knobH =
        // 192*188/342 = 105.
        int knobH  = Math.max(20, (int) ((long) trackH * viewH / contentH));
        // The floor of 1 avoids dividing by zero; scrollY 77 of 154 in the example above places
        // the knob at 4 + 87*77/154 = 47.
        int maxScroll = Math.max(1, contentH - viewH);
        int knobY  = trackTop + (int) ((long) (trackH - knobH) * scrollY / maxScroll);
        g.fill(barX, knobY, barX + 3, knobY + knobH, C_ACCENT);
        String hint = tr("gui.pud.rad_monitor.scroll_hint");
        g.text(font, hint, this.width - 8 - font.width(hint), this.height - 12, 0x8800E5A0, false);
    }

    /**
     * Resolves a translation key with its format arguments into a plain string for drawing.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private void drawPanel(GuiGraphicsExtractor gg) {
        int w = pw, h = contentH;
        gg.fill(0, 0, w, h, C_BG_TOP);
        // The lower half is drawn over with the darker colour, giving a two-tone background; top
        // and left edges are bright, bottom and right dim.
        gg.fill(0, h / 2, w, h, C_BG_BOT);
        gg.fill(0, 0, w, 1, C_EDGE);
        gg.fill(0, h - 1, w, h, C_EDGE_DIM);
        gg.fill(0, 0, 1, h, C_EDGE);
        gg.fill(w - 1, 0, w, h, C_EDGE_DIM);
    }

    private void drawSegBar(GuiGraphicsExtractor gg, int x, int y, int w, int h,
                            double ratio, boolean over, float pulse) {
        gg.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xCC000000);
        int segs  = 20;
        // Twenty segments, each at least 2 px wide; the ratio is rounded to whole segments, so
        // 0.52 fills 10.
        int segW  = Math.max(2, w / segs);
        int fill  = Math.round((float) Math.min(1.0, ratio) * segs);
        int baseCol = over ? scaleColor(C_DANGER, pulse)
                : ratio >= 0.75 ? C_WARN
                : C_ACCENT;
        for (int i = 0; i < segs; i++) {
            int sx  = x + i * segW + 1;
            // Leaves a 1 px gap on each side of a segment and keeps the last one inside the bar; a
            // segment too narrow to draw is skipped.
            int sx2 = Math.min(x + w - 1, sx + segW - 2);
            if (sx2 > sx) {
                int col = i < fill ? baseCol : 0x44FFFFFF;
                gg.fill(sx, y + 1, sx2, y + h - 1, col);
            }
        }
    }

    private void drawStepperRow(GuiGraphicsExtractor gg, int labelX, int[] c, int y,
                                String label, String value, String unit,
                                double mx, double my) {
        int minusX = c[0], valX = c[1], plusX = c[2], plusW = c[3];
        // The value box spans from valX to 4 px short of the plus button, 76 px with the widths
        // from clusterX().
        int valW   = plusX - 4 - valX;
        gg.text(font, label, labelX, y + 7, C_TEXT, false);
        drawSquareBtn(gg, minusX, y, "−", mx, my);
        boolean valHover = inRect(mx, my, valX, y, valW, 22);
        gg.fill(valX, y, valX + valW, y + 22, valHover ? 0xFF0E2A26 : 0xFF050B0E);
        gg.fill(valX, y, valX + valW, y + 1, C_EDGE_DIM);
        String txt = value;
        int tx     = valX + (valW - font.width(txt)) / 2;
        gg.text(font, txt, tx, y + 7, C_ACCENT, false);
        // The unit is drawn after the value only if both fit with 10 px to spare.
        if (!unit.isEmpty() && font.width(txt) + font.width(unit) + 10 < valW)
            gg.text(font, unit, tx + font.width(txt) + 4, y + 9, C_DIM, false);
        drawSquareBtn(gg, plusX, y, "+", mx, my);
        if (plusW != 24) gg.fill(plusX, y, plusX + plusW, y + 22, 0);
    }

    private void drawSquareBtn(GuiGraphicsExtractor gg, int x, int y, String glyph,
                               double mx, double my) {
        boolean hov = inRect(mx, my, x, y, 24, 22);
        gg.fill(x, y, x + 24, y + 22, hov ? C_BTN_HOVER : C_BTN);
        gg.fill(x, y, x + 24, y + 1, C_SEP);
        gg.text(font, glyph, x + (24 - font.width(glyph)) / 2, y + 7, C_TEXT, false);
    }

    private void drawModeBtn(GuiGraphicsExtractor gg, int x, int y, int w, int h,
                             String label, boolean selected, double mx, double my) {
        boolean hov = inRect(mx, my, x, y, w, h);
        int bg = selected ? C_BTN_SEL : (hov ? C_BTN_HOVER : C_BTN);
        gg.fill(x, y, x + w, y + h, bg);
        gg.fill(x, y, x + w, y + 1, selected ? C_ACCENT : (C_ACCENT & 0x00FFFFFF) | (0x22 << 24));
        int col = selected ? 0xFF04120E : C_TEXT;
        gg.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, col, false);
    }

    private void drawBtn(GuiGraphicsExtractor gg, int x, int y, int w, int h, String label,
                         int bgSel, int edge, double mx, double my) {
        boolean hov = inRect(mx, my, x, y, w, h);
        gg.fill(x, y, x + w, y + h, hov ? scaleColor(bgSel, 1.18f) : bgSel);
        gg.fill(x, y, x + w, y + 1, edge);
        gg.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, C_TEXT, false);
    }

    /**
     * Approximates a filled disc of radius r from a horizontal bar, a vertical bar and a square
     * inset by 2 px.
     */
    private void drawDot(GuiGraphicsExtractor gg, int cx, int cy, int r, int color) {
        gg.fill(cx - r, cy - 1, cx + r, cy + 1, color);
        gg.fill(cx - 1, cy - r, cx + 1, cy + r, color);
        gg.fill(cx - r + 2, cy - r + 2, cx + r - 2, cy + r - 2, color);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Multiplies each colour channel by f, caps it at 255 and keeps the alpha; 0xFF00E5A0 times
     * 1.18 gives red 0, green 255 and blue 188.
     */
    private static int scaleColor(int color, float f) {
        int a = (color >>> 24) & 0xFF;
        int r = (int) Math.min(0xFF, ((color >> 16) & 0xFF) * f);
        int g = (int) Math.min(0xFF, ((color >>  8) & 0xFF) * f);
        int b = (int) Math.min(0xFF, ( color        & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
