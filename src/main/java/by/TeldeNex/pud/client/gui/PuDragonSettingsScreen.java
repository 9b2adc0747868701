/*
 * Builds a tabbed settings screen that edits the mod's static configuration in place. Client pages
 * edit ModConfigClient; the server page edits ModConfig and RadiationJsonConfig when the player
 * may write, and otherwise lists their values read-only. Every tab change, scroll step, resize and
 * status change calls init(), which discards all widgets and rebuilds them from the current field
 * values at positions shifted by scrollOffset. Widgets are split into a fixed list and a scrolling
 * list, and the screen draws them and routes mouse, key and character events to them itself. Each
 * confirmed edit writes through a setter lambda and saves at once, and closing saves again.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.ChangelogFetcher;
import by.TeldeNex.pud.client.NukeViewHandler;
import by.TeldeNex.pud.client.PuDragonKeyHandler;
import by.TeldeNex.pud.client.UpdateChecker;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.network.ConfigEditPayload;
import by.TeldeNex.pud.network.RadiationConfigPayload;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.util.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Page index 4 is always the server page, wherever it appears. resetCurrentPage, saveCurrentPage,
 * buildClientContent and the read-only marker in extractRenderState all test for that number, so
 * the order of CLIENT_TABS and these checks must change together.
 */
@OnlyIn(Dist.CLIENT)
public class PuDragonSettingsScreen extends Screen {
    /**
     * Screen restored by saveAndClose. It may be null, and computeFromMainMenu treats a null
     * parent specially.
     */
    private final Screen parent;
    /**
     * Index into CLIENT_TABS. Values 0 to 3 are client pages and 4 is the server page. init resets
     * an index that is out of range to 0.
     */
    private int currentClientTab = 0;

    /**
     * Scroll position in pixels. Rows are never moved after they are built: init subtracts this
     * value from the first row's y, so every scroll step rebuilds the page. Kept within 0..max by
     * clampScrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Top of the clipped scrolling area, fixed by init at TAB_Y + TAB_H + 12 = 94.
     */
    private int contentStartY = 0;
    /**
     * Bottom of the clipped scrolling area. Rows outside contentStartY..contentEndY are neither
     * drawn nor clickable.
     */
    private int contentEndY = 0;
    /**
     * Height of everything the current page built, measured from its first row. This does not
     * depend on scrollOffset, so the scroll limit stays stable as the page moves.
     */
    private int totalContentHeight = 0;

    /**
     * Only edit box that receives key and character events. mouseClicked sets and clears it, a
     * confirm button clears it for its own box, and tick skips its rebuild while it is set so
     * typed text is not lost.
     */
    private net.minecraft.client.gui.components.EditBox focusedEditBox = null;

    /**
     * Last update status text that caused a rebuild. tick compares against it to decide whether
     * the status row needs refreshing.
     */
    private String lastUpdateStatusCache = "";
    /**
     * Counts ticks up to 20 and then resets, so tick polls the update status about once a second.
     */
    private int tickCounter = 0;
    /**
     * 0 means one centred column (visual and HUD pages) and 1 means two columns (the other pages).
     * Each page builder sets it, and extractRenderState reads it to draw the matching background
     * cards.
     */
    private int layoutMode = 1;
    /**
     * When false, the last tab is left out everywhere CLIENT_TABS.length - 1 is used, so the
     * server page cannot be opened.
     */
    private final boolean showServerTab;
    /**
     * Computed once in the constructor. It selects the badge text and colours in the header and
     * hides the read-only marker.
     */
    private final boolean fromMainMenu;

    /**
     * Close button, tab buttons and the bottom buttons. These are drawn unclipped and tried first
     * by the mouse handlers.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> fixedWidgets = new ArrayList<>();
    /**
     * Rows of the current page. They are drawn under a scissor and receive clicks only inside the
     * content area. Every add* helper appends here as well as to the screen's own widget list.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> scrollWidgets = new ArrayList<>();

    /**
     * Tab labels in page order. The last entry must stay the server page, because hiding it works
     * by counting one tab fewer.
     */
    private static final Component[] CLIENT_TABS = {
        Component.translatable("gui.pud.tab.visual"), Component.translatable("gui.pud.tab.hud"), Component.translatable("gui.pud.tab.effects"), Component.translatable("gui.pud.tab.performance"), Component.translatable("gui.pud.tab.server")
    };

    /**
     * Top edge of the tab row. The tab height and a 12 px gap below it set where content starts.
     */
    private static final int TAB_Y = 58;
    private static final int TAB_H = 24;
    /**
     * Largest width of one column in two-column layout. A column may shrink to MIN_COL_W on narrow
     * windows but never grows past this.
     */
    private static final int COL_W_MAX = 240;
    private static final int COL_GAP = 20;
    /**
     * Vertical step used by switch, cycle, action and edit rows. The controls are 16 to 18 px
     * tall, which leaves a small gap between rows.
     */
    private static final int ROW_H = 22;

    /**
     * ARGB colours passed straight to fill and text calls. Other colours in this class are written
     * inline as signed int literals.
     */
    private static final int COLOR_CARD = 0x220A0E18;
    private static final int COLOR_CARD_EDGE = 0x22101A2A;
    private static final int COLOR_BAR = 0xDD0F1626;
    private static final int COLOR_ACTIVE = 0xFF2E6BD6;
    private static final int COLOR_GLOW = 0xCC66AAFF;
    private static final int COLOR_TEXT = 0xFFC8D0DC;
    private static final int COLOR_TEXT_DIM = 0xFF8899AA;

    /**
     * Smallest gap kept between the screen edge and the content columns.
     */
    private static final int MIN_MARGIN = 12;
    private static final int MIN_COL_W = 150;
    /**
     * Layout results written by computeAdaptiveLayout and read by every page builder and by the
     * card drawing.
     */
    private int curColW = COL_W_MAX, curLeftX = 0, curRightX = 0, curFullW = 0;
    private int curTabW = 84;
    private int curSingleX = 0, curSingleW = 260;
    /**
     * Holds the same value as curColW after each computeAdaptiveLayout, so rows on the server page
     * sized with COL_W or curColW are equally wide.
     */
    private int COL_W = curColW;

    /**
     * Derives column sizes and positions from the screen width. Example at width 400: availW =
     * 376, each column (376 - 20) / 2 = 178, left column at x 12, right at 12 + 178 + 20 = 210.
     * The single column is 260 wide at x 70, and five tabs get (376 - 24) / 5 = 70 px each. At
     * width 300 the column width 128 is raised to 150, so the pair needs 320 px and starts at the
     * 12 px margin.
     */
    private void computeAdaptiveLayout() {
        // availW never drops below 200, even when the window is narrower than that.
        int availW = Math.max(200, this.width - MIN_MARGIN * 2);
        int totalAvail = availW;
        int newColW = (totalAvail - COL_GAP) / 2;
        curColW = Math.max(MIN_COL_W, Math.min(COL_W_MAX, newColW));
        COL_W = curColW;
        int totalUsed = curColW * 2 + COL_GAP;
        int startX = Math.max(MIN_MARGIN, (this.width - totalUsed) / 2);
        curLeftX = startX;
        curRightX = startX + curColW + COL_GAP;
        curFullW = totalUsed;
        // Single-column width is capped at 260 and floored at MIN_COL_W, then centred, but never
        // starts left of the margin.
        curSingleW = Math.max(MIN_COL_W, Math.min(260, availW));
        curSingleX = Math.max(MIN_MARGIN, (this.width - curSingleW) / 2);
        // Tab width is the available width shared among the visible tabs with 6 px gaps, clamped
        // to 56..84.
        int tabCount = showServerTab ? CLIENT_TABS.length : CLIENT_TABS.length - 1;
        int tabGap = 6;
        curTabW = Math.max(56, Math.min(84, (availW - tabGap * (tabCount - 1)) / tabCount));
    }

    /**
     * Filled once by initModMetadata from the mod container, or from translation keys when the
     * container or a property is missing.
     */
    private String modDisplayName = "", modDescription = "", modAuthors = "";
    /**
     * Lets init start the update check only on the first of its many calls for this screen
     * instance.
     */
    private boolean firstInit = true;

    /**
     * Changelog state, set by fetchChangelog's callback on the main thread and read by the
     * changelog button on the performance page.
     */
    private volatile String changelogContent = "";
    private volatile boolean changelogLoading = false;
    private volatile boolean changelogLoaded = false;

    /**
     * Makes autoShowChangelogOnce act only on the first init of this instance.
     */
    private boolean autoChangelogChecked = false;

    /**
     * Opens on the first tab with the server tab shown.
     */
    public PuDragonSettingsScreen(Screen parent) {
        this(parent, 0, true);
    }

    public PuDragonSettingsScreen(Screen parent, int initialTab) {
        this(parent, initialTab, true);
    }

    /**
     * The initial tab is not checked here; init replaces an out-of-range index with 0.
     */
    public PuDragonSettingsScreen(Screen parent, int initialTab, boolean showServerTab) {
        super(Component.translatable("gui.pud.settings.title"));
        this.parent = parent;
        this.currentClientTab = initialTab;
        this.showServerTab = showServerTab;

        // Decided from the parent passed in now. A later change of parent has no effect.
        this.fromMainMenu = computeFromMainMenu(parent);
        // Runs once per instance, so the header and info block never query the mod list while
        // rendering.
        initModMetadata();
    }

    // Opened from the title screen or a mod list rather than from inside a world
    private static boolean computeFromMainMenu(Screen parent) {
        // Without a parent, the screen counts as opened from the menu exactly when no player
        // exists, that is when no world is loaded.
        if (parent == null) return Minecraft.getInstance().player == null;
        // Matching the parent's class name lets mod-list screens count as menus without this code
        // depending on their classes.
        String cls = parent.getClass().getName();
        return cls.contains("TitleScreen")
                || cls.contains("ModListScreen")
                || cls.contains("ModsScreen")
                || parent instanceof net.minecraft.client.gui.screens.TitleScreen;
    }

    /**
     * Reads the display name, description and authors of the mod with id pu_dragon. The authors
     * property is used only when it is a String. Every missing or failing part falls back to a
     * translated default, and the description is cut to a single plain line.
     */
    private void initModMetadata() {
        try {
            Optional<? extends net.neoforged.fml.ModContainer> mc = ModList.get().getModContainerById("pu_dragon");
            if (mc.isPresent()) {
                IModInfo info = mc.get().getModInfo();
                modDisplayName = info.getDisplayName();
                modDescription = info.getDescription();

                // Kept in its own try so a failing properties lookup still keeps the name and
                // description already read.
                try {
                    Object authorsObj = info.getModProperties().get("authors");
                    if (authorsObj instanceof String s) modAuthors = s;
                } catch (Exception ignored) {}
                if (modAuthors == null || modAuthors.isEmpty()) {
                    modAuthors = Lang.tr("pud.meta.authors");
                }
            } else {
                modDisplayName = Lang.tr("pud.meta.name");
                modAuthors = Lang.tr("pud.meta.authors");
            }
        } catch (Exception e) {
            modDisplayName = Lang.tr("pud.meta.name");
            modAuthors = Lang.tr("pud.meta.authors");
        }

        // Only the first line is kept, and each § sign is removed while the character after it
        // stays. "§aFast\nmore" becomes "aFast". A description that starts with a newline has nl =
        // 0 and is kept whole.
        if (modDescription != null && !modDescription.isEmpty()) {
            int nl = modDescription.indexOf('\n');
            if (nl > 0) modDescription = modDescription.substring(0, nl);
            modDescription = modDescription.replace("§", "").trim();
        } else {
            modDescription = Lang.tr("pud.meta.desc");
        }
    }

