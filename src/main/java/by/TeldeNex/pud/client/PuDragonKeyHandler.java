/*
 * Registers the mod's key mappings under one category and polls them at the end of each client
 * tick, turning presses into screens, HUD toggles and server requests. Each KeyMapping sits in a
 * Lazy, so it is built only when registerKeyMappings first calls get(); the tick handler then
 * reuses that same instance. Most clicks are drained with consumeClick before the Shift check, so
 * presses made while Shift is held are thrown away instead of firing later. Per-key boolean
 * latches stop a key from acting again until a tick sees it released. Three actions are gated on
 * the local player being a plutonium dragon.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.gui.PuDragonSettingsScreen;
import by.TeldeNex.pud.client.gui.QuantumHUD;
import by.TeldeNex.pud.client.gui.StrikeCoordinateScreen;
import by.TeldeNex.pud.client.gui.TargetSelectorScreen;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.network.ModNetwork;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * 按键注册与监听 - 使用 Lazy 延迟初始化避免注册时序问题。
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class PuDragonKeyHandler {

    /**
     * Identified by the pu_dragon namespace and path main. registerKeyMappings registers it before
     * the mappings that refer to it.
     */
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("pu_dragon", "main"));

    /** F4：设置界面 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_OPEN_SETTINGS =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.open_settings", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F4, CATEGORY));

    /** F6：切换区块边界可视化器 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_CHUNK_MARKER =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.toggle_chunk_marker", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F6, CATEGORY));

    /** F7：切换量子态信息HUD */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_QUANTUM_HUD =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.toggle_quantum_hud", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F7, CATEGORY));

    /** F9：打开目标选择器 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_OPEN_TARGET_SELECTOR =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.open_target_selector", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F9, CATEGORY));

    /** M：打开打击坐标地图 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_OPEN_STRIKE_MAP =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.open_strike_map", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_M, CATEGORY));

    /** F10：切换核爆破坏开关 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_NUCLEAR_BREAK =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.toggle_nuclear_break", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F10, CATEGORY));

    /** HUD 布局编辑器（无默认按键，用户可在设置中绑定） */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_OPEN_HUD_LAYOUT =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.open_hud_layout", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY));

    /** 近战 HUD 开关（无默认按键，可重绑定） */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_COMBAT_HUD =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pu_dragon.toggle_combat_hud", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY));

    /** 辐射感受器 HUD 开关（无默认按键，可重绑定） */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_RADIATION_HUD =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pu_dragon.toggle_radiation_hud", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY));

    /** 取消量子化引擎（默认 -1，可重绑定） */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_CANCEL_QUANTUM =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.cancel_quantum", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY));

    /**
     * Latch for the settings key; the flags below do the same for their own keys. Each flag is set
     * after its key acts and cleared on the first tick the key is not held.
     */
    private static boolean cooldown = false;
    private static boolean hudLayoutCooldown = false;
    private static boolean chunkMarkerCooldown = false;
    private static boolean quantumHudCooldown = false;
    private static boolean targetSelectorCooldown = false;
    private static boolean strikeMapCooldown = false;
    private static boolean nuclearBreakCooldown = false;
    private static boolean cancelQuantumCooldown = false;

    /** V：切换核爆预览视图 */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_TOGGLE_NUKE_VIEW =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.toggle_nuke_view", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_V, CATEGORY));

    /** 核弹自毁（无默认按键，用户可在设置中绑定） */
    public static final net.neoforged.neoforge.common.util.Lazy<KeyMapping> KEY_NUKE_SELF_DESTRUCT =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new KeyMapping("key.pud.nuke_self_destruct", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY));

    /**
     * Calling get() on each Lazy here is what creates the KeyMapping objects, and the category
     * must be registered before them.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(KEY_OPEN_SETTINGS.get());
        event.register(KEY_TOGGLE_CHUNK_MARKER.get());
        event.register(KEY_TOGGLE_QUANTUM_HUD.get());
        event.register(KEY_OPEN_TARGET_SELECTOR.get());
        event.register(KEY_OPEN_STRIKE_MAP.get());
        event.register(KEY_TOGGLE_NUCLEAR_BREAK.get());
        event.register(KEY_OPEN_HUD_LAYOUT.get());
        event.register(KEY_CANCEL_QUANTUM.get());
        event.register(KEY_TOGGLE_NUKE_VIEW.get());
        event.register(KEY_NUKE_SELF_DESTRUCT.get());
        event.register(KEY_TOGGLE_COMBAT_HUD.get());
        event.register(KEY_TOGGLE_RADIATION_HUD.get());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, or with any screen open, nothing is read or consumed on that tick.
        if (mc.player == null || mc.screen != null) return;

        boolean f4Clicked = KEY_OPEN_SETTINGS.get().consumeClick();
        boolean f6Clicked = KEY_TOGGLE_CHUNK_MARKER.get().consumeClick();
        boolean f7Clicked = KEY_TOGGLE_QUANTUM_HUD.get().consumeClick();
        boolean f8Clicked = KEY_OPEN_TARGET_SELECTOR.get().consumeClick();
        // 自毁优先于按住 Shift 早退分支，避免按 Shift 时热键失效。
        if (KEY_NUKE_SELF_DESTRUCT.get().consumeClick()) {
            by.TeldeNex.pud.network.ModNetwork.sendNukeSelfDestruct(
                NukeViewHandler.isActive() ? NukeViewHandler.getActiveId() : 0);
            // The request carries the active nuke view's id, or 0 when no view is active. The
            // overlay is shown straight after sending, before any reply.
            mc.gui.setOverlayMessage(Component.translatable("message.pud.nuke.self_destruct.sent"), true);
        }
        boolean strikeMapClicked = KEY_OPEN_STRIKE_MAP.get().consumeClick();
        boolean nuclearBreakClicked = KEY_TOGGLE_NUCLEAR_BREAK.get().consumeClick();
        boolean hudLayoutClicked = KEY_OPEN_HUD_LAYOUT.get().consumeClick();
        boolean cancelQuantumClicked = KEY_CANCEL_QUANTUM.get().consumeClick();

        // Returning here, after the clicks above were consumed, discards those presses. It also
        // skips the latch resets below, so any latch already set stays set while Shift is down.
        if (mc.options.keyShift.isDown()) return;

        // 防长按重复触发：按键松开后重置冷却。
        if (!KEY_OPEN_SETTINGS.get().isDown()) cooldown = false;
        // A latch clears only on a tick where its key reads as up. For example, holding F6 over
        // several ticks toggles the marker once, and the next toggle needs a release first.
        if (!KEY_TOGGLE_CHUNK_MARKER.get().isDown()) chunkMarkerCooldown = false;
        if (!KEY_TOGGLE_QUANTUM_HUD.get().isDown()) quantumHudCooldown = false;
        if (!KEY_OPEN_TARGET_SELECTOR.get().isDown()) targetSelectorCooldown = false;
        if (!KEY_OPEN_STRIKE_MAP.get().isDown()) strikeMapCooldown = false;
        if (!KEY_TOGGLE_NUCLEAR_BREAK.get().isDown()) nuclearBreakCooldown = false;
        if (!KEY_OPEN_HUD_LAYOUT.get().isDown()) hudLayoutCooldown = false;
        if (!KEY_CANCEL_QUANTUM.get().isDown()) cancelQuantumCooldown = false;

        // ★ V：切换核爆预览开关
        if (KEY_TOGGLE_NUKE_VIEW.get().consumeClick()) {
            // The nuke view key has no latch and is consumed only after the Shift check.
            NukeViewHandler.toggleEnabled();
        }

        // ★ 取消量子化：仅在玩家带有量子化效果时发送取消请求
        if (cancelQuantumClicked && !cancelQuantumCooldown) {
            Minecraft mcp = Minecraft.getInstance();
            // The request is sent only while the player has the quantumized effect.
            if (mcp.player != null
                && mcp.player.hasEffect(by.TeldeNex.pud.effect.ModEffects.quantumizedHolder())) {
                by.TeldeNex.pud.network.ModNetwork.sendQuantumDeactivateRequest();
            }
            // The latch is set even when nothing was sent, so a press without the effect still
            // needs a release before the key works again.
            cancelQuantumCooldown = true;
        }

        if (hudLayoutClicked && !hudLayoutCooldown) {
            mc.setScreen(new by.TeldeNex.pud.client.gui.HudLayoutEditScreen(null));
            hudLayoutCooldown = true;
        }

        if (f4Clicked && !cooldown) {
            mc.setScreen(new PuDragonSettingsScreen(null, 0));
            cooldown = true;
        }

        if (f6Clicked && !chunkMarkerCooldown) {
            // Toggles first, then reads the new state to choose the enabled or disabled wording
            // inside the toggle message.
            QuantumChunkMarker.toggleMarker();
            var status = QuantumChunkMarker.isMarkerEnabled()
                ? Component.translatable("message.pud.chunk_marker.enabled")
                : Component.translatable("message.pud.chunk_marker.disabled");
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("message.pud.chunk_marker.toggle", status));
            }
            chunkMarkerCooldown = true;
        }

        if (f7Clicked && !quantumHudCooldown) {
            // A press from a non-dragon shows a notice, latches the key and returns, which skips
            // every later handler for this tick. Clicks already consumed for those keys, such as
            // the nuclear break toggle, are lost.
            if (!isPlutoniumDragon()) {
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(Component.translatable("message.pud.not_plutonium_dragon"));
                }
                quantumHudCooldown = true;
                return;
            }
            QuantumHUD.toggleHud();
            var status = QuantumHUD.isHudEnabled()
                ? Component.translatable("message.pud.quantum_hud.enabled")
                : Component.translatable("message.pud.quantum_hud.disabled");
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("message.pud.quantum_hud.toggle", status));
            }
            quantumHudCooldown = true;
        }

        if (f8Clicked && !targetSelectorCooldown) {
            if (!isPlutoniumDragon()) {
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(Component.translatable("message.pud.not_plutonium_dragon"));
                }
                targetSelectorCooldown = true;
                // Same early return as the quantum HUD branch: the strike map and nuclear break
                // clicks consumed this tick are dropped.
                return;
            }
            mc.setScreen(new TargetSelectorScreen());
            targetSelectorCooldown = true;
        }

        if (strikeMapClicked && !strikeMapCooldown) {
            if (!isPlutoniumDragon()) {
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(Component.translatable("message.pud.not_plutonium_dragon"));
                }
                strikeMapCooldown = true;
                return;
            }
            mc.setScreen(new StrikeCoordinateScreen());
            strikeMapCooldown = true;
        }

        if (nuclearBreakClicked && !nuclearBreakCooldown) {
            // Requests the opposite of the locally stored flag. Nothing here changes ModConfig, so
            // two presses read before the local value changes send the same target twice.
            boolean target = !ModConfig.nuclearBlastBreakBlocks;
            ModNetwork.NuclearBreakTogglePayload payload = new ModNetwork.NuclearBreakTogglePayload(target);
            ClientPacketDistributor.sendToServer(payload);
            nuclearBreakCooldown = true;
        }
    }

    private static boolean isPlutoniumDragon() {
        // Tests the current local player through RadiationHUD; inside onClientTick that player was
        // already checked to be non-null.
        return by.TeldeNex.pud.client.RadiationHUD.isPlutoniumDragonClient(Minecraft.getInstance().player);
    }
}
