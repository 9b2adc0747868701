/*
 * Draws a top-left status panel while the local player has either overload effect, plus an
 * optional top-right render-mode box, and registers two rebindable keys that toggle the panel or
 * cycle the render display mode. renderLayer is called once per frame by
 * PuDragonHudLayer.renderAll, after HudLayoutManager.beginFrame, and each box asks
 * HudLayoutManager.place for its final position before drawing. The static hudEnabledByKey flag is
 * the only state the key handler and the renderer share: onKeyInput flips it and renderLayer reads
 * it. The flag lives only in memory and starts as true.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * HUD for the OVERLOAD effect. Renders during gameplay only (not in menus).
 *
 * <ul>
 *   <li>Top-left corner: overload status (attack damage, move speed, km/h).</li>
 *   <li>Top-right corner: render mode indicator.</li>
 * </ul>
 *
 * The HUD can be toggled with a rebindable key; a second key cycles the render display mode.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class OverloadHUD {

    /**
     * ARGB colours for the full overload panel. The ally panel reuses the background but draws its
     * border in its own literal colour, and every colour passes through withHudOpacity before it
     * is drawn.
     */
    private static final int BACKGROUND_COLOR = 0xAA000000;
    private static final int BORDER_COLOR      = 0x88FFFF00;

    // Global HUD enabled/disabled state (toggled by key)
    private static boolean hudEnabledByKey = true;

    // ── Key Mappings ─────────────────────────────────────────────────

    /** Key to toggle overload HUD on/off. Default: 'K'. Rebindable in controls. */
    public static final KeyMapping TOGGLE_HUD_KEY = new KeyMapping(
            "key.pu_dragon.toggle_overload_hud",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            75,
            PuDragonKeyHandler.CATEGORY
    );

    /** Key to cycle render modes. Default: F8. Rebindable in controls. */
    public static final KeyMapping CYCLE_RENDER_MODE_KEY = new KeyMapping(
            "key.pu_dragon.cycle_render_display",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            297,
            PuDragonKeyHandler.CATEGORY
    );

    // ── Key Registration & Handling ──────────────────────────────────

    /**
     * Register key mappings with the game.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Both mappings must be registered here to be bound and to report clicks; onKeyInput only
        // reads their click state.
        event.register(TOGGLE_HUD_KEY);
        event.register(CYCLE_RENDER_MODE_KEY);
    }

    /**
     * Handle key input — toggle HUD on/off or cycle render mode.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Skip while the settings key (F4) is held.
        if (PuDragonKeyHandler.KEY_OPEN_SETTINGS.get().isDown()) return;

        // Because of the else-if, a key event consumes at most one click: a pending cycle click
        // waits for a later key event. The early return above leaves both clicks pending.
        if (TOGGLE_HUD_KEY.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // The toggle click is already consumed at this point, so a press made with no player
            // is dropped rather than replayed.
            if (player == null) return;

            // With the HUD disabled in config the key only shows a notice and leaves
            // hudEnabledByKey unchanged, so the previous choice returns once config re-enables it.
            if (ModConfigClient.enableOverloadHUD) {
                hudEnabledByKey = !hudEnabledByKey;
                Component msg = Component.translatable(
                        hudEnabledByKey ? "hud.pud.overload.enabled" : "hud.pud.overload.disabled"
                );
                player.sendOverlayMessage(msg);
            } else {
                player.sendOverlayMessage(Component.translatable("hud.pud.overload.config_disabled"));
            }
        } else if (CYCLE_RENDER_MODE_KEY.consumeClick()) {
            // Cycling does not depend on the HUD being enabled or on a player existing.
            PuDragonIrisDetector.cycleDisplayMode();
        }
    }

    /**
     * HUD rendering via GuiLayer.
     */
    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        // The checks run from cheapest to most specific. The render-mode box is drawn before the
        // effect check, so it can appear even without any overload effect.
        Minecraft mc = Minecraft.getInstance();

        // Hide when F1 (hideGui) is pressed
        if (mc.options.hideGui) return;

        // Hide when any menu/screen is open (only render during gameplay)
        if (mc.screen != null) return;

        // Check if overload HUD is enabled in config and by key
        if (!ModConfigClient.enableOverloadHUD || !hudEnabledByKey) return;

        LocalPlayer player = mc.player;
        if (player == null) return;

        // ── Top-Right: Render Mode Indicator ─────────────────────────
        if (ModConfigClient.showRenderModeIndicator) {
            // The info text may span several lines; the box width is the widest line and each line
            // takes 10 pixels of height.
            Component renderInfo = PuDragonIrisDetector.getRenderModeInfo();
            String rawText = renderInfo.getString();
            String[] lines = rawText.split("\n");

            int maxWidth = 0;
            for (String line : lines) {
                int w = mc.font.width(line);
                if (w > maxWidth) maxWidth = w;
            }

            // The box is right-aligned with an 8-pixel margin, e.g. a screen 427 wide and a widest
            // line of 100 gives rx = 319.
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int rx = screenWidth - maxWidth - 8;
            int ry = 56;

            // Layout: skip/nudge if this region is already taken
            int[] rpos = HudLayoutManager.place("ovl_renderinfo",
                    rx, ry, maxWidth, lines.length * 10, HudLayoutManager.OffsetDir.DOWN);
            // A null result skips only this box; the overload panel below is still processed.
            if (rpos != null) {
                rx = rpos[0]; ry = rpos[1];
                // Semi-transparent background behind the text
                gui.fill(rx - 2, ry - 2, rx + maxWidth + 2, ry + lines.length * 10 + 2,
                        ModConfigClient.withHudOpacity(0x66000000, 4));

                for (int i = 0; i < lines.length; i++) {
                    gui.text(
                            mc.font, lines[i], rx, ry + i * 10,
                            ModConfigClient.withHudOpacity(0xFFFFFFFF, 4), false
                    );
                }
            }
        }

        // ── Top-Left: OVERLOAD Status ──────────────────────────────

        MobEffectInstance overloadEffect = player.getEffect(ModEffects.overloadHolder());
        // The full overload panel takes priority: the ally-only panel is drawn only when the ally
        // effect is present without the main one.
        MobEffectInstance allyEffect = player.getEffect(ModEffects.overloadAllyHolder());
        boolean hasOverload = overloadEffect != null;
        boolean hasAllyOverload = allyEffect != null;

        if (!hasOverload && !hasAllyOverload) return;

        if (hasAllyOverload && !hasOverload) {
            // Duration is in ticks at 20 per second, truncated, so 119 ticks shows as 5 seconds.
            int allySeconds = allyEffect.getDuration() / 20;
            int x = 10;
            int y = 10;

            Component t = Component.translatable("hud.pud.overload_ally.title");
            Component d = Component.translatable("hud.pud.overload_ally.duration", allySeconds);
            Component tip = Component.translatable("hud.pud.overload_ally.tip");

            // The width is the widest of the three lines plus 16 pixels; the height is fixed for
            // three lines spaced 14 pixels apart.
            int width = Math.max(mc.font.width(t), Math.max(mc.font.width(d), mc.font.width(tip))) + 16;
            int height = 54;

            int[] pos = HudLayoutManager.place("ovl_panel", x, y, width, height,
                    HudLayoutManager.OffsetDir.DOWN_RIGHT);
            if (pos == null) return;
            // The panel adopts all four returned values, so the width and height drawn may differ
            // from those requested.
            x = pos[0]; y = pos[1]; width = pos[2]; height = pos[3];

            // The background extends 4 pixels past the content on each side, and four 1-pixel
            // strips at the outer edge of that padding form the border.
            gui.fill(x - 4, y - 4, x + width + 4, y + height + 4,
                    ModConfigClient.withHudOpacity(BACKGROUND_COLOR, 1));
            gui.fill(x - 4, y - 4, x + width + 4, y - 3,
                    ModConfigClient.withHudOpacity(0x88FFAA00, 1));
            gui.fill(x - 4, y + height + 3, x + width + 4, y + height + 4,
                    ModConfigClient.withHudOpacity(0x88FFAA00, 1));
            gui.fill(x - 4, y - 4, x - 3, y + height + 4,
                    ModConfigClient.withHudOpacity(0x88FFAA00, 1));
            gui.fill(x + width + 3, y - 4, x + width + 4, y + height + 4,
                    ModConfigClient.withHudOpacity(0x88FFAA00, 1));

            int yy = y;
            gui.text(mc.font, t, x, yy, ModConfigClient.withHudOpacity(0xFFFFAA00, 1), false);
            yy += 14;
            gui.text(mc.font, d, x, yy, ModConfigClient.withHudOpacity(0xFFFFFFFF, 1), false);
            yy += 14;
            gui.text(mc.font, tip, x, yy, ModConfigClient.withHudOpacity(0xFFAAAAAA, 1), false);
            return;
        }

        // overloadEffect is non-null here, because the earlier returns handled both the no-effect
        // case and the ally-only case.
        int seconds = overloadEffect.getDuration() / 20;

        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // A missing attribute shows as 0.0 damage instead of failing.
        double attackDamage = (attack == null) ? 0.0 : attack.getValue();
        double speedMultiplier = 1.0;
        if (speedAttr != null) {
            double base = speedAttr.getBaseValue();
            if (base > 0.0) {
                // The multiplier is relative to the base, e.g. a base of 0.1 and a current value
                // of 0.13 shows as 1.30. A base of zero or less keeps 1.0, which avoids dividing
                // by zero.
                speedMultiplier = speedAttr.getValue() / base;
            }
        }

        Vec3 motion = player.getDeltaMovement();
        // Delta movement is in blocks per tick; multiplying by 20 ticks per second and 3.6 gives
        // 72, so 0.5 blocks per tick shows as 36.0. The vector length includes vertical motion, so
        // falling also counts.
        double speedKmh = motion.length() * 72.0;

        int x = 10;
        int y = 10;

        Component l1 = Component.translatable("hud.pud.overload.title");
        Component l2 = Component.translatable("hud.pud.overload.duration", seconds);
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        Component l3 = Component.translatable("hud.pud.overload.attack", String.format(Locale.ROOT, "%.1f", attackDamage));
        Component l4 = Component.translatable("hud.pud.overload.speed", String.format(Locale.ROOT, "%.2f", speedMultiplier));
        Component l5 = Component.translatable("hud.pud.overload.kmh", String.format(Locale.ROOT, "%.1f", speedKmh));

        int width = Math.max(mc.font.width(l1), Math.max(mc.font.width(l2),
                Math.max(mc.font.width(l3), Math.max(mc.font.width(l4), mc.font.width(l5))))) + 16;
        int height = 82;

        // This uses the same layout key as the ally panel, which is safe because only one of the
        // two branches reaches place in a frame.
        int[] pos = HudLayoutManager.place("ovl_panel", x, y, width, height,
                HudLayoutManager.OffsetDir.DOWN_RIGHT);
        if (pos == null) return;
        x = pos[0]; y = pos[1]; width = pos[2]; height = pos[3];

        gui.fill(x - 4, y - 4, x + width + 4, y + height + 4,
                ModConfigClient.withHudOpacity(BACKGROUND_COLOR, 1));
        gui.fill(x - 4, y - 4, x + width + 4, y - 3,
                ModConfigClient.withHudOpacity(BORDER_COLOR, 1));
        gui.fill(x - 4, y + height + 3, x + width + 4, y + height + 4,
                ModConfigClient.withHudOpacity(BORDER_COLOR, 1));
        gui.fill(x - 4, y - 4, x - 3, y + height + 4,
                ModConfigClient.withHudOpacity(BORDER_COLOR, 1));
        gui.fill(x + width + 3, y - 4, x + width + 4, y + height + 4,
                ModConfigClient.withHudOpacity(BORDER_COLOR, 1));

        // Five lines spaced 14 pixels apart fill the fixed height of 82, each line drawn in its
        // own colour.
        int yy = y;
        gui.text(mc.font, l1, x, yy, ModConfigClient.withHudOpacity(0xFFFFFF00, 1), false);
        yy += 14;
        gui.text(mc.font, l2, x, yy, ModConfigClient.withHudOpacity(0xFFFFFFFF, 1), false);
        yy += 14;
        gui.text(mc.font, l3, x, yy, ModConfigClient.withHudOpacity(0xFFFFAA44, 1), false);
        yy += 14;
        gui.text(mc.font, l4, x, yy, ModConfigClient.withHudOpacity(0xFF66FF66, 1), false);
        yy += 14;
        gui.text(mc.font, l5, x, yy, ModConfigClient.withHudOpacity(0xFF55CCFF, 1), false);
    }

}
