/*
 * Lets the user move, resize, fade and hide seven HUD panels by writing straight into the static
 * layout arrays of ModConfigClient. Index i means the same panel in KEYS, LABEL_KEYS and every
 * config array. init takes one snapshot of the layout. Leaving through saveAndClose writes the
 * config and keeps the edits, while onClose puts the snapshot back unless the screen was saved.
 * Each change to a panel's position or size clears HudLayoutManager's cache for that panel's key.
 * The hudEditingInGui flag is raised in init and lowered again by saveAndClose, onClose and
 * removed.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.HudLayoutManager;
import by.TeldeNex.pud.client.PuDragonKeyHandler;
import by.TeldeNex.pud.config.ModConfigClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class HudLayoutEditScreen extends Screen {

    /**
     * Order matters: entry i must line up with LABEL_KEYS[i] and with index i of every
     * ModConfigClient hud array, so qnt_panel is index 2.
     */
    private static final String[] KEYS = {
        "rad_panel","ovl_panel","qnt_panel","rad_notify","ovl_renderinfo","combat_panel","nuke_panel"
    };
    private static final String[] LABEL_KEYS = {
        "gui.pud.hud.panel.rad","gui.pud.hud.panel.overload","gui.pud.hud.panel.quantum",
        "gui.pud.hud.panel.rad_notify","gui.pud.hud.panel.render_info","gui.pud.hud.panel.combat",
        "gui.pud.hud.panel.nuke"
    };

    private final Screen parent;
    /**
     * -1 means no panel is selected, and every button action returns early in that case.
     */
    private int selected = -1;
    private boolean dragging = false;
    private int dragOffX = 0, dragOffY = 0;
    private Button smartBtn, hideBtn;

    // Layout state captured on open, restored if the screen is closed without saving
    private int[][] snapshot;
    private boolean[] snapAnchor;
    private boolean[] snapHidden;
    private boolean snapSmart = true;
    /**
     * Only onClose reads this. init resets it and saveAndClose sets it.
     */
    private boolean saved = false;

    public HudLayoutEditScreen(Screen parent) {
        super(Component.translatable("gui.pud.hud.manual_layout.title"));
        this.parent = parent;
    }

    /**
     * Tints the whole screen with a colour whose alpha byte is only 0x1A, so the game view stays
     * visible behind the panel outlines.
     */
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(0, 0, this.width, this.height, 0x1A0A0A1A);
    }

    @Override
    protected void init() {
        super.init();
        ModConfigClient.hudEditingInGui = true;
        saved = false;

        // init runs again whenever the window is resized. The null check keeps the first snapshot,
        // so a resize cannot capture half-edited values as the state to restore. The clones keep
        // later edits to the config arrays out of the snapshot.
        if (snapshot == null) {
            snapshot = new int[][]{
                ModConfigClient.hudOffX.clone(), ModConfigClient.hudOffY.clone(),
                ModConfigClient.hudW.clone(), ModConfigClient.hudH.clone(),
                ModConfigClient.hudOpacity.clone()
            };
            snapAnchor = ModConfigClient.hudAnchorRight.clone();
            snapHidden = ModConfigClient.hudHidden.clone();
            snapSmart = ModConfigClient.hudSmartPlacement;
        }

        // Four 96-px buttons with three 4-px gaps take 396 px. On a 640-wide screen, sx1 = (640 -
        // 396) / 2 = 122, and the row sits 26 px above the bottom.
        final int bw = 96, gap = 4;
        int row1 = this.height - 26;
        int total1 = bw * 4 + gap * 3;
        int sx1 = (this.width - total1) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.reset_one"), b -> resetOne())
            .bounds(sx1, row1, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.reset_all"), b -> resetAll())
            .bounds(sx1 + bw + gap, row1, bw, 20).build());
        // Flips smart placement and relabels this same button at once. Dragging or resizing a
        // panel switches it off again through ensureManual.
        smartBtn = addRenderableWidget(Button.builder(smartLabel(),
            b -> { ModConfigClient.hudSmartPlacement = !ModConfigClient.hudSmartPlacement; b.setMessage(smartLabel()); })
            .bounds(sx1 + (bw + gap) * 2, row1, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.save_settings"), b -> saveAndClose())
            .bounds(sx1 + (bw + gap) * 3, row1, bw, 20).build());

        // The second row sits 24 px above the first. Five buttons with four gaps take 500 px, so
        // on a 640-wide screen sx2 = 70.
        int row2 = this.height - 50;
        final int bw5 = 96, gap5 = 4;
        int total2 = bw5 * 5 + gap5 * 4;
        int sx2 = (this.width - total2) / 2;
        // Size steps are 8 px on both width and height. Opacity steps below are 10.
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.size_minus"), b -> adjustSize(-8))
            .bounds(sx2, row2, bw5, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.size_plus"), b -> adjustSize(8))
            .bounds(sx2 + bw5 + gap5, row2, bw5, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.opacity_minus"), b -> adjustOpacity(-10))
            .bounds(sx2 + (bw5 + gap5) * 2, row2, bw5, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.pud.hud.manual_layout.opacity_plus"), b -> adjustOpacity(10))
            .bounds(sx2 + (bw5 + gap5) * 3, row2, bw5, 20).build());
        hideBtn = addRenderableWidget(Button.builder(hideLabel(), b -> toggleHide())
            .bounds(sx2 + (bw5 + gap5) * 4, row2, bw5, 20).build());
    }

    private Component smartLabel() {
        return Component.translatable("gui.pud.hud.manual_layout.smart",
            Component.translatable(ModConfigClient.hudSmartPlacement ? "gui.pud.on" : "gui.pud.off"));
    }

    /**
     * Shows the "show again" text only when a selected panel is hidden. With nothing selected, it
     * offers hiding.
     */
    private Component hideLabel() {
        return Component.translatable((selected >= 0 && ModConfigClient.hudHidden[selected])
            ? "gui.pud.hud.manual_layout.show_again" : "gui.pud.hud.manual_layout.hide_panel");
    }

    /**
     * Turns a stored offset into screen coordinates. A right-anchored panel stores the gap between
     * its right side and the screen's right edge. With width 640, w 100 and offX 10, that gives x
     * = 640 - 100 - 10 = 530.
     */
    private int[] rectOf(int i) {
        int w = ModConfigClient.hudW[i], h = ModConfigClient.hudH[i];
        int x = ModConfigClient.hudAnchorRight[i] ? this.width - w - ModConfigClient.hudOffX[i] : ModConfigClient.hudOffX[i];
        int y = ModConfigClient.hudOffY[i];
        return new int[]{x, y, w, h};
    }

    /**
     * The default screen rendering is not used here. The widgets are drawn last in the loop at the
     * end, so the buttons appear above any panel outline they overlap.
     */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.centeredText(this.font, this.title, this.width / 2, 12, 0xFF66AAFF);
        gui.centeredText(this.font, Component.translatable("gui.pud.hud.manual_layout.tip"), this.width / 2, 26, 0xFF8899AA);
        if (ModConfigClient.hudSmartPlacement)
            gui.centeredText(this.font, Component.translatable("gui.pud.hud.manual_layout.hint_smart"), this.width / 2, 38, 0xFFFFDD88);

        for (int i = 0; i < KEYS.length; i++) {
            int[] r = rectOf(i);
            boolean hidden = ModConfigClient.hudHidden[i];
            boolean sel = i == selected;
            // The right and bottom edges count as inside, the same test that mouseClicked and
            // mouseScrolled use.
            boolean hover = mouseX >= r[0] && mouseX <= r[0] + r[2] && mouseY >= r[1] && mouseY <= r[1] + r[3];
            // Border colour priority: hidden first, then selected, then hovered, then the default.
            int border = hidden ? 0xFF555555 : sel ? 0xFF66AAFF : hover ? 0xFF99CCFF : 0xFF3A6A9A;
            gui.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hidden ? 0x22151515 : 0x33101828);
            // The four fills are 1-px strips along the top, bottom, left and right edges of the
            // panel rectangle.
            gui.fill(r[0], r[1], r[0] + r[2], r[1] + 1, border);
            gui.fill(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3], border);
            gui.fill(r[0], r[1], r[0] + 1, r[1] + r[3], border);
            gui.fill(r[0] + r[2] - 1, r[1], r[0] + r[2], r[1] + r[3], border);
            String label = Component.translatable(LABEL_KEYS[i]).getString()
                + " " + Component.translatable(hidden ? "gui.pud.hud.manual_layout.state_hidden" : "gui.pud.hud.manual_layout.state_visible").getString();
            gui.text(this.font, label, r[0] + 4, r[1] + 4, hidden ? 0xFF999999 : 0xFFDDEEFF);
            gui.text(this.font, Component.translatable("gui.pud.hud.manual_layout.size_opacity", r[2], r[3], ModConfigClient.hudOpacityPct(i)).getString(), r[0] + 4, r[1] + 16, 0xFF6688AA);
        }

        gui.centeredText(this.font,
                Component.translatable("gui.pud.hud.manual_layout.selected",
                        selected >= 0 ? Component.translatable(LABEL_KEYS[selected]).getString() : "-"),
                this.width / 2, this.height - 66, 0xFFFFDD88);

        for (Renderable w : renderables) w.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x(), my = (int) event.y(), button = event.button();
        // Walks the panels in reverse, so where they overlap, the one drawn last (on top) gets the
        // click.
        for (int i = KEYS.length - 1; i >= 0; i--) {
            int[] r = rectOf(i);
            if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                boolean selChanged = selected != i;
                selected = i;
                if (selChanged && hideBtn != null) hideBtn.setMessage(hideLabel());
                // Left click starts a drag and records where the cursor grabbed the panel, so the
                // panel does not jump its corner to the cursor. Right click toggles the panel's
                // hidden state instead.
                if (button == 0) { dragging = true; dragOffX = mx - r[0]; dragOffY = my - r[1]; ensureManual(); }
                else if (button == 1) { ModConfigClient.hudHidden[i] = !ModConfigClient.hudHidden[i]; if (hideBtn != null) hideBtn.setMessage(hideLabel()); }
                // Returning here means a button lying under a panel rectangle does not receive the
                // click.
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Every manual move or resize switches smart placement off and keeps the smart button's label
     * in step.
     */
    private void ensureManual() {
        if (ModConfigClient.hudSmartPlacement) {
            ModConfigClient.hudSmartPlacement = false;
            if (smartBtn != null) smartBtn.setMessage(smartLabel());
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        int mx = (int) event.x(), my = (int) event.y();
        int button = event.button();
        // Clamps the new corner to the screen, then anchors to whichever half holds the panel's
        // centre. With width 640, w 100 and nx 300, the centre 350 is past 320, so the panel is
        // right-anchored and offX = 640 - 100 - 300 = 240.
        if (dragging && selected >= 0) {
            ensureManual();
            int nx = mx - dragOffX, ny = my - dragOffY;
            int w = ModConfigClient.hudW[selected], h = ModConfigClient.hudH[selected];
            // If a panel is wider than the screen, min gives a negative value and max pulls it
            // back to 0.
            nx = Math.max(0, Math.min(this.width - w, nx));
            ny = Math.max(0, Math.min(this.height - h, ny));
            boolean right = nx + w / 2 > this.width / 2;
            ModConfigClient.hudAnchorRight[selected] = right;
            ModConfigClient.hudOffX[selected] = right ? (this.width - w - nx) : nx;
            ModConfigClient.hudOffY[selected] = ny;
            HudLayoutManager.clearCache(KEYS[selected]);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { int mx = (int) event.x(), my = (int) event.y(); int button = event.button(); dragging = false; return super.mouseReleased(event); }

    /**
     * Scrolling over a panel selects it. With Shift held it changes opacity by 10; otherwise it
     * resizes by 8 px, keeping width in 40..400 and height in 14..300.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        for (int i = KEYS.length - 1; i >= 0; i--) {
            int[] r = rectOf(i);
            if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                selected = i;
                // selected is set first so that adjustOpacity acts on the panel under the cursor.
                if (net.minecraft.client.Minecraft.getInstance().hasShiftDown()) {
                    adjustOpacity(scrollY > 0 ? 10 : -10);
                } else {
                    ensureManual();
                    int delta = scrollY > 0 ? 8 : -8;
                    ModConfigClient.hudW[i] = Math.max(40, Math.min(400, ModConfigClient.hudW[i] + delta));
                    ModConfigClient.hudH[i] = Math.max(14, Math.min(300, ModConfigClient.hudH[i] + delta));
                    HudLayoutManager.clearCache(KEYS[i]);
                }
                if (hideBtn != null) hideBtn.setMessage(hideLabel());
                return true;
            }
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /**
     * Example: width 396 + 8 is capped at 400, and height 14 - 8 stays at the 14 floor.
     */
    private void adjustSize(int delta) {
        if (selected < 0) return;
        ensureManual();
        ModConfigClient.hudW[selected] = Math.max(40, Math.min(400, ModConfigClient.hudW[selected] + delta));
        ModConfigClient.hudH[selected] = Math.max(14, Math.min(300, ModConfigClient.hudH[selected] + delta));
        HudLayoutManager.clearCache(KEYS[selected]);
    }

    /**
     * Keeps opacity in 10..100. Unlike a size change, it neither switches off smart placement nor
     * clears any cache.
     */
    private void adjustOpacity(int delta) {
        if (selected < 0) return;
        ModConfigClient.hudOpacity[selected] = Math.max(10, Math.min(100, ModConfigClient.hudOpacity[selected] + delta));
        if (hideBtn != null) hideBtn.setMessage(hideLabel());
    }

    private void toggleHide() {
        if (selected < 0) return;
        ModConfigClient.hudHidden[selected] = !ModConfigClient.hudHidden[selected];
        if (hideBtn != null) hideBtn.setMessage(hideLabel());
    }

    /**
     * Clears every cache rather than just this panel's key.
     */
    private void resetOne() {
        if (selected < 0) return;
        ModConfigClient.resetHudLayout(selected);
        HudLayoutManager.clearAllCaches();
    }

    private void resetAll() {
        for (int i = 0; i < KEYS.length; i++) ModConfigClient.resetHudLayout(i);
        HudLayoutManager.clearAllCaches();
    }

    /**
     * Snapshot slots 0..4 follow the order built in init. Assigning fresh copies replaces the
     * config arrays, so the snapshot itself stays untouched.
     */
    private void restoreSnapshot() {
        if (snapshot == null) return;
        ModConfigClient.hudOffX = snapshot[0].clone();
        ModConfigClient.hudOffY = snapshot[1].clone();
        ModConfigClient.hudW = snapshot[2].clone();
        ModConfigClient.hudH = snapshot[3].clone();
        ModConfigClient.hudOpacity = snapshot[4].clone();
        if (snapAnchor != null) ModConfigClient.hudAnchorRight = snapAnchor.clone();
        if (snapHidden != null) ModConfigClient.hudHidden = snapHidden.clone();
        ModConfigClient.hudSmartPlacement = snapSmart;
    }

    /**
     * Switches to the parent screen directly instead of going through onClose, so the restore
     * there never runs after a save.
     */
    private void saveAndClose() {
        ModConfigClient.hudEditingInGui = false;
        ModConfigClient.saveClientConfig();
        saved = true;
        snapshot = null;
        HudLayoutManager.clearAllCaches();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().matches(event)) {
            PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().consumeClick();
            saveAndClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        boolean discard = !saved;
        ModConfigClient.hudEditingInGui = false;
        if (discard) restoreSnapshot();
        snapshot = null;
        HudLayoutManager.clearAllCaches();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void removed() {
        if (ModConfigClient.hudEditingInGui) ModConfigClient.hudEditingInGui = false;
        super.removed();
    }
}
