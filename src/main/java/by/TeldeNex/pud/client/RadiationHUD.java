/*
 * Draws the client radiation HUD from the values RadiationManager holds on the client. onKeyInput
 * flips a static visibility flag and reports the new state in the overlay message. renderLayer
 * runs on each render call: it compares this frame's radiation state with the previous frame's to
 * start a three-second fading notification and a chat message, builds text lines that differ for a
 * plutonium dragon, and draws a bordered panel with a segmented dose bar at the spot
 * HudLayoutManager returns. The visibility flag, the previous-frame flag and the notification
 * fields are static and carry over between calls.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;
import by.TeldeNex.pud.radiation.RadiationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Минимальный HUD радиации
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class RadiationHUD {

    /**
     * ARGB colours; every panel draw passes them through ModConfigClient.withHudOpacity with index
     * 0, while the notification uses index 3.
     */
    private static final int BACKGROUND_COLOR = 0xAA000000;
    private static final int BORDER_COLOR     = 0x8800FF00;
    
    private static final int LINE_H    = 12;
    private static final int PADDING_X = 6;
    private static final int PADDING_Y = 4;
    
    /**
     * The notification is fully opaque for the first 2000 ms and fades out over the last 1000 ms
     * of this window.
     */
    private static final int NOTIFICATION_DURATION_MS = 3000;

    private static boolean hudEnabled = true;
    /**
     * Holds the previous frame's inRadiation value, so the enter and leave notifications fire only
     * on a change and not on every frame.
     */
    private static boolean prevInChunk = false;
    private static String notificationText = null;
    private static int notificationColor = 0xFFFFFFFF;
    private static long notificationStartTime = 0;

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Each key event consumes at most one queued click, so one press toggles the HUD once.
        if (PuDragonKeyHandler.KEY_TOGGLE_RADIATION_HUD.get().consumeClick()) {
            hudEnabled = !hudEnabled;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable(hudEnabled ? "hud.pud.radiation.enabled" : "hud.pud.radiation.disabled"));
            }
        }
    }

    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        if (mc.screen != null)  return;
        // When the HUD is hidden, the enter/leave tracking below doesn't run either, so a change
        // that happens while it is hidden is noticed on the first visible frame.
        if (!hudEnabled)        return;

        LocalPlayer p = mc.player;
        if (p == null) return;

        int clientLevel      = RadiationManager.getClientRadiationLevel();
        int clientChunk      = RadiationManager.getClientChunkRadiation();
        // A positive chunk value counts as being in radiation even if the manager's chunk flag is
        // false.
        boolean inRadiation  = RadiationManager.isClientInRadiationChunk() || clientChunk > 0;
        boolean isPlutonium  = isPlutoniumDragonClient(p);
        long now             = System.currentTimeMillis();

        if (inRadiation && !prevInChunk) {
            notificationText      = (isPlutonium ? "☢ " + Component.translatable("hud.pud.radiation.enter_pu").getString() : "☢ " + Component.translatable("hud.pud.radiation.enter").getString());
            notificationColor     = 0xFFFFAA00;
            notificationStartTime = now;
            // The chat message is queued with mc.execute rather than sent from inside the render
            // call; the player is checked again because it may be gone by the time the task runs.
            mc.execute(() -> { if (mc.player != null) mc.player.sendSystemMessage(Component.translatable(isPlutonium ? "hud.pud.radiation.enter_pu" : "hud.pud.radiation.enter")); });
        } else if (!inRadiation && prevInChunk) {
            notificationText      = "✓ " + Component.translatable("hud.pud.radiation.leave").getString();
            notificationColor     = 0xFF66FF66;
            notificationStartTime = now;
            mc.execute(() -> { if (mc.player != null) mc.player.sendSystemMessage(Component.translatable("hud.pud.radiation.leave")); });
        }
        prevInChunk = inRadiation;

        // In both modes the panel is drawn only if the dose or the chunk value is positive; the
        // notification above is drawn either way.
        boolean shouldRender;
        if (!isPlutonium) {
            shouldRender = clientLevel > 0 || clientChunk > 0;
        } else {
            shouldRender = clientChunk > 0 || clientLevel > 0;
        }

        int guiW = mc.getWindow().getGuiScaledWidth();

        /* Всплывающее уведомление размещается через HudLayoutManager; место по умолчанию —
           бокс [w+12, 18] с отступом 8 от правого края, y=60. Последнюю секунду гаснет. */
        if (notificationText != null && now - notificationStartTime < NOTIFICATION_DURATION_MS) {
            int elapsed = (int) (now - notificationStartTime);
            int alpha = 255;
            if (elapsed > 2000) {
                // Linear fade, for example elapsed 2500 gives 255 * (1 - 0.5) = 127.
                alpha = (int) (255 * (1.0f - (elapsed - 2000) / 1000.0f));
            }
            if (alpha > 0) {
                int nw = mc.font.width(notificationText) + 12;
                int defNX = guiW - nw - 8;
                int defNY = 60;
                int[] npos = HudLayoutManager.place("rad_notify", defNX, defNY, nw, 18,
                        HudLayoutManager.OffsetDir.DOWN);
                // A null placement ends the whole method, so the panel is skipped for this frame
                // too.
                if (npos == null) return;
                int nx = npos[0], ny = npos[1];
                int textColor = (alpha << 24) | (notificationColor & 0x00FFFFFF);
                // The background is black at half the text alpha, so it fades along with the text.
                int bgColor   = (alpha / 2) << 24;
                gui.fill(nx - 2, ny - 2, nx + nw + 2, ny + LINE_H + PADDING_Y, ModConfigClient.withHudOpacity(bgColor, 3));
                gui.text(mc.font, notificationText, nx + PADDING_X, ny + 2, ModConfigClient.withHudOpacity(textColor, 3), false);
            }
        } else {
            // Clears an expired notification so the check above stops drawing it.
            notificationText = null;
        }

        if (!shouldRender) return;

        List<LineEntry> lines = new ArrayList<>();
        if (isPlutonium) {
            String chargeLabel = Component.translatable("hud.pud.radiation.charge").getString();
            String line1 = String.format(Locale.ROOT, "☢ %s: %d/100", chargeLabel, clientLevel);
            lines.add(new LineEntry(line1, getChargedRadiationColor(clientLevel)));
            if (clientChunk > 0) {
                String buffText = Component.translatable("hud.pud.radiation.chunk_buff").getString();
                String line2 = String.format(Locale.ROOT, "✦ %s: %d", buffText, clientChunk);
                lines.add(new LineEntry(line2, 0xFFFFDD00));
            }
        } else {
            String radLabel = Component.translatable("hud.pud.radiation.level").getString();
            String line1 = String.format(Locale.ROOT, "☢ %s: %d/100", radLabel, clientLevel);
            lines.add(new LineEntry(line1, getRadiationColor(clientLevel)));
            if (clientChunk > 0) {
                String chunkLabel = Component.translatable("hud.pud.radiation.chunk").getString();
                String line2 = String.format(Locale.ROOT, "⚠ %s: %d", chunkLabel, clientChunk);
                lines.add(new LineEntry(line2, 0xFFFF6644));
            }
            // Armour protection is shown only for ordinary players, as a percentage, for example
            // 0.35 becomes "35%".
            float protection = getClientProtection();
            if (protection > 0) {
                String protLabel = Component.translatable("hud.pud.radiation.protection").getString();
                String line3 = String.format(Locale.ROOT, "🛡 %s: %.0f%%", protLabel, protection * 100);
                lines.add(new LineEntry(line3, 0xFF66AAFF));
            }
        }

        // The overload line is added in both modes, under the radiation lines.
        if (p.hasEffect(ModEffects.overloadHolder())) {
            String ovText = Component.translatable("hud.pud.overload.active").getString();
            lines.add(new LineEntry("⚡ " + ovText, 0xFFFFAA00));
        }

        if (lines.isEmpty()) return;

        int maxTextW = 0;
        for (LineEntry le : lines) {
            int w = mc.font.width(le.text);
            if (w > maxTextW) maxTextW = w;
        }

        int RADBAR_MIN_W = 112;
        // The width is at least 112 plus 12 of padding, for example a widest line of 80 gives
        // max(80, 112) + 8 + 4 = 124.
        int panelW = Math.max(maxTextW, RADBAR_MIN_W) + PADDING_Y * 2 + PADDING_Y;
        /* Полоса радиации — визуальное состояние дозы, показывается только пока она > 0. */
        boolean showBar = clientLevel > 0;
        int RADBAR_H   = 7;
        int RADBAR_GAP = 3;
        // Height example: two lines with the bar gives 2 * 12 + 8 + 3 + 7 = 42.
        int panelH = lines.size() * LINE_H + PADDING_Y * 2 + (showBar ? RADBAR_GAP + RADBAR_H : 0);

        int defPX = guiW - panelW - 8;
        int defPY = 56;
        int[] pos = HudLayoutManager.place("rad_panel", defPX, defPY, panelW, panelH,
                HudLayoutManager.OffsetDir.DOWN);
        if (pos == null) return;
        int px = pos[0], py = pos[1];
        // The layout may return a different size, and the border, text and bar below are drawn
        // from these returned values.
        panelW = pos[2]; panelH = pos[3]; // габариты бокса от раскладки (рисуем полоску по ним)

        // A background fill, then four one-pixel border strips for the top, bottom, left and right
        // edges.
        gui.fill(px - 2, py - 2, px + panelW + 2, py + panelH + 2, ModConfigClient.withHudOpacity(BACKGROUND_COLOR, 0));
        gui.fill(px - 2, py - 2, px + panelW + 2, py - 1, ModConfigClient.withHudOpacity(BORDER_COLOR, 0));
        gui.fill(px - 2, py + panelH + 1, px + panelW + 2, py + panelH + 2, ModConfigClient.withHudOpacity(BORDER_COLOR, 0));
        gui.fill(px - 2, py - 2, px - 1, py + panelH + 2, ModConfigClient.withHudOpacity(BORDER_COLOR, 0));
        gui.fill(px + panelW + 1, py - 2, px + panelW + 2, py + panelH + 2, ModConfigClient.withHudOpacity(BORDER_COLOR, 0));

        int ty = py + PADDING_Y;
        for (LineEntry le : lines) {
            gui.text(mc.font, le.text, px + PADDING_Y + 2, ty, ModConfigClient.withHudOpacity(le.color, 0), false);
            ty += LINE_H;
        }

        if (showBar) {
            int bx = px + PADDING_Y + 2;
            // The bar sits at the bottom of the panel, inside the bottom padding, below the last
            // text line.
            int by2 = py + panelH - PADDING_Y - RADBAR_H;
            int bw = panelW - (PADDING_Y + 2) * 2;
            gui.fill(bx - 1, by2 - 1, bx + bw + 1, by2 + RADBAR_H + 1, ModConfigClient.withHudOpacity(0xCC000000, 0));
            int SEG = 20;
            // Example: a 124-wide panel gives bw = 112 and segW = 5; a dose of 37 gives round(0.37
            // * 20) = 7 filled segments.
            int segW = Math.max(2, bw / SEG);
            float frac = Math.min(1.0f, clientLevel / 100.0f);
            int filled = Math.round(frac * SEG);
            int fillColor = isPlutonium ? getChargedRadiationColor(clientLevel) : getRadiationColor(clientLevel);
            for (int i = 0; i < SEG; i++) {
                int sx = bx + i * segW + 1;
                // Each segment is clipped to the bar's right edge and skipped if no width is left,
                // so narrow bars draw fewer segments.
                int sx2 = Math.min(bx + bw - 1, sx + segW - 2);
                if (sx2 > sx) {
                    // Unfilled segments are drawn in translucent white.
                    int c = i < filled ? fillColor : 0x40FFFFFF;
                    gui.fill(sx, by2 + 1, sx2, by2 + RADBAR_H - 1, ModConfigClient.withHudOpacity(c, 0));
                }
            }
        }
    }

    /**
     * Ordinary dose colours go from green at zero through yellow and orange to red at 60 and
     * above.
     */
    private static int getRadiationColor(int level) {
        if (level <= 0)  return 0xFF66FF66;
        if (level < 20)  return 0xFFFFFF00;
        if (level < 40)  return 0xFFFF8800;
        if (level < 60)  return 0xFFFF4400;
        return 0xFFFF0000;
    }

    /**
     * For the plutonium dragon the scale is reversed: a higher charge shifts from red towards
     * green, with 80 and above the greenest.
     */
    private static int getChargedRadiationColor(int level) {
        if (level <= 0) return 0xFF8899AA;
        if (level < 20) return 0xFFFF6644;
        if (level < 40) return 0xFFFFAA00;
        if (level < 60) return 0xFFFFFF55;
        if (level < 80) return 0xFF99FF66;
        return 0xFF00FF66;
    }

    /**
     * Looks up the Dragon Survival state by reflection, so this class does not need that mod at
     * compile time. Returns true only for a dragon whose species key text contains
     * pu_dragon:plutonium_dragon; a missing class, method, value or any other exception gives
     * false.
     */
    public static boolean isPlutoniumDragonClient(LocalPlayer player) {
        try {
            Class<?> providerCls = Class.forName("by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider");
            Object opt = providerCls.getMethod("getOptional", Entity.class).invoke(null, player);
            if (!(opt instanceof Optional<?> o) || o.isEmpty()) return false;
            Object h = o.get();
            boolean isDragon = (boolean) h.getClass().getMethod("isDragon").invoke(h);
            if (!isDragon) return false;
            Object species = h.getClass().getMethod("species").invoke(h);
            if (species == null) return false;
            Object keyOpt = species.getClass().getMethod("unwrapKey").invoke(species);
            if (!(keyOpt instanceof Optional<?> ko) || ko.isEmpty()) return false;
            String keyStr = ko.get().toString();
            return keyStr.contains("pu_dragon:plutonium_dragon");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when there is no player; otherwise it uses the same protection value as the
     * enchantment helper.
     */
    private static float getClientProtection() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        return RadiationEnchantHelper.getProtection(mc.player);
    }

    public static boolean isHudEnabled() { return hudEnabled; }

    /**
     * One HUD line and its ARGB colour, kept until the panel size has been measured.
     */
    private record LineEntry(String text, int color) { }
}