    /**
     * Full rebuild of the screen. It records that the GUI is editing, clears every widget, fixes
     * the tab index, lays out the close button and tabs, builds the page at the scrolled position,
     * measures it, adds the bottom buttons and clamps the scroll. Anything that changes what is
     * shown calls it again.
     */
    @Override
    protected void init() {
        super.init();
        // Guarded by its own flag, so only the first init may start the automatic changelog fetch.
        autoShowChangelogOnce();
        // Set on every rebuild, including after returning from a child screen whose opening
        // cleared it through removed().
        ModConfigClient.guiEditingConfig = true;

        // clearWidgets only empties the screen's own widget list. The two local lists are cleared
        // as well, because rendering and hit-testing use only them.
        clearWidgets();
        fixedWidgets.clear();
        scrollWidgets.clear();

        int maxTab = showServerTab ? CLIENT_TABS.length : CLIENT_TABS.length - 1;
        // Example: initial tab 4 with the server tab hidden gives maxTab 4, so the page falls back
        // to tab 0.
        if (currentClientTab >= maxTab) currentClientTab = 0;

        if (firstInit) {
            firstInit = false;
            // The screen asks for an update check once per instance. The status text is picked up
            // later by tick and by rendering.
            UpdateChecker.checkForUpdate(true);
        }

        // Must run before any position is read, since the tabs, the bottom buttons and every page
        // builder use the cur* fields it sets.
        computeAdaptiveLayout();
        int cx = this.width / 2;
        int tabCountLayout = showServerTab ? CLIENT_TABS.length : CLIENT_TABS.length - 1;
        // Example at width 854: tabs 84 wide, the row is 5 × 84 + 4 × 6 = 444 px, starting at 427
        // - 222 = 205 and ending, with 8 px padding, at 657.
        int tabsStartX = Math.max(10, this.width / 2 - (curTabW * tabCountLayout + (tabCountLayout - 1) * 6) / 2);
        int tabsEndX = tabsStartX + curTabW * tabCountLayout + (tabCountLayout - 1) * 6 + 8;
        int tW = 80, tY = 5;
        int titleX = Math.max(tabsEndX, Math.min(cx + 200, this.width - tW - 12));
        if (titleX + tW > this.width) titleX = Math.max(10, this.width - tW - 12);
        UiButton closeBtn = new UiButton(titleX, tY, tW, 20, Component.translatable("gui.pud.close"), this::saveAndClose);
        addRenderableWidget(closeBtn);
        fixedWidgets.add(closeBtn);

        int tabCount = showServerTab ? CLIENT_TABS.length : CLIENT_TABS.length - 1;
        int tW2 = curTabW;
        // Start x used for the actual tab buttons. It centres tabCount × (width + 6) px, so at
        // width 854 the first tab is at 427 - 225 = 202.
        int tabsStartX2 = Math.max(10, this.width / 2 - (tabCount * (tW2 + 6) / 2));
        for (int i = 0; i < tabCount; i++) {
            TabButton t = new TabButton(tabsStartX2 + i * (tW2 + 6), TAB_Y, tW2, TAB_H, CLIENT_TABS[i], i);
            addRenderableWidget(t);
            fixedWidgets.add(t);
        }

        // Content runs from 94 down to 54 px above the bottom edge, but is always at least 60 px
        // tall. A 480 px high screen gives 94..426.
        contentStartY = TAB_Y + TAB_H + 12;
        contentEndY = Math.max(contentStartY + 60, this.height - 54);

        // Rows scrolled out of view get positions above contentStartY. Drawing and click routing
        // skip them rather than creating fewer rows.
        int startY = contentStartY - scrollOffset;
        int maxY = buildClientContent(cx, startY);
        // The builder returns the y just below its last row, so the height is its distance from
        // startY. A negative result counts as 0.
        totalContentHeight = Math.max(0, maxY - startY);

        // Bottom button width is a quarter of the width minus 60, kept within 70..100. At width
        // 854 it is 100, so buttons at cx - 156, cx - 50 and cx + 56 leave 6 px gaps.
        int bbW = Math.min(100, Math.max(70, (this.width - 60) / 4));
        UiButton btnReset = new UiButton(Math.max(10, cx - 156), this.height - 36, bbW, 20,
                Component.translatable("gui.pud.reset_defaults"), this::resetCurrentPage);
        addRenderableWidget(btnReset);
        fixedWidgets.add(btnReset);
        UiButton btnSave = new UiButton(Math.max(10, cx - 50), this.height - 36, bbW, 20,
                Component.translatable("gui.pud.save_settings"), this::saveCurrentPage);
        addRenderableWidget(btnSave);
        fixedWidgets.add(btnSave);
        UiButton btnClose = new UiButton(Math.max(10, cx + 56), this.height - 36, bbW, 20,
                Component.translatable("gui.pud.close"), this::saveAndClose);
        addRenderableWidget(btnClose);
        fixedWidgets.add(btnClose);
        // Runs now that totalContentHeight is known for this page. The corrected offset is used by
        // the scrollbar and by the next rebuild.
        clampScrollOffset();
    }

    /**
     * On the server page this resets and saves the server config and radiation file, but only in
     * singleplayer; in multiplayer it shows a message instead. On any client page it resets every
     * client setting, not only the current page's, and saves. It then rebuilds so the rows show
     * the new values.
     */
    private void resetCurrentPage() {
        if (currentClientTab == 4) {
            if (isSingleplayerMode()) {
                ModConfig.resetAllDefaults();
                ModConfig.saveServerConfig();

                by.TeldeNex.pud.radiation.RadiationJsonConfig.resetToDefaults();
                by.TeldeNex.pud.radiation.RadiationJsonConfig.saveExternal();
            } else {
                var pp = Minecraft.getInstance().player;
                // The § prefix colours the overlay message; nothing is reset or sent in this case.
                if (pp != null) pp.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.setting.reset_admin")));
            }
        } else {
            ModConfigClient.resetAllDefaults();
            ModConfigClient.saveClientConfig();
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("gui.pud.settings.reset_done"));
        }
        // Rebuild needed because every row copied its value when it was built.
        init();
    }

    /**
     * The server page writes files in singleplayer and sends both payloads otherwise. Client pages
     * just save the client file. The overlay message is shown in every case.
     */
    private void saveCurrentPage() {
        if (currentClientTab == 4) {

            if (isSingleplayerMode()) {
                ModConfig.saveServerConfig();
                by.TeldeNex.pud.radiation.RadiationJsonConfig.saveExternal();
            } else {
                sendConfigEditToServer();
                sendRadiationConfigToServer();
            }
        } else {
            ModConfigClient.saveClientConfig();
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("gui.pud.settings.saved"));
        }
    }

    /**
     * Called after each confirmed single-value, switch or cycle edit. It saves the client config
     * and, with an integrated server, the server config and radiation file too. In multiplayer
     * nothing is sent from here. Each half has its own catch so a failing client save does not
     * stop the server save.
     */
    private void persistNow() {
        try {
            ModConfigClient.saveClientConfig();
        } catch (Throwable t) {
            // Only logs the error text; the in-memory values stay edited.
            Pu_Dragon.LOGGER.warn("客户端配置立即保存失败: {}", t.toString());
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.hasSingleplayerServer()) {
                ModConfig.saveServerConfig();
                RadiationJsonConfig.saveExternal();
            }

        } catch (Throwable t) {
            Pu_Dragon.LOGGER.warn("服务端配置立即保存失败: {}", t.toString());
        }
    }

    /**
     * Sends a payload built from the current radiation settings. A failure to send becomes a red
     * overlay message and is not rethrown.
     */
    private void sendRadiationConfigToServer() {
        try {
            ClientPacketDistributor.sendToServer(RadiationConfigPayload.fromCurrent());
        } catch (Exception e) {
            LocalPlayer pp = Minecraft.getInstance().player;
            if (pp != null) pp.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.setting.send_fail")));
        }
    }

    /**
     * Column sizes and every row position depend on the width, so the page is rebuilt for the new
     * size.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        init();
    }

    /**
     * Each step moves 30 px. Example: offset 45 becomes 15, and the next step stops at 0.
     */
    private void scrollUp() {
        scrollOffset = Math.max(0, scrollOffset - 30);
        clampScrollOffset();
        init();
    }

    /**
     * The offset may overshoot here; clampScrollOffset caps it at the current maximum before the
     * rebuild uses it.
     */
    private void scrollDown() {
        scrollOffset += 30;
        clampScrollOffset();
        init();
    }

    /**
     * The visible height leaves a 10 px allowance. Example: area 94..426 gives 322, so a page 800
     * px tall can scroll at most 478 px, and a page shorter than 322 px stays at 0.
     */
    private void clampScrollOffset() {
        int avail = contentEndY - contentStartY - 10;
        int maxS = Math.max(0, totalContentHeight - avail);
        if (scrollOffset > maxS) scrollOffset = maxS;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    @Override
    public void tick() {
        super.tick();
        tickCounter++;
        // Once a second (every 20 ticks) the update status is polled. The page is rebuilt only
        // when the text changes, so the status row on the performance page stays current; not
        // while an edit box has focus, whose edit the rebuild would drop.
        if (tickCounter >= 20) {
            tickCounter = 0;
            String current = UpdateChecker.getStatusText();
            if (!current.equals(lastUpdateStatusCache) && focusedEditBox == null) {
                lastUpdateStatusCache = current;
                init();
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolls when the page is taller than the visible area. Negative scrollY means the
        // wheel turned toward the user, which moves down. Returning true consumes the event even
        // when nothing scrolled.
        if (totalContentHeight > contentEndY - contentStartY - 10) {
            if (scrollY < 0) scrollDown();
            else if (scrollY > 0) scrollUp();
        }
        return true;
    }

    /**
     * Dispatches on the tab index and returns the y below the page's last row. An index with no
     * case returns y unchanged, giving a page height of 0.
     */
    private int buildClientContent(int cx, int y) {
        switch (currentClientTab) {
            case 0 -> y = buildVisual(cx, y);
            case 1 -> y = buildHUD(cx, y);
            case 2 -> y = buildEffects(cx, y);
            case 3 -> y = buildPerformance(cx, y);
            case 4 -> y = buildServerContent(cx, y);
        }
        return y;
    }

    /**
     * One centred column of particle settings and the double-tap option. Each add* call returns
     * the y where the next row starts.
     */
    private int buildVisual(int cx, int y) {
        layoutMode = 0;
        int x = curSingleX, w = curSingleW;
        y = addActionBtn(x, y, w, Component.translatable("gui.pud.page_reset"),
                () -> { ModConfigClient.resetClientCategoryDefaults("visual"); init(); });
        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.particles"),
                ModConfigClient.radiationParticlesEnabled, v -> ModConfigClient.radiationParticlesEnabled = v);
        y = addSectionTitle(x, y, w, Component.literal("§6§l").append(Component.translatable("gui.pud.section.particle_chance")));
        // Chances are clamped to 0..1 when confirmed. The inventory interval on the next rows is
        // clamped to 1..100.
        y = addDoubleEdit(x, y, w, Component.literal("§7").append(Component.translatable("gui.pud.setting.glow_chance")),
                ModConfigClient.particleBlockGlowChance, v -> ModConfigClient.particleBlockGlowChance = v, 0.0, 1.0);
        y = addDoubleEdit(x, y, w, Component.literal("§7").append(Component.translatable("gui.pud.setting.fume_chance")),
                ModConfigClient.particleBlockFumeChance, v -> ModConfigClient.particleBlockFumeChance = v, 0.0, 1.0);
        y = addDoubleEdit(x, y, w, Component.literal("§7").append(Component.translatable("gui.pud.setting.item_glow")),
                ModConfigClient.particleItemGlowChance, v -> ModConfigClient.particleItemGlowChance = v, 0.0, 1.0);
        y = addIntEdit(x, y, w, Component.literal("§7").append(Component.translatable("gui.pud.setting.inv_interval")),
                ModConfigClient.particleInventoryInterval, v -> ModConfigClient.particleInventoryInterval = v, 1, 100);

        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.enable_double_tap_boost"),
                ModConfigClient.enableDoubleTapBoost, v -> ModConfigClient.enableDoubleTapBoost = v);

        // Checked at build time, so the button appears only while the optional flight module is
        // loaded.
        if (isFlightModuleLoaded()) {
            y = addActionBtn(x, y, w,
                    Component.literal("§b").append(Component.translatable("gui.pud.setting.flight_module")),
                    this::openFlightSettings);
        }
        return y;
    }

    /**
     * One column of HUD switches, the minimap corner cycle, a button to the manual layout editor
     * and a fixed note panel.
     */
    private int buildHUD(int cx, int y) {
        layoutMode = 0;
        int x = curSingleX, w = curSingleW;
        y = addActionBtn(x, y, w, Component.translatable("gui.pud.page_reset"),
                () -> { ModConfigClient.resetClientCategoryDefaults("hud"); init(); });
        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.overload_hud"),
                ModConfigClient.enableOverloadHUD, v -> ModConfigClient.enableOverloadHUD = v);
        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.render_indicator"),
                ModConfigClient.showRenderModeIndicator, v -> ModConfigClient.showRenderModeIndicator = v);

        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.effect_projectile_lock_hud"),
                ModConfigClient.effectProjectileLockHud, v -> ModConfigClient.effectProjectileLockHud = v);

        // Besides storing the flag, this switch tells the remote-view handler to apply the change
        // immediately rather than waiting for a later read of the config.
        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.nuke_remote_view"),
                ModConfigClient.enableNukeRemoteView, v -> {
                    ModConfigClient.enableNukeRemoteView = v;
                    NukeViewHandler.applyConfigChange();
                });

        y = addSectionTitle(x, y, w, Component.literal("§6§l").append(Component.translatable("gui.pud.section.hud_layout")));
        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.hud_smart_placement"),
                ModConfigClient.hudSmartPlacement, v -> ModConfigClient.hudSmartPlacement = v);

        y = addSwitchRow(x, y, w, Component.translatable("gui.pud.client.hud_reserve_effects"),
                ModConfigClient.hudReserveEffects, v -> ModConfigClient.hudReserveEffects = v);

        // Stored strings and their labels are matched by index, so both arrays must keep the same
        // order and length.
        String[] minimapCorners = {"none", "left", "right", "left_bottom", "right_bottom"};
        Component[] minimapCornerLabels = {
            Component.translatable("gui.pud.hud.minimap.none"),
            Component.translatable("gui.pud.hud.minimap.left"),
            Component.translatable("gui.pud.hud.minimap.right"),
            Component.translatable("gui.pud.hud.minimap.left_bottom"),
            Component.translatable("gui.pud.hud.minimap.right_bottom")
        };
        String curCorner = ModConfigClient.hudMinimapCorner;
        // A stored corner not in the list shows the first label. The next click then moves to the
        // second value.
        y = addCycleRow(x, y, w, Component.translatable("gui.pud.client.hud_minimap_corner"),
                minimapCorners, minimapCornerLabels, curCorner,
                val -> ModConfigClient.hudMinimapCorner = val);

        y = addActionBtn(x, y, w, Component.translatable("gui.pud.hud.manual_layout"),
            () -> Minecraft.getInstance().setScreen(new HudLayoutEditScreen(this)));
        // Read when the page is built, so switching smart placement on or off shows or hides the
        // hint only after the next rebuild.
        if (ModConfigClient.hudSmartPlacement) {
            y = addHintRow(x, y, w, Component.translatable("gui.pud.hud.manual_layout.hint"));
        }

        // A two-line note panel 26 px tall. It is placed by hand, so the builder advances y by 28
        // itself.
        net.minecraft.client.gui.components.AbstractWidget quantumNote = new net.minecraft.client.gui.components.AbstractWidget(x, y, w, 26, Component.empty()) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.text(font, Component.translatable("gui.pud.hud.quantum_note").getString(),
                        getX() + 10, getY() + 2, -7820596);
                g.text(font, Component.translatable("gui.pud.hud.quantum_note2").getString(),
                        getX() + 10, getY() + 14, -10061944);
                fillRounded(g, getX(), getY(), getWidth(), getHeight(), 4, -15196626);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(quantumNote);
        scrollWidgets.add(quantumNote);
        return y + 28;
    }

    /**
     * Two columns that both start at y. The page height comes from whichever column ends lower.
     */
    private int buildEffects(int cx, int y) {
        layoutMode = 1;
        int lx = curLeftX, rx = curRightX;

int ly = y;
// Resets only the effects category and rebuilds.
ly = addActionBtn(lx, ly, curColW, Component.translatable("gui.pud.page_reset"), () -> { ModConfigClient.resetClientCategoryDefaults("effects"); init(); });
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effects_master"), ModConfigClient.effectsMasterEnabled, v -> ModConfigClient.effectsMasterEnabled = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.radiation_noise"), ModConfigClient.radiationNoiseEnabled, v -> ModConfigClient.radiationNoiseEnabled = v);
// Noise scale accepts 0..2, wider than the 0..1 range used for the chances below.
ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.client.radiation_noise_scale")), ModConfigClient.radiationNoiseScale, v -> ModConfigClient.radiationNoiseScale = v, 0.0, 2.0);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.show_other_player_effects"), ModConfigClient.showOtherPlayerEffects, v -> ModConfigClient.showOtherPlayerEffects = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.show_my_effects_to_others"), ModConfigClient.showMyEffectsToOthers, v -> ModConfigClient.showMyEffectsToOthers = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_laser_guidance"), ModConfigClient.effectLaserGuidance, v -> ModConfigClient.effectLaserGuidance = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_laser_skybeam"), ModConfigClient.effectLaserSkyBeam, v -> ModConfigClient.effectLaserSkyBeam = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_nuclear_explosion"), ModConfigClient.effectNuclearExplosion, v -> ModConfigClient.effectNuclearExplosion = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_magic_circle"), ModConfigClient.effectMagicCircle, v -> ModConfigClient.effectMagicCircle = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_decay_zone"), ModConfigClient.effectDecayZone, v -> ModConfigClient.effectDecayZone = v);
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.effect_radiation_aura"), ModConfigClient.effectRadiationAura, v -> ModConfigClient.effectRadiationAura = v);

