/*
 * Draws a panel for the Quantumized effect showing its remaining seconds, its stacks out of 5, and
 * the highlight counts kept by QuantumHighlightHandler, plus a locked-target line when there is
 * one. renderLayer returns early when the GUI is hidden, a screen is open, there is no player, the
 * panel is toggled off, or the effect is absent. The panel size comes from the widest line.
 * HudLayoutManager places it under the "qnt_panel" key, and a null result skips drawing. All
 * colours go through withHudOpacity with index 2, which is the qnt_panel slot in the layout
 * arrays.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.HudLayoutManager;
import by.TeldeNex.pud.client.QuantumHighlightHandler;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;

public class QuantumHUD {

    /**
     * Toggled only by toggleHud and never stored in the config, so it starts out true.
     */
    private static boolean hudEnabled = true;

    public static void toggleHud() {
        hudEnabled = !hudEnabled;
    }

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    private static final int BG_COLOR = 0xAA000000;
    private static final int BORDER_COLOR = 0x8888AAFF;

    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.options.hideGui) return;
        // Stays hidden while any screen is open, including the layout editor, which draws its own
        // outline of this panel.
        if (mc.screen != null) return;

        LocalPlayer player = mc.player;
        if (player == null) return;
        if (!hudEnabled) return;

        MobEffectInstance effect = player.getEffect(ModEffects.quantumizedHolder());
        if (effect == null) return;

        // Converts at 20 ticks per second, truncating, so 59 ticks show as 2 seconds.
        int durationTicks = effect.getDuration();
        int durationSeconds = durationTicks / 20;
        // Amplifiers are zero-based, so amplifier 0 shows as 1 stack.
        int stacks = effect.getAmplifier() + 1;
        QuantumHighlightHandler.getHighlightCount();
        int entities = QuantumHighlightHandler.getEntityCount();
        int chests = QuantumHighlightHandler.getChestCount();
        int ores = QuantumHighlightHandler.getOreCount();
        int playersCount = QuantumHighlightHandler.getPlayerCount();
        int radBlocks = QuantumHighlightHandler.getRadBlockCount();
        boolean hasLockedTarget = QuantumHighlightHandler.getLockedTargetUUID() != null;

        Component titleText = Component.translatable("hud.pud.quantum.title");
        Component durationText = Component.translatable("hud.pud.quantum.duration", durationSeconds);
        Component stackText = Component.translatable("hud.pud.quantum.stacks", stacks, 5);
        Component entitiesText = Component.translatable("hud.pud.quantum.entities", entities);
        Component oresText = Component.translatable("hud.pud.quantum.ores", ores);
        Component chestsText = Component.translatable("hud.pud.quantum.containers", chests);
        Component playersText = Component.translatable("hud.pud.quantum.players", playersCount);
        Component radText = Component.translatable("hud.pud.quantum.rad_blocks", radBlocks);
        // The colour's alpha byte is masked off before formatting, so 0xFF33CC66 prints as
        // "#33CC66".
        Component lockedTargetText = hasLockedTarget
            ? Component.translatable("hud.pud.quantum.locked_target",
                QuantumHighlightHandler.getLockedTargetName(),
                String.format("#%06X", QuantumHighlightHandler.getLockedTargetColor() & 0xFFFFFF))
            : null;

        int baseX = 10, baseY = 10;
        int w1 = mc.font.width(titleText);
        int w2 = mc.font.width(durationText);
        int w3 = mc.font.width(stackText);
        int w4 = mc.font.width(entitiesText);
        int w5 = mc.font.width(oresText);
        int w6 = mc.font.width(chestsText);
        int w7 = mc.font.width(playersText);
        int w8 = mc.font.width(radText);
        int w9 = lockedTargetText != null ? mc.font.width(lockedTargetText) : 0;
        // The panel is as wide as the widest line plus 16 px. When there is no target line, w9 is
        // 0 and does not affect the width.
        int panelW = Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(w1, w2), w3), w4), w5), w6), w7), w8), w9) + 16;
        // The target line adds one 14-px row to the fixed height.
        int panelH = lockedTargetText != null ? 140 : 126;

        // The returned width and height, not the measured ones, are used for the frame below, so a
        // size set in the layout editor wins.
        int[] pos = by.TeldeNex.pud.client.HudLayoutManager.place(
                "qnt_panel", baseX, baseY, panelW, panelH,
                by.TeldeNex.pud.client.HudLayoutManager.OffsetDir.DOWN_RIGHT);
        if (pos == null) return;
        int x = pos[0], y = pos[1];
        int w = pos[2], h = pos[3];
        // The background and the four 1-px border strips reach 4 px outside the placed rectangle
        // on every side.
        gui.fill(x - 4, y - 4, x + w + 4, y + h + 4, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(BG_COLOR, 2));
        gui.fill(x - 4, y - 4, x + w + 4, y - 3, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(BORDER_COLOR, 2));
        gui.fill(x - 4, y + h + 3, x + w + 4, y + h + 4, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(BORDER_COLOR, 2));
        gui.fill(x - 4, y - 4, x - 3, y + h + 4, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(BORDER_COLOR, 2));
        gui.fill(x + w + 3, y - 4, x + w + 4, y + h + 4, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(BORDER_COLOR, 2));

        // Rows are drawn 14 px apart from the top, with no clipping to the placed height.
        int yy = y;
        gui.text(mc.font, titleText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFF88AAFF, 2), false);
        yy += 14;
        gui.text(mc.font, durationText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFFFFFFFF, 2), false);
        yy += 14;
        gui.text(mc.font, stackText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFFAAAAAA, 2), false);
        yy += 14;
        gui.text(mc.font, entitiesText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFFFF4444, 2), false);
        yy += 14;
        gui.text(mc.font, oresText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFF00FFFF, 2), false);
        yy += 14;
        gui.text(mc.font, chestsText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFFFFAA00, 2), false);
        yy += 14;
        gui.text(mc.font, playersText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFFFFFFFF, 2), false);
        yy += 14;
        gui.text(mc.font, radText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(0xFF66FF33, 2), false);
        yy += 14;
        if (lockedTargetText != null) {
            // The locked target is drawn in its own highlight colour, with the panel's opacity
            // applied.
            gui.text(mc.font, lockedTargetText, x, yy, by.TeldeNex.pud.config.ModConfigClient.withHudOpacity(QuantumHighlightHandler.getLockedTargetColor(), 2), false);
        }
    }
}
