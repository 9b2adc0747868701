/*
 * A map screen centered on the local player lets the user pick a target X/Z by clicking or
 * dragging on the map or by typing into two boxes, then send or clear that coordinate through
 * ModNetwork. The scale index selects a half range from HALF_RANGES, and four converters map
 * between screen pixels and world blocks using the map bounds set in init. While the screen is
 * open, tick re-requests a target scan about once a second and minimap chunk data about every
 * three seconds. removed sends a chunk request with false and zero when the screen goes away.
 * Rendering draws the grid, player cross, red lock entries, the selection marker, text lines and
 * finally the minimap from MinimapRenderer.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.MinimapRenderer;
import by.TeldeNex.pud.client.ProjectileLockClientCache;
import by.TeldeNex.pud.client.StrikeClientCache;
import by.TeldeNex.pud.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class StrikeCoordinateScreen extends Screen {
    /**
     * Half widths of the shown area in blocks, so each map edge lies this far from the player; the
     * default index 1 gives 128, a map 256 blocks across.
     */
    private static final int[] HALF_RANGES = {64, 128, 256, 512};
    private int scaleIndex = 1;
    /**
     * Selected world coordinates, kept as doubles; the input boxes only ever show their floor.
     */
    private double selX;
    private double selZ;
    /**
     * Screen-pixel bounds of the map, set in init; every converter and hit test reads them.
     */
    private int mapLeft, mapTop, mapRight, mapBottom;
    /**
     * Minimap square placed inside the map's top-right corner; mmSize stays 0 until init runs.
     */
    private int mmX, mmY, mmSize;
    /**
     * Send times used by tick to throttle repeat requests.
     */
    private long lastScanMs = 0L;
    private long lastChunkReqMs = 0L;
    private EditBox xBox, zBox;

    public StrikeCoordinateScreen() {
        super(Component.translatable("gui.pud.strike_map.title"));
    }

    private int mapWidth() { return mapRight - mapLeft; }
    private int mapHeight() { return mapBottom - mapTop; }
    private double playerX() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getX() : 0;
    }
    private double playerZ() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getZ() : 0;
    }
    private double halfRange() { return HALF_RANGES[scaleIndex]; }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Map size is clamped to 200..420 by 120..230 pixels; a 400 by 300 screen gives 340 by
        // 140, while very narrow screens still get 200.
        int mapW = Math.max(200, Math.min(420, this.width - 60));
        int mapH = Math.max(120, Math.min(230, this.height - 160));
        mapLeft = cx - mapW / 2;
        mapTop = 58;
        mapRight = mapLeft + mapW;
        mapBottom = mapTop + mapH;

        // A still-valid locked coordinate becomes the starting selection; otherwise the selection
        // starts at the player.
        if (StrikeClientCache.isCoordValid()) {
            selX = StrikeClientCache.getCoordX();
            selZ = StrikeClientCache.getCoordZ();
        } else {
            selX = playerX();
            selZ = playerZ();
        }

        int inputY = mapBottom + 8;
        xBox = new EditBox(this.font, cx - 150, inputY, 80, 18, Component.literal("X"));
        zBox = new EditBox(this.font, cx - 60, inputY, 80, 18, Component.literal("Z"));
        xBox.setMaxLength(12);
        zBox.setMaxLength(12);
        // Math.floor rather than a plain cast, so -3.5 shows as -4, not -3.
        xBox.setValue(String.valueOf((int) Math.floor(selX)));
        zBox.setValue(String.valueOf((int) Math.floor(selZ)));
        this.addRenderableWidget(xBox);
        this.addRenderableWidget(zBox);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.pud.strike_map.apply_input"), b -> applyInput())
                .bounds(cx + 30, inputY - 1, 60, 20).build());

        int by = this.height - 30;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.pud.strike_map.confirm"), b -> confirm())
                .bounds(cx - 155, by, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.pud.strike_map.clear"), b -> clear())
                .bounds(cx - 50, by, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.pud.strike_map.close"), b -> onClose())
                .bounds(cx + 55, by, 100, 20).build());

        // Minus lowers the index, narrowing the range (zoom in); both buttons clamp to 0..3 and
        // request fresh data at once, which also restarts the tick timers.
        this.addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            scaleIndex = Math.max(0, scaleIndex - 1);
            requestScanNow();
            requestChunkDataNow();
        }).bounds(mapRight - 44, mapTop - 22, 20, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            scaleIndex = Math.min(HALF_RANGES.length - 1, scaleIndex + 1);
            requestScanNow();
            requestChunkDataNow();
        }).bounds(mapRight - 20, mapTop - 22, 20, 18).build());

        // Minimap side is mapHeight minus 30, clamped to 96..140: a 230 map gives 140, a 120 map
        // gives 96.
        mmSize = Math.min(140, Math.max(96, mapHeight() - 30));
        mmX = mapRight - mmSize - 8;
        mmY = mapTop + 8;

        requestScanNow();
        requestChunkDataNow();
    }

    private void requestScanNow() {
        // The timestamp is set before sending, and any exception is swallowed, so a failing send
        // is retried only on the normal interval and never breaks the screen.
        lastScanMs = Util.getMillis();
        try {
            // Scan radius follows the current half range, capped at 512.
            ModNetwork.requestTargetScan(Math.min(halfRange(), 512.0));
        } catch (Throwable ignored) {
        }
    }

    private void requestChunkDataNow() {
        lastChunkReqMs = Util.getMillis();
        try {
            ModNetwork.requestMinimapChunks(true, halfRange());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Timers compare against the last send, so a zoom click postpones the next automatic
        // request.
        if (Util.getMillis() - lastScanMs > 1000L) requestScanNow();
        if (Util.getMillis() - lastChunkReqMs > 3000L) requestChunkDataNow();
    }

    private double screenToWorldX(double mx) {
        // rel runs from -1 at the left edge to 1 at the right; with mapLeft 30, width 340 and mx
        // 115, rel is -85/170 = -0.5, so at range 128 the result is player X minus 64.
        double rel = (mx - (mapLeft + mapWidth() / 2.0)) / (mapWidth() / 2.0);
        return playerX() + rel * halfRange();
    }
    private double screenToWorldZ(double my) {
        double rel = (my - (mapTop + mapHeight() / 2.0)) / (mapHeight() / 2.0);
        return playerZ() + rel * halfRange();
    }
    private int worldToScreenX(double wx) {
        double rel = (wx - playerX()) / halfRange();
        // Inverse of screenToWorldX, rounded to the nearest pixel; world points beyond the range
        // land outside the map bounds.
        return (int) Math.round(mapLeft + mapWidth() / 2.0 + rel * (mapWidth() / 2.0));
    }
    private int worldToScreenZ(double wz) {
        double rel = (wz - playerZ()) / halfRange();
        return (int) Math.round(mapTop + mapHeight() / 2.0 + rel * (mapHeight() / 2.0));
    }

    private boolean insideMap(double mx, double my) {
        return mx >= mapLeft && mx <= mapRight && my >= mapTop && my <= mapBottom;
    }
    private boolean insideMinimap(double mx, double my) {
        // The mmSize check makes this false before init has sized the minimap.
        return mmSize > 0 && mx >= mmX && mx <= mmX + mmSize && my >= mmY && my <= mmY + mmSize;
    }

    private void applyInput() {
        // Each axis is parsed on its own; text that is not a number leaves that axis unchanged.
        try { selX = Double.parseDouble(xBox.getValue().trim()); } catch (NumberFormatException ignored) {}
        try { selZ = Double.parseDouble(zBox.getValue().trim()); } catch (NumberFormatException ignored) {}
    }
    /**
     * Typed box values are applied first, so edited text wins over the last map click.
     */
    private void confirm() { applyInput(); ModNetwork.sendStrikeCoordSet(selX, selZ); }
    private void clear()   { ModNetwork.sendStrikeCoordClear(); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x(), my = (int) event.y();
        int button = event.button();
        // Widgets get the event first, so the boxes and buttons keep working.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only the left button picks a target.
        if (button != 0) return false;
        // The minimap lies inside the map area; swallowing the click there keeps it from moving
        // the selection.
        if (insideMinimap(mx, my)) return true;
        if (insideMap(mx, my)) {
            selX = screenToWorldX(mx); selZ = screenToWorldZ(my);
            xBox.setValue(String.valueOf((int) Math.floor(selX)));
            zBox.setValue(String.valueOf((int) Math.floor(selZ)));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        int mx = (int) event.x(), my = (int) event.y();
        int button = event.button();
        if (super.mouseDragged(event, dragX, dragY)) return true;
        if (button != 0) return false;
        // Unlike mouseClicked there is no minimap check, so dragging across the minimap still
        // moves the selection.
        if (insideMap(mx, my)) {
            selX = screenToWorldX(mx); selZ = screenToWorldZ(my);
            xBox.setValue(String.valueOf((int) Math.floor(selX)));
            zBox.setValue(String.valueOf((int) Math.floor(selZ)));
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        gui.centeredText(this.font, this.title, cx, 22, 0xFF88AAFF);

        gui.fill(mapLeft - 1, mapTop - 1, mapRight + 1, mapBottom + 1, 0xCC445588);
        gui.fill(mapLeft, mapTop, mapRight, mapBottom, 0xEE0A0D16);

        // Five lines per axis at quarter steps, both outer edges included.
        for (int i = 0; i <= 4; i++) {
            int gx = mapLeft + (mapWidth() * i / 4);
            int gy = mapTop + (mapHeight() * i / 4);
            gui.fill(gx, mapTop, gx + 1, mapBottom, 0x33FFFFFF);
            gui.fill(mapLeft, gy, mapRight, gy + 1, 0x33FFFFFF);
        }

        int pcx = mapLeft + mapWidth() / 2, pcy = mapTop + mapHeight() / 2;
        gui.fill(pcx - 5, pcy, pcx + 5, pcy + 1, 0xFFFFFF55);
        gui.fill(pcx, pcy - 5, pcx + 1, pcy + 5, 0xFFFFFF55);

        for (ProjectileLockClientCache.Entry e : ProjectileLockClientCache.getEntries()) {
            // Only entries flagged red are drawn, and only when their pixel falls inside the map.
            if (!e.red) continue;
            int sx = worldToScreenX(e.x), sz = worldToScreenZ(e.z);
            if (sx < mapLeft || sx > mapRight || sz < mapTop || sz > mapBottom) continue;
            gui.fill(sx - 1, sz - 1, sx + 2, sz + 2, 0xFFFF3333);
        }

        int selSX = worldToScreenX(selX);
        int selSZ = worldToScreenZ(selZ);
        boolean selVisible = selSX >= mapLeft && selSX <= mapRight && selSZ >= mapTop && selSZ <= mapBottom;
        // The marker is clamped 2 pixels inside the edges, so an off-map selection still shows at
        // the border in orange instead of red.
        int markX = Math.max(mapLeft + 2,  Math.min(mapRight  - 2, selSX));
        int markZ = Math.max(mapTop  + 2,  Math.min(mapBottom - 2, selSZ));
        int markColor = selVisible ? 0xFFFF5555 : 0xAAFF9900;
        gui.fill(markX - 4, markZ, markX + 5, markZ + 1, markColor);
        gui.fill(markX, markZ - 4, markX + 1, markZ + 5, markColor);

        int legY = mapTop - 16;
        gui.text(this.font, Component.translatable("gui.pud.strike_map.range", (int) halfRange()), mapRight - 120, legY, 0xFFAAAAAA);

        // Distance counts only the horizontal X/Z plane.
        double dist = Math.sqrt((selX - playerX()) * (selX - playerX()) + (selZ - playerZ()) * (selZ - playerZ()));
        gui.text(this.font,
                Component.translatable("gui.pud.strike_map.player", (int) Math.floor(playerX()), (int) Math.floor(playerZ())),
                mapLeft, legY, 0xFF9999BB);
        gui.text(this.font,
                Component.translatable("gui.pud.strike_map.selection", (int) Math.floor(selX), (int) Math.floor(selZ), (int) Math.round(dist)),
                mapLeft, legY + 11, 0xFFFFDDDD);

        gui.text(this.font, Component.translatable("gui.pud.strike_map.hint"), mapLeft, mapBottom + 30, 0xFF777777);

        if (StrikeClientCache.isCoordValid()) {
            gui.centeredText(this.font,
                    Component.translatable("gui.pud.strike_map.locked",
                            (int) Math.floor(StrikeClientCache.getCoordX()), (int) Math.floor(StrikeClientCache.getCoordZ())),
                    cx, mapTop - 16, 0xFF66FF88);
        } else {
            gui.centeredText(this.font, Component.translatable("gui.pud.strike_map.none"), cx, mapTop - 16, 0xFF888888);
        }

        // Drawn last so the minimap sits above the main map.
        MinimapRenderer.draw(gui, this.font, mmX, mmY, mmSize, playerX(), playerZ(), halfRange(), selX, selZ);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        super.removed();
        // Exceptions are swallowed so closing the screen cannot fail on this request.
        try { ModNetwork.requestMinimapChunks(false, 0); } catch (Throwable ignored) {}
    }
}