// The same static fields as on the visual page, so an edit on either page appears on the other
// after a rebuild.
ly = addSectionTitle(lx, ly, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.particle_fx")));
ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.client.particles"),
        ModConfigClient.radiationParticlesEnabled, v -> ModConfigClient.radiationParticlesEnabled = v);
ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.glow_chance")),
        ModConfigClient.particleBlockGlowChance, v -> ModConfigClient.particleBlockGlowChance = v, 0.0, 1.0);
ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.fume_chance")),
        ModConfigClient.particleBlockFumeChance, v -> ModConfigClient.particleBlockFumeChance = v, 0.0, 1.0);
ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.item_glow")),
        ModConfigClient.particleItemGlowChance, v -> ModConfigClient.particleItemGlowChance = v, 0.0, 1.0);
ly = addIntEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.inv_interval")),
        ModConfigClient.particleInventoryInterval, v -> ModConfigClient.particleInventoryInterval = v, 1, 100);
ly = addHintRow(lx, ly, curColW, Component.translatable("gui.pud.particle_fx.hint"));

// Right column of skill rendering switches, started at the same y as the left column.
int ry = y;
ry = addSectionTitle(rx, ry, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.skill_render")));
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_render_beam"), ModConfigClient.effectRenderBeam, v -> ModConfigClient.effectRenderBeam = v);
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_render_breath_proj"), ModConfigClient.effectRenderBreathProj, v -> ModConfigClient.effectRenderBreathProj = v);
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_render_gravity_field"), ModConfigClient.effectRenderGravityField, v -> ModConfigClient.effectRenderGravityField = v);
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_render_shield"), ModConfigClient.effectRenderShield, v -> ModConfigClient.effectRenderShield = v);
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_render_white_hole"), ModConfigClient.effectRenderWhiteHole, v -> ModConfigClient.effectRenderWhiteHole = v);
ry = addSwitchRow(rx, ry, curColW, Component.translatable("gui.pud.client.effect_white_breath_beam"), ModConfigClient.effectWhiteBreathBeam, v -> ModConfigClient.effectWhiteBreathBeam = v);

        return Math.max(ly, ry);
    }

    /**
     * Left column: a preset cycle and the coarse quality rows it controls. Right column: fine
     * quality values, the update status and the changelog button.
     */
    private int buildPerformance(int cx, int y) {
        layoutMode = 1;
        int lx = curLeftX, rx = curRightX;

int ly = y;
ly = addActionBtn(lx, ly, curColW, Component.translatable("gui.pud.page_reset"), () -> { ModConfigClient.resetClientCategoryDefaults("performance"); init(); });

// Preset identifiers and labels are parallel arrays and must stay in the same order.
String[] presetValues = {"standard", "quality", "balanced", "performance", "custom"};
Component[] presetLabels = {
        Component.translatable("gui.pud.performance.preset.standard"),
Component.translatable("gui.pud.performance.preset.quality"),
Component.translatable("gui.pud.performance.preset.balanced"),
Component.translatable("gui.pud.performance.preset.performance"),
Component.translatable("gui.pud.performance.preset.custom")
};
String cur = ModConfigClient.effectsQualityPreset;
// Cycling a preset stores its name, overwrites the quality fields with that preset's values,
// saves, and rebuilds so every row on the page shows the new numbers. CyclePill then calls
// persistNow and saves again.
ly = addCycleRow(lx, ly, curColW, Component.translatable("gui.pud.performance.preset_title"), presetValues, presetLabels, cur,
        val -> {
            ModConfigClient.effectsQualityPreset = val;
            applyPerformancePreset(val);
            ModConfigClient.saveClientConfig();
            init();
        });
// Hint for the preset read at build time. An unknown stored preset name gives Component.empty().
Component presetHint = switch (cur) {
    case "standard" -> Component.translatable("gui.pud.performance.preset.hint.standard");
        case "quality" -> Component.translatable("gui.pud.performance.preset.hint.quality");
        case "balanced" -> Component.translatable("gui.pud.performance.preset.hint.balanced");
        case "performance" -> Component.translatable("gui.pud.performance.preset.hint.performance");
        case "custom" -> Component.translatable("gui.pud.performance.preset.hint.custom");
        default -> Component.empty();
};
if (presetHint != Component.empty())
    ly = addHintRow(lx, ly, curColW, presetHint);

Component[] qualityLabels = {
        Component.translatable("gui.pud.performance.density.low"),
        Component.translatable("gui.pud.performance.density.medium"),
Component.translatable("gui.pud.performance.density.high")
};
// These rows store 0, 1 or 2 and have no title, so the pill takes most of the row. A stored value
// outside 0..2 shows the first label because indexOf falls back to index 0.
ly = addCycleRow(lx, ly, curColW, Component.empty(), new Integer[]{0, 1, 2},
        qualityLabels, ModConfigClient.particleDensityMultiplier, val -> ModConfigClient.particleDensityMultiplier = val);

Component[] distLabels = {
        Component.translatable("gui.pud.performance.distance.near"),
        Component.translatable("gui.pud.performance.distance.medium"),
Component.translatable("gui.pud.performance.distance.far")
};
ly = addCycleRow(lx, ly, curColW, Component.empty(), new Integer[]{0, 1, 2},
        distLabels, ModConfigClient.effectRenderDistance, val -> ModConfigClient.effectRenderDistance = val);

Component[] complexLabels = {
        Component.translatable("gui.pud.performance.complexity.low"),
        Component.translatable("gui.pud.performance.complexity.medium"),
Component.translatable("gui.pud.performance.complexity.high")
};
ly = addCycleRow(lx, ly, curColW, Component.empty(), new Integer[]{0, 1, 2},
        complexLabels, ModConfigClient.explosionEffectComplexity, val -> ModConfigClient.explosionEffectComplexity = val);

 ly = addSwitchRow(lx, ly, curColW, Component.translatable("gui.pud.performance.camera_shake"),
         ModConfigClient.cameraShakeEnabled, v -> ModConfigClient.cameraShakeEnabled = v);

int ry = y;
ry = addSectionTitle(rx, ry, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.effect_quality")));
// Fine quality values are clamped to 0..3. They can be edited under any preset, and a later preset
// change overwrites them.
ry = addIntEdit(rx, ry, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.laser_quality")),
        ModConfigClient.effectQualityLaser, v -> ModConfigClient.effectQualityLaser = v, 0, 3);
ry = addIntEdit(rx, ry, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.nuke_density")),
        ModConfigClient.effectQualityNuclearDensity, v -> ModConfigClient.effectQualityNuclearDensity = v, 0, 3);
ry = addIntEdit(rx, ry, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.circle_speed")),
        ModConfigClient.effectQualityMagicCircleSpeed, v -> ModConfigClient.effectQualityMagicCircleSpeed = v, 0, 3);
ry = addIntEdit(rx, ry, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.circle_glow")),
        ModConfigClient.effectQualityMagicCircleGlow, v -> ModConfigClient.effectQualityMagicCircleGlow = v, 0, 3);
// The hint is built whenever the active preset is not custom.
if (!"custom".equals(cur)) {
    ry = addHintRow(rx, ry, curColW, Component.translatable("gui.pud.performance.custom_hint"));
}

ry = addSectionTitle(rx, ry, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.update.management")));
// The status is copied into the hint when the page is built. tick's rebuild on a status change
// keeps it current.
ry = addHintRow(rx, ry, curColW, Component.literal(UpdateChecker.getStatusText()));
ry = addActionBtn(rx, ry, curColW, Component.translatable("gui.pud.update.check_button"),
        () -> {
            UpdateChecker.checkForUpdate(true);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null)
                player.sendOverlayMessage(Component.translatable("gui.pud.update.checking"));
        });
// Three states: already loaded opens the viewer, a running fetch only shows a message, and
// otherwise a fetch starts. The viewer opens only on a later click after loading finishes.
ry = addActionBtn(rx, ry, curColW, Component.translatable("gui.pud.update.changelog"),
        () -> {
            LocalPlayer pp = Minecraft.getInstance().player;
            if (changelogLoaded) showChangelogScreen();
            else if (changelogLoading) {
                if (pp != null) pp.sendOverlayMessage(Component.translatable("gui.pud.changelog.loading"));
            } else { fetchChangelog(); if (pp != null) pp.sendOverlayMessage(Component.translatable("gui.pud.changelog.loading")); }
        });

        return Math.max(ly, ry);
    }

    /**
     * True while an integrated server is running, whether or not the world is opened to LAN.
     */
    private boolean isSingleplayerMode() {
        return Minecraft.getInstance().hasSingleplayerServer();
    }

    private void sendConfigEditToServer() {
        sendConfigEditToServer(false);
    }

    /**
     * Sends the whole current server config in one payload. Silent mode skips the success message,
     * used by the automatic save on close; a failure is still reported.
     */
    private void sendConfigEditToServer(boolean silent) {
        try {
            ClientPacketDistributor.sendToServer(ConfigEditPayload.fromCurrent());
            if (silent) return;
            LocalPlayer pp = Minecraft.getInstance().player;
            if (pp != null) pp.sendOverlayMessage(Component.literal("§b").append(Component.translatable("gui.pud.setting.sent")));
        } catch (Exception e) {
            LocalPlayer pp = Minecraft.getInstance().player;
            if (pp != null) pp.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.setting.send_fail")));
        }
    }

    /**
     * Chooses between an editable and a read-only server page. Singleplayer always edits. In
     * multiplayer the player needs the game-master permission, and isOp is false in singleplayer
     * by construction. Editable rows write the static config directly; the read-only branch shows
     * formatted values.
     */
    private int buildServerContent(int cx, int y) {
        layoutMode = 1;
        boolean sp = isSingleplayerMode();
        boolean isOp = !sp && Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        boolean canEdit = sp || isOp;

        int lx = curLeftX, rx = curRightX, fullW = curFullW;

        // Mode banner across both columns, naming singleplayer, operator or read-only multiplayer
        // mode.
        y = addModeInfo(lx, y, fullW, sp, isOp);

        if (canEdit) {
            // Saves files directly in singleplayer and sends both payloads to the server
            // otherwise, then rebuilds.
            y = addActionBtn(lx, y, fullW, Component.literal("§b").append(Component.translatable("gui.pud.setting.save_server")),
                    () -> {
                        if (sp) {
                            ModConfig.saveServerConfig();
                            RadiationJsonConfig.saveExternal();
                        } else {
                            sendConfigEditToServer();
                            sendRadiationConfigToServer();
                        }
                        init();
                    });

            // Both columns start under the full-width save button.
            int ly = y, ry = y;

            ly = addSectionTitle(lx, ly, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.nuke")));
            // Confirmed values are clamped into the given range. Typing 1000 for the blast radius
            // stores 600, and typing 100 stores 300.
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_radius")),
                    ModConfig.nuclearBlastRadius, v -> ModConfig.nuclearBlastRadius = v, 300.0, 600.0);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_power")),
                    ModConfig.nuclearBlastExplosionPower, v -> ModConfig.nuclearBlastExplosionPower = v, 10.0, 100.0);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.nuke_dmg_scale")),
                    ModConfig.nukeDamageScale, v -> ModConfig.nukeDamageScale = v, 0.1, 2.0);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_break")),
                    ModConfig.nuclearBlastBreakBlocks, v -> ModConfig.nuclearBlastBreakBlocks = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_fire")),
                    ModConfig.nuclearBlastSpawnFire, v -> ModConfig.nuclearBlastSpawnFire = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.staged_break")),
                    ModConfig.stagedBlockDestruction, v -> ModConfig.stagedBlockDestruction = v);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_damage")),
                    ModConfig.nuclearBlastRadiationDamage, v -> ModConfig.nuclearBlastRadiationDamage = v, 15.0, 100.0);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.fire_damage")),
                    ModConfig.nuclearBlastFireDamage, v -> ModConfig.nuclearBlastFireDamage = v, 10.0, 100.0);
            ly = addIntEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.cleanup_batch")),
                    ModConfig.nuclearBlastBlockCleanupBatchSize, v -> ModConfig.nuclearBlastBlockCleanupBatchSize = v, 200, 2000);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.nuke_phase2")),
                    ModConfig.nuclearBlastPhase2EffectsEnabled, v -> ModConfig.nuclearBlastPhase2EffectsEnabled = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.tactical_phase2")),
                    ModConfig.tacticalNukePhase2EffectsEnabled, v -> ModConfig.tacticalNukePhase2EffectsEnabled = v);

            ly = addSectionTitle(lx, ly, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.ring_blast")));
            // Each element is clamped on its own. "40, 700" becomes [50, 600] for the ring radii.
            ly = addIntArrayEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_radii")),
                    ModConfig.nuclearBlastRingRadii, v -> ModConfig.nuclearBlastRingRadii = v, 50, 600);
            ly = addIntArrayEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_counts")),
                    ModConfig.nuclearBlastRingCounts, v -> ModConfig.nuclearBlastRingCounts = v, 8, 100);
            // Ring powers are stored as floats but edited through the double array editor
            ly = addDoubleArrayEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_powers")),
                    toDoubleArray(ModConfig.nuclearBlastRingPowers), d -> {
                        // The edited doubles are narrowed back to float, so values are stored with
                        // float precision.
                        float[] f = new float[d.length];
                        for (int i = 0; i < d.length; i++) f[i] = (float) d[i];
                        ModConfig.nuclearBlastRingPowers = f;
                    }, 35.0, 500.0);

            ly = addSectionTitle(lx, ly, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.flight_growth")));
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.newborn_fly")),
                    ModConfig.flightEnabledNewborn, v -> ModConfig.flightEnabledNewborn = v);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.newborn_speed")),
                    ModConfig.flightSpeedNewborn, v -> ModConfig.flightSpeedNewborn = v, 0.15, 1.0);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_mult")),
                    ModConfig.growthSpeedMultiplier, v -> ModConfig.growthSpeedMultiplier = v, 1.0, 10.0);
            ly = addDoubleEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.mana_regen")),
                    ModConfig.manaRegenBase, v -> ModConfig.manaRegenBase = v, 0.05, 1.0);

            ly = addSectionTitle(lx, ly, curColW, Component.literal("§6§l").append(Component.translatable("gui.pud.section.block_break")));
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.wh_break")),
                    ModConfig.whiteHoleBlockDestruction, v -> ModConfig.whiteHoleBlockDestruction = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.laser_break")),
                    ModConfig.laserBreakBlocks, v -> ModConfig.laserBreakBlocks = v);
            ly = addIntEdit(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.laser_max_s")),
                    ModConfig.laserMaxSeconds, v -> ModConfig.laserMaxSeconds = v, 0, 60);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.skill_break")),
                    ModConfig.skillBlockDestruction, v -> ModConfig.skillBlockDestruction = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_physics")),
                    ModConfig.blastPhysicsEnabled, v -> ModConfig.blastPhysicsEnabled = v);

            // Rows from here on use COL_W, which equals curColW after computeAdaptiveLayout, so
            // the column width stays the same.
            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.skill_fx")));
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_master")),
                    ModConfig.effectsMasterEnabled, v -> ModConfig.effectsMasterEnabled = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_charge")),
                    ModConfig.effectChargeFx, v -> ModConfig.effectChargeFx = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_cast")),
                    ModConfig.effectCastFx, v -> ModConfig.effectCastFx = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_breath")),
                    ModConfig.effectBreathFx, v -> ModConfig.effectBreathFx = v);
            ly = addSwitchRow(lx, ly, curColW, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_hit")),
                    ModConfig.effectSkillHitFx, v -> ModConfig.effectSkillHitFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_passive")),
                    ModConfig.effectPassiveFx, v -> ModConfig.effectPassiveFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_white_hole")),
                    ModConfig.effectWhiteHoleFx, v -> ModConfig.effectWhiteHoleFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_decay")),
                    ModConfig.effectDecayFx, v -> ModConfig.effectDecayFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_projectile")),
                    ModConfig.effectProjectileFx, v -> ModConfig.effectProjectileFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_gravity")),
                    ModConfig.effectGravityFx, v -> ModConfig.effectGravityFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_reflect")),
                    ModConfig.effectReflectFx, v -> ModConfig.effectReflectFx = v);
            ly = addSwitchRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_misc")),
                    ModConfig.effectMiscFx, v -> ModConfig.effectMiscFx = v);
            ly = addDoubleEdit(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.effect_duration_scale")),
                    ModConfig.effectDurationScale, v -> ModConfig.effectDurationScale = v, 0.1, 5.0);

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.quantum")));
            ly = addIntEdit(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.quantum_dur_s")),
                    ModConfig.quantumMaxDuration, v -> ModConfig.quantumMaxDuration = v, 300, 600);
            ly = addIntEdit(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.quantum_stacks")),
                    ModConfig.quantumMaxStacks, v -> ModConfig.quantumMaxStacks = v, 5, 10);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.radiation")));
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_enabled")),
                    ModConfig.radiationDamageEnabled, v -> ModConfig.radiationDamageEnabled = v);
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_players")),
                    ModConfig.radiationAffectsPlayers, v -> ModConfig.radiationAffectsPlayers = v);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.env_rad")),
                    ModConfig.radiationBaseEnv, v -> ModConfig.radiationBaseEnv = v, 5, 100);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.scan_radius")),
                    ModConfig.radiationBlockScanRadius, v -> ModConfig.radiationBlockScanRadius = v, 3, 10);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.block_dmg")),
                    ModConfig.radiationBaseBlockDamage, v -> ModConfig.radiationBaseBlockDamage = v, 0.5, 10.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.item_dmg")),
                    ModConfig.radiationBaseItemDamage, v -> ModConfig.radiationBaseItemDamage = v, 0.3, 10.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.max_dmg")),
                    ModConfig.radiationMaxDamagePerTick, v -> ModConfig.radiationMaxDamagePerTick = v, 2.0, 20.0);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_interval")),
                    ModConfig.radiationCheckInterval, v -> ModConfig.radiationCheckInterval = v, 20, 200);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_dmg_radius")),
                    ModConfig.radiationDamageRadius, v -> ModConfig.radiationDamageRadius = v, 3.0, 10.0);
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_effects")),
                    ModConfig.radiationEffectsEnabled, v -> ModConfig.radiationEffectsEnabled = v);
            // Besides storing the level, the setter asks ModConfig to apply the radiation
            // difficulty straight away.
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_difficulty")),
                    ModConfig.radiationDifficulty, v -> { ModConfig.radiationDifficulty = v; ModConfig.applyRadiationDifficulty(); }, 0, 3);
            // These three fields are float, so the confirmed double is narrowed before storing.
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_growth_mul")),
                    ModConfig.radiationGrowthMul, v -> ModConfig.radiationGrowthMul = v.floatValue(), 0.1, 5.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_dmg_mul")),
                    ModConfig.radiationDamageMul, v -> ModConfig.radiationDamageMul = v.floatValue(), 0.1, 5.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_prot_mul")),
                    ModConfig.radiationProtectionMul, v -> ModConfig.radiationProtectionMul = v.floatValue(), 0.1, 5.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.radiation_chunk")));
            // Radiation chunk settings are read and written through RadiationJsonConfig accessors
            // rather than public fields.
            ry = addSwitchRow(rx, ry, COL_W, Component.translatable("gui.pud.setting.rc_generation"),
                    RadiationJsonConfig.generationEnabled(), v -> RadiationJsonConfig.setGenerationEnabled(v));
            // Rarities allow 1..100000 when confirmed, though the edit box only takes five typed
            // characters.
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_rarity")),
                    RadiationJsonConfig.radiationChunkRarity(), v -> RadiationJsonConfig.setRadiationChunkRarity(v), 1, 100000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_high_rarity")),
                    RadiationJsonConfig.highRadiationRarity(), v -> RadiationJsonConfig.setHighRadiationRarity(v), 1, 100000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_max_rad")),
                    RadiationJsonConfig.maxOverworldRadiation(), v -> RadiationJsonConfig.setMaxOverworldRadiation(v), 3, 100);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_scan_radius")),
                    RadiationJsonConfig.playerScanRadiusChunks(), v -> RadiationJsonConfig.setPlayerScanRadiusChunks(v), 1, 8);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_scan_interval")),
                    RadiationJsonConfig.scanIntervalTicks(), v -> RadiationJsonConfig.setScanIntervalTicks(v), 20, 10000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_chunks_per_tick")),
                    RadiationJsonConfig.maxChunksPerTick(), v -> RadiationJsonConfig.setMaxChunksPerTick(v), 1, 64);
            // Minimum and maximum counts are clamped separately. Nothing here compares a minimum
            // against its maximum.
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_ore_min")),
                    RadiationJsonConfig.oreCountMin(), v -> RadiationJsonConfig.setOreCountMin(v), 0, 128);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_ore_max")),
                    RadiationJsonConfig.oreCountMax(), v -> RadiationJsonConfig.setOreCountMax(v), 1, 128);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_chest_min")),
                    RadiationJsonConfig.chestCountMin(), v -> RadiationJsonConfig.setChestCountMin(v), 0, 32);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_chest_max")),
                    RadiationJsonConfig.chestCountMax(), v -> RadiationJsonConfig.setChestCountMax(v), 1, 64);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_patches_min")),
                    RadiationJsonConfig.surfacePatchesMin(), v -> RadiationJsonConfig.setSurfacePatchesMin(v), 0, 64);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_patches_max")),
                    RadiationJsonConfig.surfacePatchesMax(), v -> RadiationJsonConfig.setSurfacePatchesMax(v), 1, 64);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_depth_min")),
                    RadiationJsonConfig.surfacePatchDepthMin(), v -> RadiationJsonConfig.setSurfacePatchDepthMin(v), 1, 128);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_depth_max")),
                    RadiationJsonConfig.surfacePatchDepthMax(), v -> RadiationJsonConfig.setSurfacePatchDepthMax(v), 1, 256);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_dirt_chance")),
                    RadiationJsonConfig.radiationDirtChance(), v -> RadiationJsonConfig.setRadiationDirtChance(v), 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_pu_chance")),
                    RadiationJsonConfig.puOreChance(), v -> RadiationJsonConfig.setPuOreChance(v), 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_vanilla_chance")),
                    RadiationJsonConfig.vanillaOreChance(), v -> RadiationJsonConfig.setVanillaOreChance(v), 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_mixed_chance")),
                    RadiationJsonConfig.mixedBlockChance(), v -> RadiationJsonConfig.setMixedBlockChance(v), 0.0, 1.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.mining_radiation")));
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_enabled")),
                    RadiationJsonConfig.miningRadiationEnabled(), v -> RadiationJsonConfig.setMiningRadiationEnabled(v));
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_window")),
                    RadiationJsonConfig.miningWindowTicks(), v -> RadiationJsonConfig.setMiningWindowTicks(v), 1, 100000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_threshold_big")),
                    RadiationJsonConfig.miningThresholdBig(), v -> RadiationJsonConfig.setMiningThresholdBig(v), 1, 10000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_threshold_huge")),
                    RadiationJsonConfig.miningThresholdHuge(), v -> RadiationJsonConfig.setMiningThresholdHuge(v), 1, 10000);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_big_radius")),
                    RadiationJsonConfig.miningBigZoneRadius(), v -> RadiationJsonConfig.setMiningBigZoneRadius(v), 1, 16);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_huge_radius")),
                    RadiationJsonConfig.miningHugeZoneRadius(), v -> RadiationJsonConfig.setMiningHugeZoneRadius(v), 1, 32);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_big_chance")),
                    RadiationJsonConfig.miningBigTriggerChance(), v -> RadiationJsonConfig.setMiningBigTriggerChance(v), 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_huge_chance")),
                    RadiationJsonConfig.miningHugeTriggerChance(), v -> RadiationJsonConfig.setMiningHugeTriggerChance(v), 0.0, 1.0);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_big_value")),
                    RadiationJsonConfig.miningBigRadiationValue(), v -> RadiationJsonConfig.setMiningBigRadiationValue(v), 1, 100);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_huge_value")),
                    RadiationJsonConfig.miningHugeRadiationValue(), v -> RadiationJsonConfig.setMiningHugeRadiationValue(v), 1, 100);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.chunk_decay")));
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.cd_rate")),
                    RadiationJsonConfig.chunkDecayRate(), v -> RadiationJsonConfig.setChunkDecayRate(v), 0.0, 1.0);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.cd_interval")),
                    RadiationJsonConfig.chunkDecayInterval(), v -> RadiationJsonConfig.setChunkDecayInterval(v), 20, 100000);

            // Writes only the radiation settings: to the file in singleplayer, or as a payload to
            // the server. The confirmation message is shown either way.
            ry = addActionBtn(rx, ry, COL_W, Component.literal("§b").append(Component.translatable("gui.pud.setting.rc_save")),
                    () -> {
                        if (sp) {
                            RadiationJsonConfig.saveExternal();
                        } else {
                            ClientPacketDistributor.sendToServer(RadiationConfigPayload.fromCurrent());
                        }
                        LocalPlayer pp = Minecraft.getInstance().player;
                        if (pp != null) pp.sendOverlayMessage(Component.translatable("gui.pud.settings.rc_saved"));
                    });
            // Restores radiation defaults in memory and rebuilds. They are written to disk or sent
            // only by a later save.
            ry = addActionBtn(rx, ry, COL_W, Component.literal("§c").append(Component.translatable("gui.pud.setting.rc_reset")),
                    () -> { RadiationJsonConfig.resetToDefaults(); init(); });

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.compat_protection")));
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mek_push")),
                    ModConfig.mekanismPushRadiation, v -> ModConfig.mekanismPushRadiation = v);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mek_push_scale")),
                    ModConfig.mekanismPushScale, v -> ModConfig.mekanismPushScale = v, 0.0, 10.0);
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mek_gear")),
                    ModConfig.mekanismGearProtection, v -> ModConfig.mekanismGearProtection = v);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mek_suit_reduce")),
                    ModConfig.mekanismSuitReduction, v -> ModConfig.mekanismSuitReduction = v, 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.nr_suit_reduce")),
                    ModConfig.nuclearRadiationSuitReduction, v -> ModConfig.nuclearRadiationSuitReduction = v, 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.cn_suit_reduce")),
                    ModConfig.createNuclearSuitReduction, v -> ModConfig.createNuclearSuitReduction = v, 0.0, 1.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.world_gen")));
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ore_vein_size")),
                    ModConfig.oreVeinSize, v -> ModConfig.oreVeinSize = v, 1, 64);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ore_veins_per_chunk")),
                    ModConfig.oreVeinsPerChunk, v -> ModConfig.oreVeinsPerChunk = v, 1, 32);
            // Both ore heights accept -64..320 independently of each other.
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ore_max_height")),
                    ModConfig.oreMaxHeight, v -> ModConfig.oreMaxHeight = v, -64, 320);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ore_min_height")),
                    ModConfig.oreMinHeight, v -> ModConfig.oreMinHeight = v, -64, 320);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ore_air_discard")),
                    ModConfig.oreAirExposureDiscard, v -> ModConfig.oreAirExposureDiscard = v, 0.0, 1.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.hsd")));
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.hsd_enabled")),
                    ModConfig.highSpeedDamageEnabled, v -> ModConfig.highSpeedDamageEnabled = v);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.speed_thresh")),
                    ModConfig.highSpeedDamageThreshold, v -> ModConfig.highSpeedDamageThreshold = v, 0.5, 10.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_mult")),
                    ModConfig.highSpeedDamageMultiplier, v -> ModConfig.highSpeedDamageMultiplier = v, 2.0, 10.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_radius")),
                    ModConfig.highSpeedDamageRadius, v -> ModConfig.highSpeedDamageRadius = v, 3.0, 10.0);
            ry = addIntEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_interval")),
                    ModConfig.highSpeedDamageInterval, v -> ModConfig.highSpeedDamageInterval = v, 10, 40);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.resistance")));
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_forest")),
                    ModConfig.forestDragonRadiationResistance, v -> ModConfig.forestDragonRadiationResistance = v, 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_sea")),
                    ModConfig.seaDragonRadiationResistance, v -> ModConfig.seaDragonRadiationResistance = v, 0.0, 1.0);
            ry = addDoubleEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_cave")),
                    ModConfig.caveDragonRadiationResistance, v -> ModConfig.caveDragonRadiationResistance = v, 0.0, 1.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.growth_stages")));
            // Array edits take comma- or space-separated numbers, each clamped to the row's range.
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_stage_thresholds")),
                    ModConfig.growthStageThresholds, v -> ModConfig.growthStageThresholds = v, 0.0, 1.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_speed")),
                    ModConfig.growthSpeedBonuses, v -> ModConfig.growthSpeedBonuses = v, 0.0, 10.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_flight_speed")),
                    ModConfig.growthFlightSpeedBonuses, v -> ModConfig.growthFlightSpeedBonuses = v, 0.0, 10.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_armor")),
                    ModConfig.growthArmorBonuses, v -> ModConfig.growthArmorBonuses = v, 0.0, 100.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_armor_tough")),
                    ModConfig.growthArmorToughBonuses, v -> ModConfig.growthArmorToughBonuses = v, 0.0, 100.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_reach")),
                    ModConfig.growthReachBonuses, v -> ModConfig.growthReachBonuses = v, 0.0, 20.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_knockback")),
                    ModConfig.growthKnockbackBonuses, v -> ModConfig.growthKnockbackBonuses = v, 0.0, 1.0);
            ry = addDoubleArrayEdit(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_penalty_resist")),
                    ModConfig.growthPenaltyResistBonuses, v -> ModConfig.growthPenaltyResistBonuses = v, 0.0, 1.0);

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.notifications")));
            ry = addSwitchRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.server_notifications")),
                    ModConfig.serverNotificationsEnabled, v -> ModConfig.serverNotificationsEnabled = v);

            return Math.max(ly, ry);

        } else {

            // Read-only view of a subset of the same settings, shown as label and value pairs.
            // Nothing in this branch writes config.
            int ly = y, ry = y;

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.nuke_server")));
            // Unit text is appended after the two-decimal value, for example "450.00" plus the
            // translated unit.
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_radius")),
                    fmt(ModConfig.nuclearBlastRadius) + " " + Component.translatable("gui.pud.unit.blocks").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_power")),
                    fmt(ModConfig.nuclearBlastExplosionPower));
            // Switch values become a green On or red Off string using the translated words.
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.break_blocks")),
                    ModConfig.nuclearBlastBreakBlocks ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_damage")),
                    fmt(ModConfig.nuclearBlastRadiationDamage));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fire_damage")),
                    fmt(ModConfig.nuclearBlastFireDamage));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.cleanup_batch")),
                    String.valueOf(ModConfig.nuclearBlastBlockCleanupBatchSize));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.nuke_phase2")),
                    ModConfig.nuclearBlastPhase2EffectsEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.tactical_phase2")),
                    ModConfig.tacticalNukePhase2EffectsEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.ring_blast")));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_radii")),
                    intArrayToText(ModConfig.nuclearBlastRingRadii));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_counts")),
                    intArrayToText(ModConfig.nuclearBlastRingCounts));
            // The float ring powers are widened so they share the double formatting and its
            // two-decimal rounding.
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.ring_powers")),
                    doubleArrayToText(toDoubleArray(ModConfig.nuclearBlastRingPowers)));

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.flight_growth_server")));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.newborn_fly")),
                    ModConfig.flightEnabledNewborn ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.newborn_speed")),
                    fmt(ModConfig.flightSpeedNewborn));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_mult")),
                    fmt(ModConfig.growthSpeedMultiplier));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mana_regen")),
                    fmt(ModConfig.manaRegenBase));

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.block_break_server")));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.wh_break")),
                    ModConfig.whiteHoleBlockDestruction ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.laser_break")),
                    ModConfig.laserBreakBlocks ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.skill_break")),
                    ModConfig.skillBlockDestruction ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.blast_physics")),
                    ModConfig.blastPhysicsEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());

            ly = addSectionTitle(lx, ly, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.skill_fx")));
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_charge")),
                    ModConfig.effectChargeFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_cast")),
                    ModConfig.effectCastFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_breath")),
                    ModConfig.effectBreathFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_hit")),
                    ModConfig.effectSkillHitFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_passive")),
                    ModConfig.effectPassiveFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_white_hole")),
                    ModConfig.effectWhiteHoleFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_decay")),
                    ModConfig.effectDecayFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_projectile")),
                    ModConfig.effectProjectileFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_gravity")),
                    ModConfig.effectGravityFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_reflect")),
                    ModConfig.effectReflectFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ly = addInfoRow(lx, ly, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.fx_misc")),
                    ModConfig.effectMiscFx ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.radiation_server")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_enabled")),
                    ModConfig.radiationDamageEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_players")),
                    ModConfig.radiationAffectsPlayers ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.env_rad")),
                    String.valueOf(ModConfig.radiationBaseEnv));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.scan_radius")),
                    ModConfig.radiationBlockScanRadius + " " + Component.translatable("gui.pud.unit.blocks").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.block_dmg")),
                    fmt(ModConfig.radiationBaseBlockDamage));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.item_dmg")),
                    fmt(ModConfig.radiationBaseItemDamage));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.max_dmg")),
                    fmt(ModConfig.radiationMaxDamagePerTick));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_interval")),
                    ModConfig.radiationCheckInterval + " " + Component.translatable("gui.pud.unit.ticks").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rad_dmg_radius")),
                    fmt(ModConfig.radiationDamageRadius));

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.radiation_chunk")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_generation")),
                    RadiationJsonConfig.generationEnabled() ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_rarity")),
                    String.valueOf(RadiationJsonConfig.radiationChunkRarity()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_high_rarity")),
                    String.valueOf(RadiationJsonConfig.highRadiationRarity()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_max_rad")),
                    String.valueOf(RadiationJsonConfig.maxOverworldRadiation()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.rc_scan_interval")),
                    RadiationJsonConfig.scanIntervalTicks() + " " + Component.translatable("gui.pud.unit.ticks").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_enabled")),
                    RadiationJsonConfig.miningRadiationEnabled() ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_threshold_big")),
                    String.valueOf(RadiationJsonConfig.miningThresholdBig()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_threshold_huge")),
                    String.valueOf(RadiationJsonConfig.miningThresholdHuge()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_big_radius")),
                    String.valueOf(RadiationJsonConfig.miningBigZoneRadius()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_huge_radius")),
                    String.valueOf(RadiationJsonConfig.miningHugeZoneRadius()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_big_chance")),
                    fmt(RadiationJsonConfig.miningBigTriggerChance()));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.mr_huge_chance")),
                    fmt(RadiationJsonConfig.miningHugeTriggerChance()));

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.quantum_server")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.quantum_dur")),
                    ModConfig.quantumMaxDuration + " " + Component.translatable("gui.pud.unit.seconds").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.max_stacks")),
                    String.valueOf(ModConfig.quantumMaxStacks));

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.hsd_server")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.hsd_enabled")),
                    ModConfig.highSpeedDamageEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.speed_thresh")),
                    fmt(ModConfig.highSpeedDamageThreshold));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_mult")),
                    fmt(ModConfig.highSpeedDamageMultiplier));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_radius")),
                    fmt(ModConfig.highSpeedDamageRadius));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.dmg_interval")),
                    ModConfig.highSpeedDamageInterval + " " + Component.translatable("gui.pud.unit.ticks").getString());

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.resistance_server")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_forest")),
                    fmt(ModConfig.forestDragonRadiationResistance));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_sea")),
                    fmt(ModConfig.seaDragonRadiationResistance));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.res_cave")),
                    fmt(ModConfig.caveDragonRadiationResistance));

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.growth_stages")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_stage_thresholds")),
                    doubleArrayToText(ModConfig.growthStageThresholds));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_speed")),
                    doubleArrayToText(ModConfig.growthSpeedBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_flight_speed")),
                    doubleArrayToText(ModConfig.growthFlightSpeedBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_armor")),
                    doubleArrayToText(ModConfig.growthArmorBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_armor_tough")),
                    doubleArrayToText(ModConfig.growthArmorToughBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_reach")),
                    doubleArrayToText(ModConfig.growthReachBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_knockback")),
                    doubleArrayToText(ModConfig.growthKnockbackBonuses));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.growth_penalty_resist")),
                    doubleArrayToText(ModConfig.growthPenaltyResistBonuses));

            ry = addSectionTitle(rx, ry, COL_W, Component.literal("§6§l").append(Component.translatable("gui.pud.section.notifications")));
            ry = addInfoRow(rx, ry, COL_W, Component.literal("§7").append(Component.translatable("gui.pud.setting.server_notifications")),
                    ModConfig.serverNotificationsEnabled ? "§a" + Component.translatable("gui.pud.on").getString() : "§c" + Component.translatable("gui.pud.off").getString());

            return Math.max(ly, ry);
        }
    }

    /**
     * The pill is 18 px tall but the row advances 22 px. The widget holds its own copy of value
     * and writes back through the setter on each click.
     */
    private int addSwitchRow(int x, int y, int w, Component label, boolean value, java.util.function.Consumer<Boolean> setter) {
        net.minecraft.client.gui.components.AbstractWidget wd = new SwitchPill(x, y, w, label, value, setter);
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + ROW_H;
    }

    /**
     * Generic, so one pill type cycles both String and Integer settings. values and labels must
     * line up by index.
     */
    private <T> int addCycleRow(int x, int y, int w, Component label, T[] values, Component[] labels, T current, java.util.function.Consumer<T> setter) {
        net.minecraft.client.gui.components.AbstractWidget wd = new CyclePill<>(x, y, w, label, values, labels, current, setter);
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + ROW_H;
    }

    /**
     * Action buttons are 18 px tall inside a 22 px row. The click runs the Runnable directly.
     */
    private int addActionBtn(int x, int y, int w, Component label, Runnable action) {
        net.minecraft.client.gui.components.AbstractWidget wd = new UiButton(x, y, w, 18, label, action);
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + ROW_H;
    }

    /**
     * Section heading 14 px tall with a 2 px row gap after it. Text wider than the row less 8 px
     * is cut and ends with an ellipsis.
     */
    private int addSectionTitle(int x, int y, int w, Component text) {
        net.minecraft.client.gui.components.AbstractWidget wd = new net.minecraft.client.gui.components.AbstractWidget(x, y, w, 14, text) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.fill(getX(), getY() + 1, getX() + 2, getY() + 10, COLOR_GLOW);
                g.fill(getX() + 2, getY() + 4, getX() + 3, getY() + 7, 862366463);
                String shown = text.getString();
                // The heading text is re-measured on every frame, so it adapts to whatever font
                // width is in use.
                if (font.width(shown) > getWidth() - 8)
                    shown = font.plainSubstrByWidth(text.getString(), Math.max(10, getWidth() - 12)) + "…";
                g.text(font, shown, getX() + 8, getY(), -2056128);
                g.fill(getX() + 8, getY() + 11, getX() + getWidth(), getY() + 12, 866173183);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + 16;
    }

    /**
     * The hint string is captured once here; a later change to its source shows only after a
     * rebuild. Rows are 12 px tall with a 2 px gap.
     */
    private int addHintRow(int x, int y, int w, Component hint) {
        String s0 = hint.getString();
        net.minecraft.client.gui.components.AbstractWidget wd = new net.minecraft.client.gui.components.AbstractWidget(x, y, w, 12, hint) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                String shown = s0;
                // Truncated to the row width less 4 px, then followed by an ellipsis.
                if (font.width(shown) > getWidth()) shown = font.plainSubstrByWidth(s0, getWidth() - 4) + "…";
                g.text(font, shown, getX(), getY(), 0xFF999999);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + 14;
    }

    /**
     * Two-line banner: a coloured marker with the mode name, then a grey explanation. Mode order
     * is singleplayer, then operator, then read-only.
     */
    private int addModeInfo(int x, int y, int w, boolean sp, boolean isOp) {
        Component l1, l2;
        if (sp) {
            l1 = Component.literal("§a● ").append(Component.translatable("gui.pud.setting.sp_mode"));
            l2 = Component.literal("§7").append(Component.translatable("gui.pud.setting.broadcast_hint"));
        } else if (isOp) {
            l1 = Component.literal("§b● ").append(Component.translatable("gui.pud.setting.op_mode"));
            l2 = Component.literal("§7").append(Component.translatable("gui.pud.setting.write_hint"));
        } else {
            l1 = Component.literal("§c● ").append(Component.translatable("gui.pud.setting.mp_mode"));
            l2 = Component.literal("§7").append(Component.translatable("gui.pud.setting.synced_hint"));
        }
        net.minecraft.client.gui.components.AbstractWidget wd = new net.minecraft.client.gui.components.AbstractWidget(x, y, w, 24, Component.empty()) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                fillRounded(g, getX(), getY(), getWidth(), getHeight(), 4, -15064525);
                String l1s = l1.getString();
                // Each line keeps 20 px of padding; longer lines are cut at width - 24 and end
                // with an ellipsis.
                if (font.width(l1s) > getWidth() - 20) l1s = font.plainSubstrByWidth(l1.getString(), getWidth() - 24) + "…";
                String l2s = l2.getString();
                if (font.width(l2s) > getWidth() - 20) l2s = font.plainSubstrByWidth(l2.getString(), getWidth() - 24) + "…";
                g.text(font, l1s, getX() + 10, getY() + 3, 0xFFFFFFFF);
                g.text(font, l2s, getX() + 10, getY() + 14, -8943463);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + 26;
    }

    /**
     * Label on the left with the value in a pill on the right. The pill is the value width plus
     * 10, capped at 120, and the label gets the rest less 6 px, at least 30. Example: a 30 px
     * value makes the pill 40 px, so on a 240 px row the label may use 194 px.
     */
    private int addInfoRow(int x, int y, int w, Component label, String value) {
        // Copied to a local so the anonymous widget can use it in its render method.
        String val = value;
        net.minecraft.client.gui.components.AbstractWidget wd = new net.minecraft.client.gui.components.AbstractWidget(x, y, w, 18, label) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                Component vc = Component.literal(val);
                int vw = Math.min(120, font.width(vc) + 10);
                int labelMaxW = Math.max(30, getWidth() - vw - 6);
                String labelStr = label.getString();
                String shown = labelStr;
                if (font.width(shown) > labelMaxW) shown = font.plainSubstrByWidth(labelStr, labelMaxW - 3) + "…";
                g.text(font, shown, getX(), getY() + 3, -4142892);
                int vx = getX() + getWidth() - vw;
                fillRounded(g, vx, getY() + 2, vw, 14, 3, -14538182);
                String valShown = val;
                if (font.width(valShown) > vw - 8) valShown = font.plainSubstrByWidth(val, vw - 11) + "…";
                g.text(font, valShown, vx + 5, getY() + 4, -7347969);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(wd); scrollWidgets.add(wd);
        return y + 22;
    }

    /**
     * Row layout: a 46 px confirm button at the right edge, an edit box 56..90 px wide, and the
     * label fitted into the rest. At w = 260 the box is 90 and the label may use 116 px. At w =
     * 150 the box is 56 and the label 40 px. The box starts 4 px after the label's real width, not
     * at a fixed column.
     */
    private int addIntEdit(int x, int y, int w, Component label, int current, java.util.function.Consumer<Integer> setter, int min, int max) {
        int cw = 46;
        int ew = Math.min(90, Math.max(56, w - cw - 70));
        int lwMax = Math.max(20, w - cw - ew - 8);
        Component shown = fitLabel(label, lwMax);
        int lw = font.width(shown);
        net.minecraft.client.gui.components.AbstractWidget labelWidget = new net.minecraft.client.gui.components.AbstractWidget(x, y, lw, 16, shown) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.text(font, shown, getX(), getY() + 3, -3355444);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(labelWidget); scrollWidgets.add(labelWidget);

        int editX = x + lw + 4;
        // The box is inset by 1 px inside its slot and is 14 px tall within the 22 px row.
        net.minecraft.client.gui.components.EditBox editBox = new net.minecraft.client.gui.components.EditBox(font, editX + 1, y + 1, ew - 2, 14, Component.literal(""));
        editBox.setValue(String.valueOf(current));
        // Typed text is limited to five characters.
        editBox.setMaxLength(5);
        editBox.setBordered(true);
        editBox.setVisible(true);
        // Starts unfocused. Focus is given only through mouseClicked, which tracks it in
        // focusedEditBox.
        editBox.setFocused(false);
        addRenderableWidget(editBox); scrollWidgets.add(editBox);

        // Confirm parses the text, clamps it into min..max, stores it, writes the clamped value
        // back into the box and saves. Text that is not an integer throws and is ignored, leaving
        // the setting unchanged. Either way the box stops receiving keys if it had focus.
        net.minecraft.client.gui.components.AbstractWidget confirm = new UiButton(x + w - cw, y, cw, 18, Component.literal("✓"), () -> {
            try {
                int val = Integer.parseInt(editBox.getValue());
                val = Math.max(min, Math.min(max, val));
                setter.accept(val);
                editBox.setValue(String.valueOf(val));
                persistNow();
            } catch (Exception e) { }
            if (focusedEditBox == editBox) focusedEditBox = null;
        });
        addRenderableWidget(confirm); scrollWidgets.add(confirm);
        return y + ROW_H;
    }

    /**
     * Same layout and confirm flow as addIntEdit, but for doubles with an 8-character box.
     */
    private int addDoubleEdit(int x, int y, int w, Component label, double current, java.util.function.Consumer<Double> setter, double min, double max) {
        int cw = 46;
        int ew = Math.min(90, Math.max(56, w - cw - 70));
        int lwMax = Math.max(20, w - cw - ew - 8);
        Component shown = fitLabel(label, lwMax);
        int lw = font.width(shown);
        net.minecraft.client.gui.components.AbstractWidget labelWidget = new net.minecraft.client.gui.components.AbstractWidget(x, y, lw, 16, shown) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.text(font, shown, getX(), getY() + 3, -3355444);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(labelWidget); scrollWidgets.add(labelWidget);

        int editX = x + lw + 4;
        net.minecraft.client.gui.components.EditBox editBox = new net.minecraft.client.gui.components.EditBox(font, editX + 1, y + 1, ew - 2, 14, Component.literal(""));
        // Locale.ROOT keeps '.' as the decimal mark, which Double.parseDouble accepts when the
        // value is confirmed.
        editBox.setValue(String.format(java.util.Locale.ROOT, "%.1f", current));
        editBox.setMaxLength(8);
        editBox.setBordered(true);
        editBox.setVisible(true);
        editBox.setFocused(false);
        addRenderableWidget(editBox); scrollWidgets.add(editBox);

        net.minecraft.client.gui.components.AbstractWidget confirm = new UiButton(x + w - cw, y, cw, 18, Component.literal("✓"), () -> {
            try {
                // Rounded to two decimals before clamping, though the box shows one decimal.
                // Typing 0.456 stores 0.46 and the box then shows "0.5".
                double val = Math.round(Double.parseDouble(editBox.getValue()) * 100.0) / 100.0;
                val = Math.max(min, Math.min(max, val));
                setter.accept(val);
                editBox.setValue(String.format(java.util.Locale.ROOT, "%.1f", val));
                persistNow();
            } catch (Exception e) { }
            if (focusedEditBox == editBox) focusedEditBox = null;
        });
        addRenderableWidget(confirm); scrollWidgets.add(confirm);
        return y + ROW_H;
    }

    /**
     * Array rows keep the label, box and confirm layout, with an 80-character box holding
     * comma-separated values.
     */
    private int addIntArrayEdit(int x, int y, int w, Component label, int[] current, java.util.function.Consumer<int[]> setter, int min, int max) {
        int cw = 46;
        int ew = Math.min(90, Math.max(56, w - cw - 70));
        int lwMax = Math.max(20, w - cw - ew - 8);
        Component shown = fitLabel(label, lwMax);
        int lw = font.width(shown);
        net.minecraft.client.gui.components.AbstractWidget labelWidget = new net.minecraft.client.gui.components.AbstractWidget(x, y, lw, 16, shown) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.text(font, shown, getX(), getY() + 3, -3355444);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(labelWidget); scrollWidgets.add(labelWidget);

        int editX = x + lw + 4;
        net.minecraft.client.gui.components.EditBox editBox = new net.minecraft.client.gui.components.EditBox(font, editX + 1, y + 1, ew - 2, 14, Component.literal(""));
        editBox.setValue(intArrayToText(current));
        editBox.setMaxLength(80);
        editBox.setBordered(true);
        editBox.setVisible(true);
        editBox.setFocused(false);
        addRenderableWidget(editBox); scrollWidgets.add(editBox);

        net.minecraft.client.gui.components.AbstractWidget confirm = new UiButton(x + w - cw, y, cw, 18, Component.literal("✓"), () -> {
            try {
                // Empty text gives null and nothing is written. A part that is not a number throws
                // out of parseIntArray and is ignored, leaving the old array.
                int[] parsed = parseIntArray(editBox.getValue(), min, max);
                if (parsed != null && parsed.length > 0) {
                    setter.accept(parsed);
                    editBox.setValue(intArrayToText(parsed));
                }
            } catch (Exception e) { }
            if (focusedEditBox == editBox) focusedEditBox = null;
        });
        addRenderableWidget(confirm); scrollWidgets.add(confirm);
        return y + ROW_H;
    }

    /**
     * Double array counterpart. Values are shown with two-decimal rounding by doubleArrayToText.
     */
    private int addDoubleArrayEdit(int x, int y, int w, Component label, double[] current, java.util.function.Consumer<double[]> setter, double min, double max) {
        int cw = 46;
        int ew = Math.min(90, Math.max(56, w - cw - 70));
        int lwMax = Math.max(20, w - cw - ew - 8);
        Component shown = fitLabel(label, lwMax);
        int lw = font.width(shown);
        net.minecraft.client.gui.components.AbstractWidget labelWidget = new net.minecraft.client.gui.components.AbstractWidget(x, y, lw, 16, shown) {
            @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
                g.text(font, shown, getX(), getY() + 3, -3355444);
            }
            @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
        };
        addRenderableWidget(labelWidget); scrollWidgets.add(labelWidget);

        int editX = x + lw + 4;
        net.minecraft.client.gui.components.EditBox editBox = new net.minecraft.client.gui.components.EditBox(font, editX + 1, y + 1, ew - 2, 14, Component.literal(""));
        editBox.setValue(doubleArrayToText(current));
        editBox.setMaxLength(80);
        editBox.setBordered(true);
        editBox.setVisible(true);
        editBox.setFocused(false);
        addRenderableWidget(editBox); scrollWidgets.add(editBox);

        net.minecraft.client.gui.components.AbstractWidget confirm = new UiButton(x + w - cw, y, cw, 18, Component.literal("✓"), () -> {
            try {
                // Each element is clamped, and the cleaned array replaces the text in the box
                // after it is stored.
                double[] parsed = parseDoubleArray(editBox.getValue(), min, max);
                if (parsed != null && parsed.length > 0) {
                    setter.accept(parsed);
                    editBox.setValue(doubleArrayToText(parsed));
                }
            } catch (Exception e) { }
            if (focusedEditBox == editBox) focusedEditBox = null;
        });
        addRenderableWidget(confirm); scrollWidgets.add(confirm);
        return y + ROW_H;
    }

    /**
     * Joins with commas and no spaces. {50, 120} gives "50,120", and an empty array gives "".
     */
    private static String intArrayToText(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * Each value is rounded to two decimals and printed with Double's own formatting, so 0.333
     * gives "0.33" and 2 gives "2.0".
     */
    private static String doubleArrayToText(double[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(",");
            double v = Math.round(arr[i] * 100.0) / 100.0;
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Splits on any run of commas and whitespace. "50, 100 200" gives [50, 100, 200]. Leading
     * separators make an empty first part, so ", 5" throws NumberFormatException for the caller to
     * catch.
     */
    private static int[] parseIntArray(String text, int min, int max) {
        if (text == null || text.trim().isEmpty()) return null;
        String[] parts = text.split("[,\\s]+");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int v = Integer.parseInt(parts[i].trim());
            out[i] = Math.max(min, Math.min(max, v));
        }
        return out;
    }

    /**
     * Same splitting rules as parseIntArray, with each value clamped into min..max as a double.
     */
    private static double[] parseDoubleArray(String text, double min, double max) {
        if (text == null || text.trim().isEmpty()) return null;
        String[] parts = text.split("[,\\s]+");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            double v = Double.parseDouble(parts[i].trim());
            out[i] = Math.max(min, Math.min(max, v));
        }
        return out;
    }

    /**
     * Widens each float to double. The array length is kept and an empty array gives an empty
     * result.
     */
    private static double[] toDoubleArray(float[] arr) {
        double[] out = new double[arr.length];
        for (int i = 0; i < arr.length; i++) out[i] = arr[i];
        return out;
    }

    /**
     * Returns the label unchanged when it fits. Otherwise it returns plain text cut to maxW plus
     * an ellipsis, so the result can be slightly wider than maxW and loses the label's styling.
     */
    private Component fitLabel(Component label, int maxW) {
        if (font.width(label) <= maxW) return label;
        return Component.literal(font.plainSubstrByWidth(label.getString(), maxW) + "…");
    }

    // Shows the changelog once per mod version, unless the prompt is disabled
    private void autoShowChangelogOnce() {
        // Set before any other check, so the prompt is considered only once per instance even if
        // init runs many times.
        if (autoChangelogChecked) return;
        autoChangelogChecked = true;
        if (ModConfigClient.changelogPromptDisabled) return;
        String ver = Pu_Dragon.getVersion();
        if (ver == null || ver.isEmpty()) return;
        // The stored version records which release already got the prompt. A match means it was
        // shown or attempted before.
        if (ver.equals(ModConfigClient.changelogShownVersion)) return;
        ChangelogFetcher.fetchAsync(text -> {
            // A null text, or one starting with a red colour code, counts as a failed fetch.
            boolean ok = text != null && !text.startsWith("§c");
            Minecraft mc = Minecraft.getInstance();
            // The callback may arrive off the main thread, so config writes and screen changes are
            // queued onto the client thread.
            mc.execute(() -> {
                // The version is recorded and saved even when the fetch failed, so a failed fetch
                // is not retried on the next opening.
                ModConfigClient.changelogShownVersion = ver;
                ModConfigClient.saveClientConfig();
                // Opens the viewer only if a settings screen is still the current screen, using
                // that instance as the viewer's parent.
                if (ok && mc.screen instanceof PuDragonSettingsScreen self) {
                    mc.setScreen(new ChangelogScreen(self, text));
                }
            });
        });
    }

    /**
     * Marks loading at once so repeated clicks only show a message. The callback stores the text
     * and flips the flags on the main thread, and the user opens the viewer with a later click.
     */
    private void fetchChangelog() {
        changelogLoading = true;
        changelogLoaded = false;
        ChangelogFetcher.fetchAsync(text -> {
            Minecraft.getInstance().execute(() -> {
                changelogContent = text;
                changelogLoaded = true;
                changelogLoading = false;
            });
        });
    }

    /**
     * Shows a loading message instead of the viewer until content is available. The viewer gets
     * this screen as its parent.
     */
    private void showChangelogScreen() {
        if (!changelogLoaded) {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendOverlayMessage(Component.translatable("gui.pud.changelog.loading"));
            }
            return;
        }
        Minecraft.getInstance().setScreen(new ChangelogScreen(this, changelogContent));
    }

    /**
     * Writes a fixed set of quality values for each named preset. "custom" and any unknown name
     * leave every field as it is. Example: "balanced" sets every level to 1 and keeps camera shake
     * on.
     */
    private void applyPerformancePreset(String preset) {
        switch (preset) {
            case "standard" -> {
                ModConfigClient.particleDensityMultiplier = 2;
                ModConfigClient.effectRenderDistance = 2;
                ModConfigClient.explosionEffectComplexity = 2;
                ModConfigClient.cameraShakeEnabled = true;
                ModConfigClient.effectQualityLaser = 2;
                ModConfigClient.effectQualityNuclearDensity = 2;
                ModConfigClient.effectQualityMagicCircleSpeed = 1;
                ModConfigClient.effectQualityMagicCircleGlow = 2;
            }
            case "quality" -> {
                ModConfigClient.particleDensityMultiplier = 2;
                ModConfigClient.effectRenderDistance = 2;
                ModConfigClient.explosionEffectComplexity = 2;
                ModConfigClient.cameraShakeEnabled = true;
                ModConfigClient.effectQualityLaser = 3;
                ModConfigClient.effectQualityNuclearDensity = 3;
                ModConfigClient.effectQualityMagicCircleSpeed = 2;
                ModConfigClient.effectQualityMagicCircleGlow = 3;
            }
            case "balanced" -> {
                ModConfigClient.particleDensityMultiplier = 1;
                ModConfigClient.effectRenderDistance = 1;
                ModConfigClient.explosionEffectComplexity = 1;
                ModConfigClient.cameraShakeEnabled = true;
                ModConfigClient.effectQualityLaser = 1;
                ModConfigClient.effectQualityNuclearDensity = 1;
                ModConfigClient.effectQualityMagicCircleSpeed = 1;
                ModConfigClient.effectQualityMagicCircleGlow = 1;
            }
            case "performance" -> {
                ModConfigClient.particleDensityMultiplier = 0;
                ModConfigClient.effectRenderDistance = 0;
                ModConfigClient.explosionEffectComplexity = 0;
                ModConfigClient.cameraShakeEnabled = false;
                ModConfigClient.effectQualityLaser = 0;
                ModConfigClient.effectQualityNuclearDensity = 0;
                ModConfigClient.effectQualityMagicCircleSpeed = 0;
                ModConfigClient.effectQualityMagicCircleGlow = 0;
            }
            case "custom" -> { }
        }
    }

    /**
     * Any failure while asking the mod list counts as not loaded.
     */
    private static boolean isFlightModuleLoaded() {
        try {
            return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded("pud_flight");
        } catch (Throwable ignored) {
            return false;
        }
    }

    // The flight module is optional, so its screen is looked up by name
    private void openFlightSettings() {
        try {
            // Needs a constructor that takes one Screen, called with this screen as parent. A
            // missing class or constructor is caught below and reported to the player.
            Class<?> cls = Class.forName("by.TeldeNex.pud.flight.client.gui.FlightSettingsScreen");
            Object screen = cls.getConstructor(Screen.class).newInstance(this);
            Minecraft.getInstance().setScreen((Screen) screen);
        } catch (Throwable t) {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendOverlayMessage(Component.translatable("gui.pud.setting.flight_module.missing"));
            }
        }
    }

    /**
     * Two decimals in the JVM's default locale. Used only for read-only display and never parsed
     * back.
     */
    private static String fmt(double v) { return String.format("%.2f", v); }

    /**
     * Draws two full-screen gradients over each other.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fillGradient(0, 0, this.width, this.height, -301265385, -300606677);
        gui.fillGradient(0, 0, this.width, this.height, 570425344, 570425344);
    }

    /**
     * Draws all chrome by hand: header bar, mode badge, column cards, bottom bar, fixed widgets,
     * clipped rows, scrollbar, and the right-aligned info block of update status, description,
     * version and authors.
     */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(0, 0, this.width, this.height, -301265385);

        gui.fill(0, 0, this.width, 30, -586147282);
        gui.fill(0, 30, this.width, 31, -2012213232);

        String nameText = "§b◆ " + modDisplayName;
        // Header text at a fixed position left of the top close button.
        gui.text(this.font, nameText, 12, 8, -11154177);

        String modeText;
        // The menu badge takes priority. Otherwise singleplayer shows green and multiplayer red,
        // with colours that match the text.
        if (fromMainMenu) {
            modeText = "§f● " + Component.translatable("gui.pud.mode.main_menu").getString();
        } else {
            boolean spMode = isSingleplayerMode();
            modeText = spMode ? "§a● " + Component.translatable("gui.pud.mode.sp").getString() : "§c● " + Component.translatable("gui.pud.mode.mp").getString();
        }
        int modeW = this.font.width(modeText);
        int bgColor = fromMainMenu ? 1714644650 : (isSingleplayerMode() ? 1713547844 : 1722425890);
        fillRounded(gui, 8, 36, modeW + 10, 18, 4, bgColor);
        gui.text(this.font, modeText, 13, 39, fromMainMenu ? -7811841 : (isSingleplayerMode() ? -7798904 : -30584));
        // The read-only marker is drawn on the server page whenever no integrated server runs and
        // the screen was not opened from the menu.
        if (currentClientTab == 4) {
            if (!isSingleplayerMode() && !fromMainMenu) {
                String roText = "§7[" + Component.translatable("gui.pud.readonly").getString() + "]";
                gui.text(this.font, roText, this.width - 6 - this.font.width(roText), 39, 0xFFAAAAAA);
            }
        }

        // Cards follow layoutMode from the last page build, so they always match the current
        // page's columns.
        if (layoutMode == 1) {
            fillCard(gui, curLeftX, curColW);
            fillCard(gui, curRightX, curColW);
        } else {
            fillCard(gui, curSingleX, curSingleW);
        }

        // 48 px bottom bar behind the three bottom buttons.
        int barY = this.height - 48;
        gui.fill(0, barY, this.width, this.height, COLOR_BAR);
        gui.fill(0, barY, this.width, barY + 1, 1713512994);

        for (net.minecraft.client.gui.components.AbstractWidget w : fixedWidgets) {
            w.extractRenderState(gui, mouseX, mouseY, partialTick);
        }

        // Scrollable rows are clipped to the content area between the tabs and the bottom bar
        gui.enableScissor(0, contentStartY, this.width, contentEndY);
        for (net.minecraft.client.gui.components.AbstractWidget w : scrollWidgets) {
            // Rows completely outside the content area are skipped. Rows that only partly overlap
            // it are drawn and trimmed by the scissor.
            if (w.getY() + w.getHeight() < contentStartY || w.getY() > contentEndY) continue;
            w.extractRenderState(gui, mouseX, mouseY, partialTick);
        }
        gui.disableScissor();

        // Scrollbar only when content exceeds the visible height. Example: track 332 px, content
        // 800 px gives thumb max(24, 332 × 332 / 800) = 137 px. With maximum offset 478 and offset
        // 239, ratio 0.5 puts the thumb 97 px below the track top.
        int avail = contentEndY - contentStartY - 10;
        if (totalContentHeight > avail) {
            int trackY = contentStartY;
            int trackH = contentEndY - contentStartY;
            gui.fill(width - 5, trackY, width - 3, trackY + trackH, 857219632);
            int thumbH = Math.max(24, trackH * trackH / Math.max(1, totalContentHeight));
            int maxOff = totalContentHeight - avail;
            // Guards the division when no scroll range exists.
            float ratio = maxOff == 0 ? 0 : (float) scrollOffset / maxOff;
            int thumbY = trackY + (int)((trackH - thumbH) * ratio);
            fillRounded(gui, width - 5, thumbY, 2, thumbH, 1, -2006537473);
        }

        int rightX = this.width - 6;
        // Info lines stack upward from 54 px above the bottom, but no higher than 30 px below the
        // content top, each 11 px above the previous one.
        int infoY = Math.min(this.height - 54, contentEndY + 20);
        infoY = Math.max(contentStartY + 30, infoY);
        String updateText = UpdateChecker.getStatusText();
        // With no status text the version is shown in its place.
        if (updateText == null || updateText.isEmpty()) updateText = "§7v" + Pu_Dragon.getVersion();
        int statusMaxW = Math.max(80, width / 2);
        if (font.width(updateText) > statusMaxW)
            updateText = font.plainSubstrByWidth(updateText, statusMaxW - 8) + "…";
        // OR-ing the status colour with 0xFF000000 makes it fully opaque whatever alpha the
        // checker returns.
        gui.text(this.font, updateText, rightX - this.font.width(updateText), infoY - 9 + 2, 0xFF000000 | (UpdateChecker.getStatusColor() & 0xFFFFFF));
        infoY -= 11;
        String desc = "§7" + this.modDescription;
        // Description width is capped at a third of the screen and at 200 px. Characters are
        // removed one at a time until the text plus "..." fits, then a reset code is appended.
        int maxDescWidth = Math.min((this.width / 3), 200);
        if (this.font.width(desc) > maxDescWidth) {
            while (this.font.width(desc + "...") > maxDescWidth) {
                desc = desc.substring(0, desc.length() - 1);
            }
            desc = desc + "...§r";
        }
        gui.text(this.font, desc, rightX - this.font.width(desc), infoY - 9 + 2, 0xFF888888);
        infoY -= 11;
        String verText = Lang.tr("pud.meta.version", Pu_Dragon.getVersion());
        gui.text(this.font, verText, rightX - this.font.width(verText), infoY - 9 + 2, 0xFF888888);
        infoY -= 11;
        String authorText = "§7" + Component.translatable("gui.pud.author").getString() + ": §f" + this.modAuthors;
        // The author line is drawn only while it stays below the top of the content area, so short
        // windows omit it.
        if (infoY - 9 + 2 >= contentStartY) {
            gui.text(this.font, authorText, rightX - this.font.width(authorText), infoY - 9 + 2, 0xFF888888);
        }
        // Only text is drawn here. mouseClicked treats a fixed rectangle around it as the feedback
        // link.
        gui.text(this.font, Component.translatable("gui.pud.feedback.entry").getString(), 6, this.height - 42, -10040065);
    }

    /**
     * Translucent panel 8 px wider than the column on each side and 4 px taller at both ends, with
     * a 1 px top edge and left edge.
     */
    private void fillCard(net.minecraft.client.gui.GuiGraphicsExtractor gui, int x, int w) {
        gui.fill(x - 8, contentStartY - 4, x + w + 8, contentEndY + 4, COLOR_CARD);
        gui.fill(x - 8, contentStartY - 4, x + w + 8, contentStartY - 3, COLOR_CARD_EDGE);
        gui.fill(x - 8, contentStartY - 4, x - 7, contentEndY + 4, 857877050);
    }

    /**
     * The radius is capped at half the shorter side, and a zero or negative size draws nothing.
     * The six fills together cover the whole w × h rectangle, and where they overlap a translucent
     * colour is blended more than once.
     */
    private static void fillRounded(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        int rr = Math.min(r, Math.min(w, h) / 2);
        g.fill(x, y + rr, x + w, y + h - rr, color);
        g.fill(x + rr, y, x + w - rr, y + h, color);
        g.fill(x, y, x + rr, y + rr, color);
        g.fill(x + w - rr, y, x + w, y + rr, color);
        g.fill(x, y + h - rr, x + rr, y + h, color);
        g.fill(x + w - rr, y + h - rr, x + w, y + h, color);
    }

    /**
     * On/off row. It keeps its own copy of the value, which init rebuilds from the config field
     * each time.
     */
    private class SwitchPill extends net.minecraft.client.gui.components.AbstractWidget {
        private boolean value;
        private final java.util.function.Consumer<Boolean> setter;

        SwitchPill(int x, int y, int w, Component label, boolean value, java.util.function.Consumer<Boolean> setter) {
            super(x, y, w, 18, label);
            this.value = value;
            this.setter = setter;
        }
        /**
         * Label left, truncated to leave 50 px. The 44 × 14 switch sits at the right edge, with
         * its knob on the right when on and on the left when off.
         */
        @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
            boolean hover = this.isHoveredOrFocused();
            int tc = hover ? -1511169 : COLOR_TEXT;
            int sw = 44, sh = 14;
            int labelMaxW = Math.max(20, getWidth() - sw - 6);
            String labelStr = getMessage().getString();
            String shown = labelStr;
            if (font.width(shown) > labelMaxW) shown = font.plainSubstrByWidth(labelStr, labelMaxW - 3) + "…";
            g.text(font, shown, getX(), getY() + 3, tc);
            int sx = getX() + getWidth() - sw;
            int sy = getY() + 2;
            if (value) {
                fillRounded(g, sx, sy, sw, sh, 7, COLOR_ACTIVE);
                g.fill(sx, sy, sx + sw, sy + 1, -1436112129);
                g.fill(sx + sw - 1, sy, sx + sw, sy + sh, 862366463);
                g.fill(sx + sw - 13, sy + 2, sx + sw - 3, sy + sh - 2, -854273);
            } else {
                fillRounded(g, sx, sy, sw, sh, 7, 857351220);
                g.fill(sx, sy, sx + sw, sy + 1, 859459688);
                g.fill(sx + 3, sy + 2, sx + 11, sy + sh - 2, -11180422);
            }
        }
        /**
         * Flips the local value, writes it through the setter and saves at once. The page is not
         * rebuilt, so other rows that read the same field show it only after the next rebuild.
         */
        @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
            value = !value;
            setter.accept(value);
            persistNow();
        }
        @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
    }

    /**
     * Clickable pill that steps through a fixed list of values. The label at the same index as the
     * current value is shown between arrow marks.
     */
    private class CyclePill<T> extends net.minecraft.client.gui.components.AbstractWidget {
        private final T[] values;
        private final Component[] labels;
        private T current;
        private final java.util.function.Consumer<T> onCycle;

        CyclePill(int x, int y, int w, Component title, T[] values, Component[] labels, T current, java.util.function.Consumer<T> onCycle) {
            super(x, y, w, 18, title);
            this.values = values;
            this.labels = labels;
            this.current = current;
            this.onCycle = onCycle;
        }

        /**
         * Compares with Objects.equals so boxed Integers and Strings match by value. An unknown
         * value falls back to index 0.
         */
        private int indexOf(T v) {
            for (int i = 0; i < values.length; i++) {
                if (java.util.Objects.equals(values[i], v)) return i;
            }
            return 0;
        }

        /**
         * The title gets the width minus 140 px, at least 30. The pill takes what is left after
         * the title, kept within 50..130 px. An empty title leaves the pill its 130 px maximum on
         * a wide row.
         */
        @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
            boolean hover = this.isHoveredOrFocused();
            int titleMax = Math.max(30, getWidth() - 140);
            String titleStr = getMessage().getString();
            String titleShown = titleStr;
            if (font.width(titleShown) > titleMax && !titleStr.isEmpty()) {
                titleShown = font.plainSubstrByWidth(titleStr, titleMax - 3) + "\u2026";
            }
            g.text(font, titleShown, getX(), getY() + 3, COLOR_TEXT);

            Component shown = labels[indexOf(current)];
            String shownStr = shown.getString();
            int pw = Math.max(50, Math.min(130, getWidth() - font.width(titleShown) - 16));
            int px = getX() + getWidth() - pw;
            int fill = hover ? 1429105622 : 857877050;
            fillRounded(g, px, getY(), pw, 18, 4, fill);
            g.text(font, "<", px + 4, getY() + 4, -10048769);
            int txtMax = pw - 18;
            String shownTrunc = shownStr;
            if (font.width(shownTrunc) > txtMax) shownTrunc = font.plainSubstrByWidth(shownStr, txtMax - 3) + "\u2026";
            g.text(font, shownTrunc, px + (pw - font.width(shownTrunc)) / 2, getY() + 4, -1511169);
            g.text(font, ">", px + pw - 8, getY() + 4, -10048769);
        }

        /**
         * Advances one step and wraps. With three values the index goes 0, 1, 2, 0. The setter
         * runs before persistNow saves.
         */
        @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
            int idx = indexOf(current);
            idx = (idx + 1) % values.length;
            current = values[idx];
            onCycle.accept(current);
            persistNow();
        }

        @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
    }

    /**
     * Tab button carrying its page index. Its look depends on whether that index is the current
     * tab.
     */
    private class TabButton extends net.minecraft.client.gui.components.AbstractWidget {
        private final int index;
        TabButton(int x, int y, int w, int h, Component label, int index) {
            super(x, y, w, h, label); this.index = index;
        }
        @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
            boolean active = (currentClientTab == index);
            boolean hover = this.isHoveredOrFocused();
            int fill = active ? COLOR_ACTIVE : (hover ? 1713515066 : 1143089722);
            fillRounded(g, getX(), getY(), getWidth(), getHeight(), 8, fill);
            g.fill(getX() + 3, getY(), getX() + getWidth() - 3, getY() + 1, active ? COLOR_GLOW : 572664378);
            if (active) g.fill(getX() + 2, getY() + 2, getX() + 3, getY() + getHeight() - 2, 862366463);
            Component msg = getMessage();
            String shown = msg.getString();
            if (font.width(shown) > getWidth() - 6)
                shown = font.plainSubstrByWidth(msg.getString(), Math.max(8, getWidth() - 9)) + "…";
            int tc = active ? 0xFFFFFFFF : (hover ? COLOR_TEXT : COLOR_TEXT_DIM);
            g.text(font, shown, getX() + (getWidth() - font.width(shown)) / 2, getY() + (getHeight() - font.lineHeight) / 2, tc);
        }
        /**
         * Switching tabs starts at the top of the new page, then rebuilds it.
         */
        @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
            currentClientTab = index;
            scrollOffset = 0;
            init();
        }
        @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
    }

    /**
     * Flat button that runs its Runnable on click. Used for both fixed buttons and content rows.
     */
    private class UiButton extends net.minecraft.client.gui.components.AbstractWidget {
        private final Runnable action;
        UiButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label); this.action = action;
        }
        @Override public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {
            boolean hover = this.isHoveredOrFocused();
            int fill = hover ? 1429105622 : 857877050;
            fillRounded(g, getX(), getY(), getWidth(), getHeight(), 4, fill);
            g.fill(getX(), getY(), getX() + getWidth(), getY() + 1, hover ? COLOR_GLOW : 574247016);
            String shown = getMessage().getString();
            if (font.width(shown) > getWidth() - 8)
                shown = font.plainSubstrByWidth(getMessage().getString(), Math.max(10, getWidth() - 12)) + "…";
            int tc = hover ? 0xFFFFFFFF : COLOR_TEXT;
            g.text(font, shown, getX() + (getWidth() - font.width(shown)) / 2, getY() + (getHeight() - font.lineHeight) / 2, tc);
        }
        /**
         * Runs the action on the click itself; the press is not repeated on release.
         */
        @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { action.run(); }
        @Override public void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput n) {}
    }

    /**
     * Centres text in the given box using integer halves of the spare width and height.
     */
    private void drawCentered(net.minecraft.client.gui.GuiGraphicsExtractor g, Component text, int x, int y, int w, int h, int color) {
        g.text(font, text, x + (w - font.width(text)) / 2, y + (h - font.lineHeight) / 2, color);
    }

    /**
     * Clicks are routed by hand in priority order: the feedback text area, the update status line,
     * fixed widgets, then rows inside the content area. A click on nothing drops edit-box focus.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left click inside x 4..96 and y from 46 to 30 px above the bottom, the area around the
        // feedback text.
        if (event.button() == 0 && event.x() >= 4 && event.x() <= 96
                && event.y() >= this.height - 46 && event.y() <= this.height - 30) {
            this.minecraft.setScreen(new FeedbackScreen());
            return true;
        }
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        int button = event.button();

        // Clicking the update status line opens the releases page or starts a new check
        int rightX = this.width - 6;
        // Recomputes the status line position the same way extractRenderState does, so the
        // clickable area follows the drawn text.
        int infoY = Math.min(this.height - 54, contentEndY + 20);
        infoY = Math.max(contentStartY + 30, infoY);
        String updateText = UpdateChecker.getStatusText();
        int updateW = font.width(updateText);
        int updateTextLeft = rightX - updateW;
        int updateTextRight = rightX;
        int updateTextTop = infoY - 9;
        int updateTextBottom = infoY + 2;
        if (button == 0 && mouseX >= updateTextLeft && mouseX <= updateTextRight
                && mouseY >= updateTextTop && mouseY <= updateTextBottom) {
            // With an update pending, the click opens the releases page through the game's
            // platform opener. If that fails, it copies the link to the clipboard instead.
            if (UpdateChecker.hasUpdate()) {
                try {
                    net.minecraft.util.Util.getPlatform().openUri("https://downloads.example/releases");
                } catch (Exception e2) {
                    try {
                        this.minecraft.keyboardHandler.setClipboard("https://downloads.example/releases");
                        this.minecraft.player.sendOverlayMessage(Component.translatable("gui.pud.update.clipboard"));
                    } catch (Exception ignored) {}
                }
            } else {
                UpdateChecker.checkForUpdate(true);
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) player.sendOverlayMessage(Component.translatable("gui.pud.update.checking"));
            }
            return true;
        }

        // Fixed widgets are tried first so the tabs and bottom buttons win over rows scrolled
        // beneath them. The first widget under the mouse takes the click.
        for (net.minecraft.client.gui.components.AbstractWidget w : fixedWidgets) {
            if (w.isMouseOver(mouseX, mouseY)) return w.mouseClicked(event, doubleClick);
        }

        // Rows are clickable only inside the visible band, so rows hidden by the clip cannot be
        // hit.
        if (mouseY >= contentStartY && mouseY <= contentEndY) {
            for (net.minecraft.client.gui.components.AbstractWidget w : scrollWidgets) {
                if (w.isMouseOver(mouseX, mouseY)) {
                    // Clicking an edit box moves focus to it and unfocuses the previous box, since
                    // only focusedEditBox receives typing.
                    if (w instanceof net.minecraft.client.gui.components.EditBox editBox) {
                        if (focusedEditBox != null && focusedEditBox != editBox)
                            focusedEditBox.setFocused(false);
                        focusedEditBox = editBox;
                        editBox.setFocused(true);
                    }
                    return w.mouseClicked(event, doubleClick);
                }
            }
        }

        // A click that hit nothing takes focus away from the edit box.
        if (focusedEditBox != null) {
            focusedEditBox.setFocused(false);
            focusedEditBox = null;
        }
        return false;
    }

    /**
     * Released events go to the first widget under the mouse, with the same order and content-area
     * check as clicks.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        for (net.minecraft.client.gui.components.AbstractWidget w : fixedWidgets) {
            if (w.isMouseOver(mouseX, mouseY)) return w.mouseReleased(event);
        }
        if (mouseY >= contentStartY && mouseY <= contentEndY) {
            for (net.minecraft.client.gui.components.AbstractWidget w : scrollWidgets) {
                if (w.isMouseOver(mouseX, mouseY)) return w.mouseReleased(event);
            }
        }
        return false;
    }

    /**
     * Drags are routed the same way as clicks and releases.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        for (net.minecraft.client.gui.components.AbstractWidget w : fixedWidgets) {
            if (w.isMouseOver(mouseX, mouseY)) return w.mouseDragged(event, dragX, dragY);
        }
        if (mouseY >= contentStartY && mouseY <= contentEndY) {
            for (net.minecraft.client.gui.components.AbstractWidget w : scrollWidgets) {
                if (w.isMouseOver(mouseX, mouseY)) return w.mouseDragged(event, dragX, dragY);
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens settings also closes the screen. Consuming its pending click keeps
        // the mapping from handling the same press again.
        if (PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().matches(event)) {
            PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().consumeClick();
            saveAndClose();
            return true;
        }
        // A focused edit box gets keys before the screen's default handling, which would otherwise
        // react to keys such as Escape.
        if (focusedEditBox != null && focusedEditBox.keyPressed(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        // Typed characters reach only the tracked edit box, because the screen's own focus is not
        // set on it.
        if (focusedEditBox != null && focusedEditBox.charTyped(event)) return true;
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Every normal close path saves before returning to the parent.
        saveAndClose();
    }

    /**
     * Clears the editing flag first so removed(), triggered by setScreen, does not save the client
     * config a second time.
     */
    private void saveAndClose() {
        ModConfigClient.guiEditingConfig = false;
        performAutoSave();
        this.minecraft.setScreen(this.parent);
    }

    /**
     * Covers leaving without saveAndClose, for example when a child screen replaces this one. Only
     * the client config is saved here, and init sets the flag again on return.
     */
    @Override
    public void removed() {
        if (ModConfigClient.guiEditingConfig) {
            ModConfigClient.guiEditingConfig = false;
            try { ModConfigClient.saveClientConfig(); } catch (Throwable ignored) {}
        }
        super.removed();
    }

    /**
     * Always saves the client config. An integrated server also saves the server config and
     * radiation file. On a remote server a player with game-master permission silently sends both
     * payloads, while other players save only their client file. Any failure is logged and not
     * rethrown.
     */
    private void performAutoSave() {
        try {
            ModConfigClient.saveClientConfig();
            Minecraft mc = Minecraft.getInstance();
            if (mc.hasSingleplayerServer()) {
                ModConfig.saveServerConfig();
                RadiationJsonConfig.saveExternal();
            } else if (mc.getConnection() != null && mc.player != null
                    && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                sendConfigEditToServer(true);
                sendRadiationConfigToServer();
            }
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("gui.pud.settings.saved"));
            }
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.warn("设置自动保存失败: {}", t.toString());
        }
    }

    /**
     * Pauses the game while open when the game allows pausing.
     */
    @Override
    public boolean isPauseScreen() { return true; }
}
