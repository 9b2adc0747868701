/*
 * Client screen for choosing an entity as a target, from the results of a nearby scan. init builds
 * the search box and the two buttons and sends the first scan request. Each tick then repeats the
 * request at most once per second, rebuilds and sorts allEntities from TargetScanClientCache, and
 * filters it into filteredEntities by the search text. Mouse and key handlers change the shared
 * selection, scroll, sort, colour and range fields, and extractRenderState draws from those same
 * fields. Locking sends the chosen UUID, colour and range to the server in a TargetSelectPayload
 * and closes the screen.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.TargetScanClientCache;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.network.TargetSelectPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class TargetSelectorScreen extends Screen {

    /**
     * Opaque ARGB colours that match COLOR_NAMES index for index. selectedColorIndex indexes both
     * arrays, so the two must keep the same length.
     */
    private static final int[] PRESET_COLORS = {
        0xFFFF4444, 0xFF44FF44, 0xFF4488FF, 0xFFFFFF44,
        0xFFFF44FF, 0xFFFF8844, 0xFF44FFFF, 0xFFFFFFFF
    };
    private static final Component[] COLOR_NAMES = {
        Component.translatable("gui.pud.target_selector.color.red"),
        Component.translatable("gui.pud.target_selector.color.green"),
        Component.translatable("gui.pud.target_selector.color.blue"),
        Component.translatable("gui.pud.target_selector.color.yellow"),
        Component.translatable("gui.pud.target_selector.color.purple"),
        Component.translatable("gui.pud.target_selector.color.orange"),
        Component.translatable("gui.pud.target_selector.color.cyan"),
        Component.translatable("gui.pud.target_selector.color.white")
    };

    /**
     * allEntities holds the in-range scan results in sort order. filteredEntities is the subset
     * that matches the search, in the same order. selectedIndex and scrollOffset are positions in
     * filteredEntities.
     */
    private final List<EntityEntry> allEntities = new ArrayList<>();
    private final List<EntityEntry> filteredEntities = new ArrayList<>();
    
    /**
     * Can stay 0 while the list is empty, so every read of an entry checks the bounds first.
     */
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    
    /**
     * Kept in step with selectedColorIndex by prevColor and nextColor.
     */
    private int selectedColor = PRESET_COLORS[0];
    private int selectedColorIndex = 0;
    
    /**
     * The range moves in steps of 16 between 16 and 512. From 128 that is 7 steps down to the
     * minimum or 24 steps up to the maximum.
     */
    private static final double MIN_SCAN_RANGE = 16.0;
    private static final double MAX_SCAN_RANGE = 512.0;
    private static final double SCAN_RANGE_STEP = 16.0;
    private double scanRange = 128.0;
    
    /**
     * Set by lockTarget and cleared by cancelTarget. It only drives the locked row colours, the
     * lock icon and the status line.
     */
    private UUID lockedTargetId = null;
    /**
     * Time of the last scan request, used by tick to throttle repeat requests.
     */
    private long lastScanRequestMs = 0;
    
    private EditBox searchBox;
    private Button lockButton;
    private Button cancelButton;
    
    /**
     * One list row. The player flag changes the row colours, adds a star prefix and adds the
     * player tag.
     */
    private record EntityEntry(UUID uuid, String name, double distance, boolean player) {}

    /**
     * Clicking a header toggles between the two directions of that column, so only the matching
     * pair ever alternates.
     */
    private enum SortMode { DISTANCE_ASC, DISTANCE_DESC, NAME_ASC, NAME_DESC }
    private SortMode sortMode = SortMode.DISTANCE_ASC;

    public TargetSelectorScreen() {
        super(Component.translatable("gui.pud.target_selector.title"));
    }

    @Override
    protected void init() {
        // All layout is relative to the screen centre. The search box spans cx-150 to cx+150, the
        // same width as the list rows.
        int cx = width / 2;
        int cy = centerY();

        searchBox = new EditBox(font, cx - 150, cy - 78, 300, 18,
            Component.translatable("gui.pud.target_selector.search"));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.translatable("gui.pud.target_selector.search_hint"));
        addRenderableWidget(searchBox);

        lockButton = Button.builder(Component.translatable("gui.pud.target_selector.lock"), b -> lockTarget())
            .bounds(cx - 80, height - 35, 160, 20)
            .build();
        addRenderableWidget(lockButton);

        cancelButton = Button.builder(Component.translatable("gui.pud.target_selector.cancel"), b -> cancelTarget())
            .bounds(cx + 90, height - 35, 100, 20)
            .build();
        addRenderableWidget(cancelButton);

        // Also sets lastScanRequestMs, so tick waits a full second before sending the next
        // request.
        requestScan();
    }

    private int centerY() {
        return height / 2;
    }

    @Override
    public void tick() {
        super.tick();
        // Sends a new request only when more than 1000 ms have passed. A request at 5000 ms is not
        // repeated at 5900 but is repeated at 6001.
        if (Util.getMillis() - lastScanRequestMs > 1000) {
            requestScan();
        }
        // Rebuild and filter run every tick, even without a new scan, so typing in the search box
        // shows up on the next tick.
        rebuildFromScanCache();
        applyFilter();
    }

    private void requestScan() {
        lastScanRequestMs = Util.getMillis();
        ModNetwork.requestTargetScan(scanRange);
    }

    private void adjustRange(double delta) {
        // Clamps, then requests a scan at once. At 512 a step up gives 528, which is clamped back
        // to 512 and still sends a request.
        scanRange = Math.max(MIN_SCAN_RANGE, Math.min(MAX_SCAN_RANGE, scanRange + delta));
        requestScan();
    }

    private void rebuildFromScanCache() {
        allEntities.clear();
        for (var e : TargetScanClientCache.getEntries()) {
            // Drops entries beyond the current range, whatever the cached distances were scanned
            // for, with a 0.01 tolerance. At range 64, an entry at 64.005 stays and one at 64.02
            // is dropped.
            if (e.distance() > scanRange + 0.01) continue;
            
            String name = TargetScanClientCache.displayNameOf(e);
            allEntities.add(new EntityEntry(e.id(), name, e.distance(), e.player()));
        }
        // List.sort is stable, so entries that tie keep their cache order. Name sorts ignore case.
        switch (sortMode) {
            case DISTANCE_ASC -> allEntities.sort(Comparator.comparingDouble(EntityEntry::distance));
            case DISTANCE_DESC -> allEntities.sort(Comparator.comparingDouble(EntityEntry::distance).reversed());
            case NAME_ASC -> allEntities.sort(Comparator.comparing(EntityEntry::name, String.CASE_INSENSITIVE_ORDER));
            case NAME_DESC -> allEntities.sort(Comparator.comparing(EntityEntry::name, String.CASE_INSENSITIVE_ORDER).reversed());
        }
    }

    private void applyFilter() {
        // The query and the names are both lower-cased with Locale.ROOT. An empty or all-space
        // query matches every entry.
        String query = searchBox.getValue().toLowerCase(Locale.ROOT).trim();
        
        // Remembers the selected entity by UUID so the selection follows it through re-sorting or
        // filtering. If X sat at index 3 and is now first, selectedIndex becomes 0.
        UUID selectedId = selectedIndex >= 0 && selectedIndex < filteredEntities.size()
            ? filteredEntities.get(selectedIndex).uuid() : null;
        filteredEntities.clear();
        for (EntityEntry entry : allEntities) {
            if (query.isEmpty() || entry.name().toLowerCase(Locale.ROOT).contains(query)) {
                if (entry.uuid().equals(selectedId)) selectedIndex = filteredEntities.size();
                filteredEntities.add(entry);
            }
        }
        
        // If the selected entity dropped out, the old index is clamped. Index 3 with two matches
        // left becomes 1, and with no matches it becomes 0.
        if (selectedIndex >= filteredEntities.size()) {
            selectedIndex = Math.max(0, filteredEntities.size() - 1);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // One row per wheel event, whatever the delta. With 20 matches and 8 rows visible, the
        // offset stays within 0 to 12. Returning true always consumes the event.
        int maxScroll = Math.max(0, filteredEntities.size() - maxVisibleEntities());
        if (deltaY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (deltaY < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        
        // The search box and the buttons get the click first; custom hit areas are checked only if
        // no widget took it.
        if (super.mouseClicked(event, doubleClick)) return true;
        
        int cx = width / 2;
        int cy = centerY();
        
        if (hoverColorPrev(mouseX, mouseY)) {
            prevColor(); return true;
        }
        if (hoverColorNext(mouseX, mouseY)) {
            nextColor(); return true;
        }
        if (hoverRangeDec(mouseX, mouseY)) {
            adjustRange(-SCAN_RANGE_STEP); return true;
        }
        if (hoverRangeInc(mouseX, mouseY)) {
            adjustRange(SCAN_RANGE_STEP); return true;
        }

        // Matches the drawn header band, headerY-2 to headerY+12. From any mode other than
        // NAME_ASC, clicking Name goes to NAME_ASC first.
        int headerTop = cy - 30;
        int headerBot = cy - 16;
        if (mouseX >= cx - 150 && mouseX <= cx - 70 && mouseY >= headerTop && mouseY <= headerBot) {
            sortMode = (sortMode == SortMode.NAME_ASC) ? SortMode.NAME_DESC : SortMode.NAME_ASC;
            // Re-sorts at once instead of waiting for the next tick, so the next frame shows the
            // new order.
            rebuildFromScanCache(); applyFilter(); return true;
        }
        if (mouseX >= cx - 65 && mouseX <= cx + 5 && mouseY >= headerTop && mouseY <= headerBot) {
            sortMode = (sortMode == SortMode.DISTANCE_ASC) ? SortMode.DISTANCE_DESC : SortMode.DISTANCE_ASC;
            rebuildFromScanCache(); applyFilter(); return true;
        }

        // Equals the render's headerY + 14, which is cy-14. Both row edges count as hits, so a
        // shared edge pixel goes to the upper row, because the loop returns on the first match.
        int listStartY = cy - 28 + 14;
        final int entryHeight = 16;
        int maxVisible = maxVisibleEntities();
        for (int i = 0; i < maxVisible && (i + scrollOffset) < filteredEntities.size(); i++) {
            int idx = i + scrollOffset;
            int y = listStartY + i * entryHeight;
            if (mouseX >= cx - 150 && mouseX <= cx + 150 && mouseY >= y && mouseY <= y + entryHeight) {
                selectedIndex = idx; return true;
            }
        }
        // Nothing was hit, so the click is not consumed.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);

        int cx = width / 2;
        int cy = centerY();
        
        gui.centeredText(font, title, cx, cy - 92, 0xFF88AAFF);

        LocalPlayer player = Minecraft.getInstance().player;
        Component modeTag = null;
        int modeColor = 0;
        // The quantum effect is checked first, so it wins if the player has both effects.
        if (player != null && player.hasEffect(ModEffects.quantumizedHolder())) {
            modeTag = Component.translatable("gui.pud.target_selector.mode.quantum");
            modeColor = 0xFF88AAFF;
        } else if (player != null && player.hasEffect(ModEffects.gravityCompressionHolder())) {
            modeTag = Component.translatable("gui.pud.target_selector.mode.gravity");
            modeColor = 0xFFBB88FF;
        }
        if (modeTag != null) {
            gui.text(font, modeTag, cx + 70, cy - 92, modeColor);
        }

        gui.text(font, Component.translatable("gui.pud.target_selector.color"), cx - 150, cy - 52, 0xFFAAAAAA);
        int cbx = cx - 108;
        int cby = cy - 54;
        // A 148x14 dark frame with the selected colour inside it. The colour name is centred at
        // cbx+74, the middle of the frame.
        gui.fill(cbx, cby, cbx + 148, cby + 14, 0xFF333333);
        gui.fill(cbx + 2, cby + 2, cbx + 146, cby + 12, selectedColor);
        gui.centeredText(font, COLOR_NAMES[selectedColorIndex], cbx + 74, cby + 2, 0xFFFFFFFF);
        
        // The hover boxes in hoverColorPrev and hoverColorNext surround these glyphs. They are
        // shared with mouseClicked, so the highlight and the click area match.
        gui.text(font, "◀", cx + 46, cy - 52, hoverColorPrev(mouseX, mouseY) ? 0xFFFFFFAA : 0xFF88AAFF);
        gui.text(font, "▶", cx + 66, cy - 52, hoverColorNext(mouseX, mouseY) ? 0xFFFFFFAA : 0xFF88AAFF);

        // The range is shown cut to an int; the steps of 16 keep it whole anyway.
        gui.text(font,
            Component.translatable("gui.pud.target_selector.range",
                (int) scanRange
            ), cx + 100, cy - 52, 0xFFAAAAAA);
        gui.text(font, "◀", cx + 168, cy - 52, hoverRangeDec(mouseX, mouseY) ? 0xFFFFFFAA : 0xFF88AAFF);
        gui.text(font, "▶", cx + 186, cy - 52, hoverRangeInc(mouseX, mouseY) ? 0xFFFFFFAA : 0xFF88AAFF);

        int headerY = cy - 28;
        int headerTop = headerY - 2;
        int headerBot = headerY + 12;
        // Only the active sort column shows an arrow; the other gets a space.
        String nameArrow = sortMode == SortMode.NAME_ASC ? "↑" : sortMode == SortMode.NAME_DESC ? "↓" : " ";
        String distArrow = sortMode == SortMode.DISTANCE_ASC ? "↑" : sortMode == SortMode.DISTANCE_DESC ? "↓" : " ";
        boolean hoverName = mouseX >= cx - 150 && mouseX <= cx - 70 && mouseY >= headerTop && mouseY <= headerBot;
        boolean hoverDist = mouseX >= cx - 65 && mouseX <= cx + 5 && mouseY >= headerTop && mouseY <= headerBot;
        gui.text(font, Component.literal(Component.translatable("cmd.pud.text.215").getString() + nameArrow),
            cx - 150, headerY, hoverName ? 0xFFFFFFAA : 0xFFCCCCCC);
        gui.text(font, Component.literal(Component.translatable("cmd.pud.text.216").getString() + distArrow),
            cx - 65, headerY, hoverDist ? 0xFFFFFFAA : 0xFFCCCCCC);

        // Counts the filtered entries, not every scanned one.
        gui.text(font, Component.literal(Component.translatable("cmd.pud.text.217").getString() + filteredEntities.size() + Component.translatable("cmd.pud.text.218").getString()),
            cx + 15, headerY, 0xFF888888);

        final int entryHeight = 16;
        int listStartY = headerY + 14;
        int maxVisible = maxVisibleEntities();
        
        for (int i = 0; i < maxVisible && (i + scrollOffset) < filteredEntities.size(); i++) {
            int idx = i + scrollOffset;
            EntityEntry entry = filteredEntities.get(idx);
            int y = listStartY + i * entryHeight;
            boolean isSelected = idx == selectedIndex;
            // UUID.equals(null) is false, so no row shows as locked while lockedTargetId is null.
            boolean isLocked = entry.uuid().equals(lockedTargetId);
            
            // For the background, the selection outranks the lock. For the name colour below, the
            // lock outranks the selection.
            int bgColor;
            if (entry.player()) {
                bgColor = isSelected ? 0x8833E0FF : (isLocked ? 0x6644FF44 : 0x4422BBDD);
            } else {
                bgColor = isSelected ? 0x664488FF : (isLocked ? 0x6644FF44 : 0x22000000);
            }
            gui.fill(cx - 150, y, cx + 150, y + entryHeight, bgColor);

            String displayName = entry.name();
            if (entry.player()) displayName = "★ " + displayName;
            // The star prefix counts toward the limit. A name longer than 18 characters becomes
            // its first 17 plus an ellipsis, 18 characters in all.
            if (displayName.length() > 18) displayName = displayName.substring(0, 17) + "…";
            
            int nameColor;
            if (entry.player()) {
                nameColor = isLocked ? 0xFF44FF44 : (isSelected ? 0xFFFFFFFF : 0xFF66E0FF);
            } else {
                nameColor = isLocked ? 0xFF44FF44 : (isSelected ? 0xFFFFFFFF : 0xFFAAAAAA);
            }
            gui.text(font, displayName, cx - 145, y + 3, nameColor);

            if (entry.player()) {
                gui.text(font, Component.translatable("gui.pud.target_selector.player_tag"), cx + 58, y + 3, 0xFF66E0FF);
            }

            String distStr = String.format("%.1fm", entry.distance());
            // Entities closer than 10 blocks are drawn in red.
            int distColor = entry.distance() < 10 ? 0xFFFF4444 : 0xFFAAAAAA;
            gui.text(font, distStr, cx + 100, y + 3, distColor);

            if (isLocked) {
                gui.text(font, "🔒", cx + 135, y + 3, 0xFF44FF44);
            }
        }

        // Shows the 1-based first visible row over the total, only when the list overflows and the
        // text fits above height-40.
        if (filteredEntities.size() > maxVisible) {
            String scrollInfo = String.format("%d / %d", scrollOffset + 1, filteredEntities.size());
            int scrollY = listStartY + maxVisible * entryHeight + 4;
            if (scrollY + 10 < height - 40) {
                gui.centeredText(font, scrollInfo, cx, scrollY, 0xFF666666);
            }
        }
        
        if (lockedTargetId != null) {
            gui.centeredText(font, Component.translatable("gui.pud.target_selector.locked_status"), cx, height - 55, 0xFF44FF44);
        }
    }

    /**
     * Both edges of the box are inclusive.
     */
    private boolean hitTest(double mx, double my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }
    private boolean hoverColorPrev(double mx, double my) { int cy = centerY(); return hitTest(mx, my, width / 2 + 44, cy - 56, width / 2 + 60, cy - 40); }
    private boolean hoverColorNext(double mx, double my) { int cy = centerY(); return hitTest(mx, my, width / 2 + 64, cy - 56, width / 2 + 80, cy - 40); }
    private boolean hoverRangeDec (double mx, double my) { int cy = centerY(); return hitTest(mx, my, width / 2 + 166, cy - 56, width / 2 + 180, cy - 40); }
    private boolean hoverRangeInc (double mx, double my) { int cy = centerY(); return hitTest(mx, my, width / 2 + 184, cy - 56, width / 2 + 198, cy - 40); }

    private void prevColor() {
        // Adding the length before the modulo keeps the result non-negative: (0 - 1 + 8) % 8 = 7
        // wraps red to white.
        selectedColorIndex = (selectedColorIndex - 1 + PRESET_COLORS.length) % PRESET_COLORS.length;
        selectedColor = PRESET_COLORS[selectedColorIndex];
    }

    private void nextColor() {
        selectedColorIndex = (selectedColorIndex + 1) % PRESET_COLORS.length;
        selectedColor = PRESET_COLORS[selectedColorIndex];
    }

    /**
     * Does nothing when nothing valid is selected. Otherwise it sends the target with the current
     * colour and range, shows an overlay message and closes the screen.
     */
    private void lockTarget() {
        if (selectedIndex >= 0 && selectedIndex < filteredEntities.size()) {
            EntityEntry target = filteredEntities.get(selectedIndex);
            lockedTargetId = target.uuid();
            
            ClientPacketDistributor.sendToServer(new TargetSelectPayload(target.uuid(), selectedColor, scanRange));
            Minecraft.getInstance().player.sendOverlayMessage(
                Component.translatable("gui.pud.target_selector.lock_success",
                    target.name(),
                    COLOR_NAMES[selectedColorIndex].getString(),
                    (int) scanRange
                )
            );
            onClose();
        }
    }

    /**
     * Clears the local lock and sends a payload built from new UUID(0, 0) with colour 0 and range
     * 0. The screen stays open.
     */
    private void cancelTarget() {
        lockedTargetId = null;
        ClientPacketDistributor.sendToServer(new TargetSelectPayload(new UUID(0, 0), 0, 0));
        Minecraft.getInstance().player.sendOverlayMessage(Component.translatable("gui.pud.target_selector.lock_cancel"));
    }

    /**
     * Counts the 16-pixel rows that fit between the list start and height-55, less 8 pixels of
     * margin, clamped to 2..8. At height 240 that gives (185 - 106 - 8) / 16 = 4 rows; at height
     * 480 it gives 11, capped at 8.
     */
    private int maxVisibleEntities() {
        int listStartY = centerY() - 14;
        int bottomLimit = height - 55;
        int available = (bottomLimit - listStartY - 8);
        return Math.max(2, Math.min(8, available / 16));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Left and right are handled before super, so they change the range rather than reaching
        // the focused search box.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) { adjustRange(SCAN_RANGE_STEP); return true; }
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT)  { adjustRange(-SCAN_RANGE_STEP); return true; }
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) {
            selectedIndex = Math.min(filteredEntities.size() - 1, selectedIndex + 1);
            // Scrolls so the selection stays in view. With offset 0 and 8 visible rows, selecting
            // index 8 sets the offset to 1.
            if (selectedIndex >= scrollOffset + maxVisibleEntities()) scrollOffset = selectedIndex - maxVisibleEntities() + 1;
            return true;
        }
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_UP) {
            selectedIndex = Math.max(0, selectedIndex - 1);
            if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
            return true;
        }
        // Both Enter keys lock the current selection, the same as the lock button.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            lockTarget(); return true;
        }
        return super.keyPressed(event);
    }
}
