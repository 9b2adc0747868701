/*
 * Registers the mod's custom packets in both directions and provides the static helpers that build
 * and send them. register binds each payload type to its codec and a handler. Every handler passes
 * its body to enqueueWork, so the work runs on the game thread rather than the network thread.
 * Client-to-server handlers re-check the sender as each case needs (null player, gamemaster
 * permission, dragon status, nuke ownership, distance to a block) before changing world or config
 * state. Server-to-client handlers write into static client caches, config fields and renderers.
 * The send helpers below are the other ends of these exchanges, and the nested records fix the
 * byte layout both sides must read and write in the same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.ClientVisualEffectHandler;
import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.client.LaserSkyDim;
import by.TeldeNex.pud.client.QuantumChunkMarker;
import by.TeldeNex.pud.client.QuantumHighlightHandler;
import by.TeldeNex.pud.client.RadiationNoiseOverlay;
import by.TeldeNex.pud.client.StrikeClientCache;
import by.TeldeNex.pud.compat.MekanismCompat;
import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.DoubleTapBoostHandler;
import by.TeldeNex.pud.handler.OverloadStackManager;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.registry.ModParticles;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 网络包注册
 */
public class ModNetwork {

    /**
     * Channel identifiers for the records nested at the end of this class, each built by
     * Pu_Dragon.res from a path. Each one becomes a CustomPacketPayload.Type, so a payload is only
     * recognised if both sides register the same identifier.
     */
    public static final Identifier QUANTUM_DEACTIVATE_ID = Pu_Dragon.res("quantum_deactivate");
    public static final Identifier RADIATION_SYNC_ID = Pu_Dragon.res("radiation_sync");
    public static final Identifier OVERLOAD_TOGGLE_ID = Pu_Dragon.res("overload_toggle");
    public static final Identifier OVERLOAD_CANCEL_ID = Pu_Dragon.res("overload_cancel");
    public static final Identifier OVERLOAD_SYNC_ID = Pu_Dragon.res("overload_sync");
    public static final Identifier PARTICLE_TRIGGER_ID = Pu_Dragon.res("particle_trigger");
    public static final Identifier EFFECT_VISIBILITY_ID = Pu_Dragon.res("effect_visibility");
    public static final Identifier EFFECT_VISIBILITY_SYNC_ID = Pu_Dragon.res("effect_visibility_sync");
    public static final Identifier RAD_MONITOR_OPEN_ID = Pu_Dragon.res("rad_monitor_open");
    public static final Identifier RAD_MONITOR_CONFIG_ID = Pu_Dragon.res("rad_monitor_config");
    public static final Identifier RAD_MONITOR_PROBE_ID = Pu_Dragon.res("rad_monitor_probe");
    public static final Identifier NUCLEAR_BREAK_TOGGLE_ID = Pu_Dragon.res("nuclear_break_toggle");

    /**
     * Bounds v to the range from min to max by applying Math.min before Math.max, so clamp(1.4,
     * 0.15, 1.0) gives 1.0 and clamp(0.1, 0.15, 1.0) gives 0.15. A NaN input comes back as NaN,
     * because both Math calls pass NaN through.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Integer overload, chosen when the payload accessor returns an int. For example, clamp(700,
     * 300, 600) gives 600 and clamp(-5, 1, 64) gives 1; nothing here can overflow, since only
     * comparisons are made.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * 应用区块辐射配置到内存(不写盘、不打包 — 调用方负责持久化与同步)
     */
    private static void applyRadiationConfig(RadiationConfigPayload p) {
        // Copies each payload field into the matching RadiationJsonConfig setter, with no range
        // checks. Both the server's admin-edit handler and the client's sync handler call this, so
        // a field added to RadiationConfigPayload must also be copied here, or it keeps its old
        // value on both sides.
        RadiationJsonConfig.setGenerationEnabled(p.generationEnabled());

        RadiationJsonConfig.setRadiationChunkRarity(p.radiationChunkRarity());
        RadiationJsonConfig.setHighRadiationRarity(p.highRadiationRarity());
        RadiationJsonConfig.setMaxOverworldRadiation(p.maxOverworldRadiation());
        RadiationJsonConfig.setPlayerScanRadiusChunks(p.playerScanRadiusChunks());
        RadiationJsonConfig.setScanIntervalTicks(p.scanIntervalTicks());
        RadiationJsonConfig.setMaxChunksPerTick(p.maxChunksPerTick());

        // Surface patch counts and depths are copied as separate min and max values; nothing here
        // checks that min does not exceed max.
        RadiationJsonConfig.setSurfacePatchesMin(p.surfacePatchesMin());
        RadiationJsonConfig.setSurfacePatchesMax(p.surfacePatchesMax());
        RadiationJsonConfig.setSurfacePatchDepthMin(p.surfacePatchDepthMin());
        RadiationJsonConfig.setSurfacePatchDepthMax(p.surfacePatchDepthMax());

        RadiationJsonConfig.setOreCountMin(p.oreCountMin());
        RadiationJsonConfig.setOreCountMax(p.oreCountMax());
        RadiationJsonConfig.setChestCountMin(p.chestCountMin());
        RadiationJsonConfig.setChestCountMax(p.chestCountMax());

        RadiationJsonConfig.setRadiationDirtChance(p.radiationDirtChance());
        RadiationJsonConfig.setPuOreChance(p.puOreChance());
        RadiationJsonConfig.setVanillaOreChance(p.vanillaOreChance());
        RadiationJsonConfig.setMixedBlockChance(p.mixedBlockChance());

        // Mining settings are copied even when miningRadiationEnabled is false, so turning mining
        // radiation back on later uses the values sent in this payload.
        RadiationJsonConfig.setMiningRadiationEnabled(p.miningRadiationEnabled());
        RadiationJsonConfig.setMiningWindowTicks(p.miningWindowTicks());
        RadiationJsonConfig.setMiningThresholdBig(p.miningThresholdBig());
        RadiationJsonConfig.setMiningThresholdHuge(p.miningThresholdHuge());
        RadiationJsonConfig.setMiningBigZoneRadius(p.miningBigZoneRadius());
        RadiationJsonConfig.setMiningHugeZoneRadius(p.miningHugeZoneRadius());
        RadiationJsonConfig.setMiningBigTriggerChance(p.miningBigTriggerChance());
        RadiationJsonConfig.setMiningHugeTriggerChance(p.miningHugeTriggerChance());
        RadiationJsonConfig.setMiningBigRadiationValue(p.miningBigRadiationValue());
        RadiationJsonConfig.setMiningHugeRadiationValue(p.miningHugeRadiationValue());

        // Chunk decay settings are copied last; the order of these setter calls carries no
        // meaning, since each one writes an independent value.
        RadiationJsonConfig.setChunkDecayRate(p.chunkDecayRate());
        RadiationJsonConfig.setChunkDecayInterval(p.chunkDecayInterval());
    }

    /**
     * 注册所有网络包
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the version group both sides compare. optional() marks
        // these payloads as not required for the connection check, so a peer without them is not
        // rejected, and the send helpers must not assume the other side will act on a packet.
        PayloadRegistrar registrar = event.registrar("pu_dragon").optional();

        // 客户端 -> 服务端: Shift + F4 解除量子化
        registrar.playToServer(
                QuantumDeactivatePayload.TYPE,
                QuantumDeactivatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The cast to ServerPlayer holds because a playToServer handler only runs on
                    // the server. The null check skips the work when no player is attached to the
                    // context.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        // Removal is guarded by hasEffect, so the debug line only logs requests
                        // that actually cleared quantumization. A repeat request while not
                        // quantumized does nothing.
                        if (player.hasEffect(ModEffects.quantumizedHolder())) {
                            player.removeEffect(ModEffects.quantumizedHolder());
                            Pu_Dragon.LOGGER.debug("量子化已通过 Shift+F4 解除：{}", player.getName().getString());
                        }
                    }
                })
        );

        // 服务端 -> 客户端: 同步辐射数据
        registrar.playToClient(
                RadiationSyncPayload.TYPE,
                RadiationSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // 在客户端收到辐射数据，更新本地缓存
                    net.minecraft.client.player.LocalPlayer clientPlayer =
                            net.minecraft.client.Minecraft.getInstance().player;
                    // When the local player does not exist yet, the whole sync is dropped,
                    // including the noise strength. Otherwise the three radiation values are
                    // stored twice: in the player's persistent data under fixed keys, and in
                    // RadiationManager's client statics. Readers of either copy see the same
                    // numbers.
                    if (clientPlayer != null) {
                        clientPlayer.getPersistentData().putInt("pu_dragon_radiation_level",
                                payload.radiationLevel());
                        clientPlayer.getPersistentData().putInt("pu_dragon_chunk_radiation",
                                payload.chunkRadiation());
                        clientPlayer.getPersistentData().putBoolean("pu_dragon_in_radiation_chunk",
                                payload.inRadiationChunk());
                        // 同步到静态缓存供客户端渲染使用
                        RadiationManager.updateClientData(
                                payload.radiationLevel(),
                                payload.chunkRadiation(),
                                payload.inRadiationChunk());
                        // 辐射噪点强度(0-100 映射到 0-1)
                        RadiationNoiseOverlay.setStrength(payload.noiseStrength() / 100.0f);
                    }
                })
        );

        // 客户端 -> 服务端: 超载状态切换
        registrar.playToServer(
                OverloadTogglePayload.TYPE,
                OverloadTogglePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Client toggle for the overload effect; the client only says on or off, and
                    // the server decides the duration and amplifier.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        // Enabling adds the effect for 6000 ticks (five minutes at 20 ticks per
                        // second) at amplifier 0, not ambient, with particles hidden and the icon
                        // shown. This happens only when the effect is absent, so a second enable
                        // does not restart the timer. Disabling removes the effect without
                        // checking whether it is present.
                        if (payload.enabled()) {
                            if (!player.hasEffect(ModEffects.overloadHolder())) {
                                // 给玩家添加超载效果（amplifier=0）
                                player.addEffect(new MobEffectInstance(
                                        ModEffects.overloadHolder(),
                                        6000, 0, false, false, true
                                ));
                            }
                        } else {
                            player.removeEffect(ModEffects.overloadHolder());
                        }
                        // Logged for both directions, even when the request did not change the
                        // player's effects.
                        Pu_Dragon.LOGGER.debug("超载状态切换(效果): {} → {}", player.getName().getString(), payload.enabled());
                    }
                })
        );

        // 客户端 -> 服务端: 取消超载请求
        registrar.playToServer(
                OverloadCancelPayload.TYPE,
                OverloadCancelPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // No permission or state check runs before the call, so any client can send a
                    // cancel for its own player at any time.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        OverloadStackManager.cancelOverload(player);
                        Pu_Dragon.LOGGER.debug("超载取消请求：{}", player.getName().getString());
                    }
                })
        );

        // 客户端 -> 服务端: 切换核爆是否破坏方块
        registrar.playToServer(
                NuclearBreakTogglePayload.TYPE,
                NuclearBreakTogglePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Toggles whether nuclear blasts break blocks; this is a server-wide setting,
                    // hence the permission gate below.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        // Only players with gamemaster permission may flip the setting. Everyone
                        // else gets an overlay message built from a translation key, and the
                        // handler returns before ModConfig is touched.
                        if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                            player.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.text.93")));
                            return;
                        }
                        // The new value takes effect in the static field first and is then written
                        // to disk by saveServerConfig. If the save throws, the in-memory value has
                        // already changed.
                        ModConfig.nuclearBlastBreakBlocks = payload.enabled();
                        ModConfig.saveServerConfig();
                        // The confirmation key is chosen from the requested value, not read back
                        // from ModConfig; both are the same at this point.
                        player.sendOverlayMessage(Component.translatable(
                                payload.enabled() ? "message.pud.nuclear_break.enabled" : "message.pud.nuclear_break.disabled"));
                        // Logged at info rather than debug, so server-wide changes by admins show
                        // in a normal log.
                        Pu_Dragon.LOGGER.info("{} 切换核爆方块破坏: {}", player.getName().getString(), payload.enabled());
                    }
                })
        );

        // 服务端 -> 客户端: 同步超载状态
        registrar.playToClient(
                OverloadSyncPayload.TYPE,
                OverloadSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // 客户端收到超载同步包，仅记录调试日志
                    Pu_Dragon.LOGGER.debug("超载同步包接收: active={}, stacks={}, duration={}s",
                            payload.active(), payload.stacks(), payload.duration());
                })
        );

        // 服务端 -> 客户端: 高亮数据
        registrar.playToClient(
                HighlightPayload.TYPE,
                HighlightPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Hands the payload's entries list straight to QuantumHighlightHandler; any
                    // replacing or merging is decided there.
                    QuantumHighlightHandler.updateData(payload.entries);
                })
        );

        // 服务端 -> 客户端: 区块辐射高亮数据
        registrar.playToClient(
                RadiationChunkHighlightPayload.TYPE,
                RadiationChunkHighlightPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Same pattern as the highlight handler above, but for chunk markers: the
                    // entries list is passed whole to QuantumChunkMarker.
                    QuantumChunkMarker.updateData(payload.entries);
                })
        );

        // 客户端 -> 服务端: 目标选择
        registrar.playToServer(
                TargetSelectPayload.TYPE,
                TargetSelectPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Target selection is validated and applied by TargetSelectPayload.handle;
                    // this handler only supplies the sending player.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        TargetSelectPayload.handle(player, payload);
                    }
                })
        );

        // 客户端 -> 服务端: 连按加速请求
        registrar.playToServer(
                BoostPayload.TYPE,
                BoostPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Boost requests carry no data; the server works out everything from the
                    // player passed to DoubleTapBoostHandler.triggerBoost.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player != null) {
                        DoubleTapBoostHandler.triggerBoost(player);
                    }
                })
        );

        // 服务端 -> 客户端: 配置同步
        registrar.playToClient(
                ConfigSyncPayload.TYPE,
                ConfigSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // 将配置应用到客户端缓存
                    ModConfig.nuclearBlastRadius = clamp(payload.nuclearBlastRadius(), 300, 600);
                    // Together with the radius line above, each numeric field in this handler is
                    // clamped to the same bounds the ConfigEditPayload handler below uses, so
                    // client and server agree on ranges even if the packet carries something else.
                    // For example, a power of 150 is stored as 100 and a power of 5 as 10. Boolean
                    // fields are copied as sent.
                    ModConfig.nuclearBlastExplosionPower = clamp(payload.nuclearBlastExplosionPower(), 10, 100);
                    ModConfig.nuclearBlastBreakBlocks = payload.nuclearBlastBreakBlocks();
                    ModConfig.nuclearBlastRadiationDamage = clamp(payload.nuclearBlastRadiationDamage(), 15, 100);
                    ModConfig.nuclearBlastFireDamage = clamp(payload.nuclearBlastFireDamage(), 10, 100);
                    ModConfig.nuclearBlastBlockCleanupBatchSize = clamp(payload.nuclearBlastBlockCleanupBatchSize(), 200, 2000);
                    ModConfig.flightEnabledNewborn = payload.flightEnabledNewborn();
                    // Newborn flight speed is bounded to 0.15..1.0; a sent value of 0 becomes
                    // 0.15, so flight speed here is never zero.
                    ModConfig.flightSpeedNewborn = clamp(payload.flightSpeedNewborn(), 0.15, 1.0);
                    ModConfig.whiteHoleBlockDestruction = payload.whiteHoleBlockDestruction();
                    ModConfig.growthSpeedMultiplier = clamp(payload.growthSpeedMultiplier(), 1, 10);
                    ModConfig.manaRegenBase = clamp(payload.manaRegenBase(), 0.05, 1.0);
                    ModConfig.radiationDamageEnabled = payload.radiationDamageEnabled();
                    ModConfig.radiationAffectsPlayers = payload.radiationAffectsPlayers();
                    // The environment base is bounded to 5..100 and the block scan radius to
                    // 3..10, so a scan radius of 50 arrives as 10.
                    ModConfig.radiationBaseEnv = clamp(payload.radiationBaseEnv(), 5, 100);
                    ModConfig.radiationBlockScanRadius = clamp(payload.radiationBlockScanRadius(), 3, 10);
                    ModConfig.radiationBaseBlockDamage = clamp(payload.radiationBaseBlockDamage(), 0.5, 10.0);
                    // Quantum duration is bounded to 300..600 and the stack cap to 5..10; a stack
                    // cap of 0 becomes 5.
                    ModConfig.quantumMaxDuration = clamp(payload.quantumMaxDuration(), 300, 600);
                    ModConfig.quantumMaxStacks = clamp(payload.quantumMaxStacks(), 5, 10);
                    ModConfig.nuclearBlastSpawnFire = payload.nuclearBlastSpawnFire();
                    ModConfig.laserBreakBlocks = payload.laserBreakBlocks();
                    ModConfig.skillBlockDestruction = payload.skillBlockDestruction();
                    ModConfig.radiationBaseItemDamage = clamp(payload.radiationBaseItemDamage(), 0.3, 10.0);
                    // Damage-per-tick cap is bounded to 2..20 and the check interval to 20..200,
                    // so an interval of 1 cannot reach the client.
                    ModConfig.radiationMaxDamagePerTick = clamp(payload.radiationMaxDamagePerTick(), 2, 20);
                    ModConfig.radiationCheckInterval = clamp(payload.radiationCheckInterval(), 20, 200);
                    ModConfig.highSpeedDamageEnabled = payload.highSpeedDamageEnabled();
                    // The four high-speed damage values have separate bounds; for example, the
                    // multiplier cannot fall below 2.0, and the interval stays within 10..40.
                    ModConfig.highSpeedDamageThreshold = clamp(payload.highSpeedDamageThreshold(), 0.5, 10.0);
                    ModConfig.highSpeedDamageMultiplier = clamp(payload.highSpeedDamageMultiplier(), 2.0, 10.0);
                    ModConfig.highSpeedDamageRadius = clamp(payload.highSpeedDamageRadius(), 3.0, 10.0);
                    ModConfig.highSpeedDamageInterval = clamp(payload.highSpeedDamageInterval(), 10, 40);
                    // The three dragon resistances are each bounded to 0.0..1.0; a sent 1.5 is
                    // stored as 1.0.
                    ModConfig.forestDragonRadiationResistance = clamp(payload.forestDragonRadiationResistance(), 0.0, 1.0);
                    ModConfig.seaDragonRadiationResistance = clamp(payload.seaDragonRadiationResistance(), 0.0, 1.0);
                    ModConfig.caveDragonRadiationResistance = clamp(payload.caveDragonRadiationResistance(), 0.0, 1.0);
                    // The per-category effect flags are copied unclamped, as booleans need no
                    // bounds; the client's own settings are checked separately in the particle
                    // handler.
                    ModConfig.effectChargeFx = payload.effectChargeFx();
                    ModConfig.effectCastFx = payload.effectCastFx();
                    ModConfig.effectBreathFx = payload.effectBreathFx();
                    ModConfig.effectSkillHitFx = payload.effectSkillHitFx();
                    ModConfig.effectPassiveFx = payload.effectPassiveFx();
                    ModConfig.effectWhiteHoleFx = payload.effectWhiteHoleFx();
                    ModConfig.effectDecayFx = payload.effectDecayFx();
                    ModConfig.effectProjectileFx = payload.effectProjectileFx();
                    ModConfig.effectGravityFx = payload.effectGravityFx();
                    ModConfig.effectReflectFx = payload.effectReflectFx();
                    ModConfig.effectMiscFx = payload.effectMiscFx();
                    // The damage radius is bounded to 3.0..10.0, and the Mekanism push scale to
                    // 0.0..10.0 below.
                    ModConfig.radiationDamageRadius = clamp(payload.radiationDamageRadius(), 3.0, 10.0);
                    ModConfig.mekanismPushRadiation = payload.mekanismPushRadiation();
                    ModConfig.mekanismPushScale = clamp(payload.mekanismPushScale(), 0.0, 10.0);
                    ModConfig.mekanismGearProtection = payload.mekanismGearProtection();
                    // The suit reduction values are each bounded to 0.0..1.0, the same as the
                    // dragon resistances above.
                    ModConfig.mekanismSuitReduction = clamp(payload.mekanismSuitReduction(), 0.0, 1.0);
                    ModConfig.nuclearRadiationSuitReduction = clamp(payload.nuclearRadiationSuitReduction(), 0.0, 1.0);
                    ModConfig.createNuclearSuitReduction = clamp(payload.createNuclearSuitReduction(), 0.0, 1.0);
                    ModConfig.blastPhysicsEnabled = payload.blastPhysicsEnabled();
                    ModConfig.effectsMasterEnabled = payload.effectsMasterEnabled();
                    ModConfig.nuclearBlastPhase2EffectsEnabled = payload.nuclearBlastPhase2EffectsEnabled();
                    ModConfig.tacticalNukePhase2EffectsEnabled = payload.tacticalNukePhase2EffectsEnabled();
                    ModConfig.serverNotificationsEnabled = payload.serverNotificationsEnabled();
                    // Ore settings are bounded one field at a time: vein size to 1..64, veins per
                    // chunk to 1..32, and each height to -64..320 on its own.
                    ModConfig.oreVeinSize = clamp(payload.oreVeinSize(), 1, 64);
                    ModConfig.oreVeinsPerChunk = clamp(payload.oreVeinsPerChunk(), 1, 32);
                    ModConfig.oreMaxHeight = clamp(payload.oreMaxHeight(), -64, 320);
                    ModConfig.oreMinHeight = clamp(payload.oreMinHeight(), -64, 320);
                    ModConfig.oreAirExposureDiscard = clamp(payload.oreAirExposureDiscard(), 0.0, 1.0);
                    // The ring arrays and growth bonus arrays are passed to ModConfig's apply
                    // methods as received; this handler puts no bounds on their lengths or values.
                    ModConfig.applyNetworkRingRadii(payload.nuclearBlastRingRadii());
                    ModConfig.applyNetworkRingCounts(payload.nuclearBlastRingCounts());
                    ModConfig.applyNetworkRingPowers(payload.nuclearBlastRingPowers());
                    // The eight growth arrays go in one call, so the method receiving them sees
                    // all stages together.
                    ModConfig.applyNetworkGrowthBonuses(
                            payload.growthStageThresholds(), payload.growthSpeedBonuses(),
                            payload.growthFlightSpeedBonuses(), payload.growthArmorBonuses(),
                            payload.growthArmorToughBonuses(), payload.growthReachBonuses(),
                            payload.growthKnockbackBonuses(), payload.growthPenaltyResistBonuses());
                    // Debug log only; the client sends nothing back to confirm.
                    Pu_Dragon.LOGGER.debug("服务端配置已同步到客户端");
                })
        );

        // 客户端 -> 服务端: 管理员在 GUI 中修改配置并请求保存。
        // 权限检查 + 数值 clamp + 持久化都在服务端做，不信任客户端传来的数据。
        registrar.playToServer(
                ConfigEditPayload.TYPE,
                ConfigEditPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Admin config editor: the server receives the full config from the GUI.
                    ServerPlayer player = (ServerPlayer) context.player();
                    // A context with no player ends the handler before any check or change.
                    if (player == null) return;

                    // GUI 配置编辑仅限游戏管理员
                    if (!player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER)) {
                        // Non-gamemasters get an overlay message from a translation key and
                        // nothing is applied, not even partly.
                        player.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.text.93")));
                        return;
                    }

                    // The same field-by-field clamps as the client sync handler, applied here on
                    // the server to the admin's submitted values, so a modified client cannot
                    // store out-of-range numbers. For example, a nuclearBlastBlockCleanupBatchSize
                    // of 50 is stored as 200.
                    ModConfig.nuclearBlastRadius = clamp(payload.nuclearBlastRadius(), 300, 600);
                    ModConfig.nuclearBlastExplosionPower = clamp(payload.nuclearBlastExplosionPower(), 10, 100);
                    ModConfig.nuclearBlastBreakBlocks = payload.nuclearBlastBreakBlocks();
                    ModConfig.nuclearBlastRadiationDamage = clamp(payload.nuclearBlastRadiationDamage(), 15, 100);
                    ModConfig.nuclearBlastFireDamage = clamp(payload.nuclearBlastFireDamage(), 10, 100);
                    ModConfig.nuclearBlastBlockCleanupBatchSize = clamp(payload.nuclearBlastBlockCleanupBatchSize(), 200, 2000);
                    ModConfig.flightEnabledNewborn = payload.flightEnabledNewborn();
                    ModConfig.flightSpeedNewborn = clamp(payload.flightSpeedNewborn(), 0.15, 1.0);
                    ModConfig.whiteHoleBlockDestruction = payload.whiteHoleBlockDestruction();
                    ModConfig.growthSpeedMultiplier = clamp(payload.growthSpeedMultiplier(), 1, 10);
                    ModConfig.manaRegenBase = clamp(payload.manaRegenBase(), 0.05, 1.0);
                    ModConfig.radiationDamageEnabled = payload.radiationDamageEnabled();
                    ModConfig.radiationAffectsPlayers = payload.radiationAffectsPlayers();
                    // radiationEffectsEnabled is assigned on this path; the client sync handler
                    // above has no matching line.
                    ModConfig.radiationEffectsEnabled = payload.radiationEffectsEnabled();
                    ModConfig.radiationBaseEnv = clamp(payload.radiationBaseEnv(), 5, 100);
                    ModConfig.radiationBlockScanRadius = clamp(payload.radiationBlockScanRadius(), 3, 10);
                    ModConfig.radiationBaseBlockDamage = clamp(payload.radiationBaseBlockDamage(), 0.5, 10.0);
                    ModConfig.quantumMaxDuration = clamp(payload.quantumMaxDuration(), 300, 600);
                    ModConfig.quantumMaxStacks = clamp(payload.quantumMaxStacks(), 5, 10);
                    ModConfig.nuclearBlastSpawnFire = payload.nuclearBlastSpawnFire();
                    ModConfig.laserBreakBlocks = payload.laserBreakBlocks();
                    ModConfig.skillBlockDestruction = payload.skillBlockDestruction();
                    ModConfig.radiationBaseItemDamage = clamp(payload.radiationBaseItemDamage(), 0.3, 10.0);
                    ModConfig.radiationMaxDamagePerTick = clamp(payload.radiationMaxDamagePerTick(), 2, 20);
                    ModConfig.radiationCheckInterval = clamp(payload.radiationCheckInterval(), 20, 200);
                    ModConfig.highSpeedDamageEnabled = payload.highSpeedDamageEnabled();
                    ModConfig.highSpeedDamageThreshold = clamp(payload.highSpeedDamageThreshold(), 0.5, 10.0);
                    ModConfig.highSpeedDamageMultiplier = clamp(payload.highSpeedDamageMultiplier(), 2.0, 10.0);
                    ModConfig.highSpeedDamageRadius = clamp(payload.highSpeedDamageRadius(), 3.0, 10.0);
                    ModConfig.highSpeedDamageInterval = clamp(payload.highSpeedDamageInterval(), 10, 40);
                    ModConfig.forestDragonRadiationResistance = clamp(payload.forestDragonRadiationResistance(), 0.0, 1.0);
                    ModConfig.seaDragonRadiationResistance = clamp(payload.seaDragonRadiationResistance(), 0.0, 1.0);
                    ModConfig.caveDragonRadiationResistance = clamp(payload.caveDragonRadiationResistance(), 0.0, 1.0);
                    ModConfig.effectChargeFx = payload.effectChargeFx();
                    ModConfig.effectCastFx = payload.effectCastFx();
                    ModConfig.effectBreathFx = payload.effectBreathFx();
                    ModConfig.effectSkillHitFx = payload.effectSkillHitFx();
                    ModConfig.effectPassiveFx = payload.effectPassiveFx();
                    ModConfig.effectWhiteHoleFx = payload.effectWhiteHoleFx();
                    ModConfig.effectDecayFx = payload.effectDecayFx();
                    ModConfig.effectProjectileFx = payload.effectProjectileFx();
                    ModConfig.effectGravityFx = payload.effectGravityFx();
                    ModConfig.effectReflectFx = payload.effectReflectFx();
                    ModConfig.effectMiscFx = payload.effectMiscFx();
                    ModConfig.radiationDamageRadius = clamp(payload.radiationDamageRadius(), 3.0, 10.0);
                    ModConfig.mekanismPushRadiation = payload.mekanismPushRadiation();
                    ModConfig.mekanismPushScale = clamp(payload.mekanismPushScale(), 0.0, 10.0);
                    ModConfig.mekanismGearProtection = payload.mekanismGearProtection();
                    ModConfig.mekanismSuitReduction = clamp(payload.mekanismSuitReduction(), 0.0, 1.0);
                    ModConfig.nuclearRadiationSuitReduction = clamp(payload.nuclearRadiationSuitReduction(), 0.0, 1.0);
                    ModConfig.createNuclearSuitReduction = clamp(payload.createNuclearSuitReduction(), 0.0, 1.0);
                    ModConfig.blastPhysicsEnabled = payload.blastPhysicsEnabled();
                    ModConfig.effectsMasterEnabled = payload.effectsMasterEnabled();
                    ModConfig.nuclearBlastPhase2EffectsEnabled = payload.nuclearBlastPhase2EffectsEnabled();
                    ModConfig.tacticalNukePhase2EffectsEnabled = payload.tacticalNukePhase2EffectsEnabled();
                    ModConfig.serverNotificationsEnabled = payload.serverNotificationsEnabled();
                    // Ore bounds match the sync handler: vein size 1..64, veins 1..32, each height
                    // -64..320.
                    ModConfig.oreVeinSize = clamp(payload.oreVeinSize(), 1, 64);
                    ModConfig.oreVeinsPerChunk = clamp(payload.oreVeinsPerChunk(), 1, 32);
                    ModConfig.oreMaxHeight = clamp(payload.oreMaxHeight(), -64, 320);
                    ModConfig.oreMinHeight = clamp(payload.oreMinHeight(), -64, 320);
                    ModConfig.oreAirExposureDiscard = clamp(payload.oreAirExposureDiscard(), 0.0, 1.0);
                    // Array settings go through the same ModConfig apply methods as the sync
                    // handler, so any checks on the arrays live in one place.
                    ModConfig.applyNetworkRingRadii(payload.nuclearBlastRingRadii());
                    ModConfig.applyNetworkRingCounts(payload.nuclearBlastRingCounts());
                    ModConfig.applyNetworkRingPowers(payload.nuclearBlastRingPowers());
                    ModConfig.applyNetworkGrowthBonuses(
                            payload.growthStageThresholds(), payload.growthSpeedBonuses(),
                            payload.growthFlightSpeedBonuses(), payload.growthArmorBonuses(),
                            payload.growthArmorToughBonuses(), payload.growthReachBonuses(),
                            payload.growthKnockbackBonuses(), payload.growthPenaltyResistBonuses());
                    // The save runs only after every field has been assigned, so the written file
                    // reflects the complete edit. This handler does not send a ConfigSyncPayload
                    // back to clients itself.
                    ModConfig.saveServerConfig();
                    Pu_Dragon.LOGGER.info("管理员 {} 通过 GUI 修改并保存了服务器配置", player.getName().getString());
                })
        );

        // 客户端 -> 服务端: 管理员在 GUI 中修改辐射区块配置，校验权限后写盘并同步给所有玩家
        registrar.playToServer(
                RadiationConfigPayload.EDIT_TYPE,
                RadiationConfigPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Admin editor for radiation chunk settings.
                    ServerPlayer player = (ServerPlayer) context.player();
                    if (player == null) return;

                    // Uses the same gamemaster gate and overlay message as the other admin
                    // handlers.
                    if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                        player.sendOverlayMessage(Component.literal("§c").append(Component.translatable("gui.pud.text.93")));
                        return;
                    }

                    // The order matters. Values are applied in memory first, then written by
                    // saveExternal, then pushed by syncToAllPlayers, so both the file and the
                    // broadcast carry the new values.
                    applyRadiationConfig(payload);
                    RadiationJsonConfig.saveExternal();
                    RadiationJsonConfig.syncToAllPlayers();
                    Pu_Dragon.LOGGER.info("管理员 {} 通过 GUI 修改了辐射区块配置", player.getName().getString());
                })
        );

        // 服务端 -> 客户端: 同步辐射区块配置(仅应用到客户端内存)
        registrar.playToClient(
                RadiationConfigPayload.SYNC_TYPE,
                RadiationConfigPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Clients apply the same RadiationConfigPayload through applyRadiationConfig
                    // but neither save nor rebroadcast, so only the server writes to disk.
                    applyRadiationConfig(payload);
                    Pu_Dragon.LOGGER.debug("辐射区块配置已同步到客户端");
                })
        );

        // 服务端 -> 客户端: 粒子效果触发
        registrar.playToClient(
                ParticleTriggerPayload.TYPE,
                ParticleTriggerPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Both the level and the local player are needed: the level spawns particles
                    // and supplies the random source, and the player's UUID decides whether this
                    // is the viewer's own effect.
                    ClientLevel level = Minecraft.getInstance().level;
                    LocalPlayer localPlayer = Minecraft.getInstance().player;
                    // Returns when no world is loaded, for example while on a menu screen, so a
                    // stray packet spawns nothing.
                    if (level == null || localPlayer == null) return;
                    // One RandomSource serves every random offset in this handler, drawn from the
                    // client level.
                    RandomSource rand = level.getRandom();

                    // === 按佩戴者 + 观察者设置过滤粒子 ===
                    // 仅当 "显示其他玩家能力效果" 开启时才显示别人的粒子，
                    // 且还需对方"佩戴者开关"对本地玩家开放。自己的效果始终显示。
                    boolean pudFromSelf = payload.source().equals(localPlayer.getUUID());
                    // For someone else's effect, two things must allow it: the viewer's
                    // showOtherPlayerEffects option and that player's cached visibility. The
                    // viewer's own effects skip both checks but still obey the master switch
                    // below.
                    if (!pudFromSelf && !ModConfigClient.showOtherPlayerEffects) return;
                    if (!pudFromSelf && !EffectVisibilityClientCache.isVisible(payload.source())) return;

                    // Every case below places its effects relative to this point; payload.radius()
                    // is read only by the two laser cases.
                    double x = payload.x(), y = payload.y(), z = payload.z();

                    // 客户端设置检查与各效果子开关
                    if (!ModConfigClient.effectsMasterEnabled) return;
                    // Chooses the visual by effect name. Particle counts go through FxQuality.n or
                    // FxQuality.nn rather than being used raw, and some cases check their own
                    // client option and break out early. Unknown names fall to the default case,
                    // which still spawns a few glow particles.
                    switch (payload.effectName()) {
                        // Overload activation: a flame cloud near the player, a wider soul-fire
                        // ring, a flash, smoke, glow, and three geometric visuals.
                        case "overload_activate":
                            // 超载激活：火焰环绕 + 灵魂火环，数量受质量缩放
                            for (int i = 0; i < FxQuality.n(60); i++) {
                                // Each flame gets a random angle and a radius of 0.5..3.0, with
                                // velocity 0.1 outward along the same angle, so the burst spreads
                                // from the centre. For example, angle 0 and radius 2 place a flame
                                // at x+2 moving +0.1 along x, rising 0.08..0.13.
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 0.5 + rand.nextDouble() * 2.5;
                                level.addParticle(ParticleTypes.FLAME,
                                        x + Math.cos(angle) * radius,
                                        y + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.1, 0.08 + rand.nextDouble() * 0.05, Math.sin(angle) * 0.1);
                            }
                            // The soul fire sits at radius 3.0..4.5, just outside the flame zone,
                            // and drifts outward more slowly, at 0.05.
                            for (int i = 0; i < FxQuality.n(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 3.0 + rand.nextDouble() * 1.5;
                                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                        x + Math.cos(angle) * radius,
                                        y + 0.2 + rand.nextDouble(),
                                        z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.05, 0.1, Math.sin(angle) * 0.05);
                            }
                            // 闪光点 + 烟雾 + 辐射光点
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y, z, 0, 0, 0);
                            // Smoke fills a disc of radius 0..4 and is pushed outward at 0.2,
                            // faster than the flames, so it spreads past them.
                            for (int i = 0; i < FxQuality.n(20); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(angle) * radius,
                                        y + rand.nextDouble() * 1.5,
                                        z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.2, 0.1, Math.sin(angle) * 0.2);
                            }
                            // (rand - 0.5) * 5.0 gives offsets from -2.5 to 2.5, so the glow fills
                            // a 5-by-5 square rather than a ring.
                            for (int i = 0; i < FxQuality.n(15); i++) {
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + (rand.nextDouble() - 0.5) * 5.0,
                                        y + rand.nextDouble() * 2.5,
                                        z + (rand.nextDouble() - 0.5) * 5.0,
                                        0, 0.03, 0);
                            }
                            // 几何图形：球形光核 + 十字闪 + 垂直光柱
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(40, 1.0f, 0.3f, 0.15f, 0.7f, 4.0f)
                                            .radiusScale(0.2f, 1.2f).alphaScale(1.0f, 0.0f)
                                            .smoothness(16, 32));
                            // The three playOnce calls build the geometric part of the effect,
                            // each with its own EffectType and its own chained settings.
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y + 1.0, z), new ClientVisualEffectHandler.Parameters(20, 1.0f, 0.5f, 0.2f, 1.0f, 3.0f)
                                            .radiusScale(0.3f, 2.5f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(30, 1.0f, 0.2f, 0.1f, 0.5f, 2.5f)
                                            .alphaScale(0.8f, 0.0f));
                            break;
                        // Overload deactivation: slow smoke, falling radiation fume and a single
                        // ring.
                        case "overload_deactivate":
                            // 超载取消：烟雾散逸
                            for (int i = 0; i < FxQuality.n(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 3.0;
                                // Smoke drifts outward at 0.05, half the flame speed of
                                // activation, which gives a calmer fade.
                                level.addParticle(ParticleTypes.SMOKE,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.05, 0.05, Math.sin(angle) * 0.05);
                            }
                            // 辐射烟尘：数量随质量缩放
                            for (int i = 0; i < FxQuality.n(15); i++) {
                                // Fume is given a y velocity of -0.02, so it sinks while the smoke
                                // rises.
                                level.addParticle(ModParticles.RADIATION_FUME.get(),
                                        x + (rand.nextDouble() - 0.5) * 3.0,
                                        y + rand.nextDouble() * 1.5,
                                        z + (rand.nextDouble() - 0.5) * 3.0,
                                        0, -0.02, 0);
                            }
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(15, 0.5f, 0.2f, 0.1f, 0.4f, 3.0f)
                                            .radiusScale(0.3f, 1.0f).alphaScale(0.6f, 0.0f));
                            break;
                        // Main nuclear blast visual.
                        case "nuclear_blast":
                            // With effectNuclearExplosion off, break leaves the switch at once, so
                            // nothing is spawned, not even the flash.
                            if (!ModConfigClient.effectNuclearExplosion) break;
                            // 核爆：中心火焰 + 灵魂火 + 辐射光点
                            for (int i = 0; i < FxQuality.nn(60); i++) {
                                // Flames fill a disc of radius 0..4 and move outward at 0.12 while
                                // rising at 0.12.
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.FLAME,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 3.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.12, Math.sin(angle) * 0.12);
                            }
                            for (int i = 0; i < FxQuality.nn(40); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 6.0;
                                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.5,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.08, 0.16, Math.sin(angle) * 0.08);
                            }
                            // Glow covers a 12-by-12 square from -6 to 6 and up to 6 blocks high,
                            // drifting upward at 0.1.
                            for (int i = 0; i < FxQuality.nn(30); i++) {
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + (rand.nextDouble() - 0.5) * 12.0, y + rand.nextDouble() * 6.0,
                                        z + (rand.nextDouble() - 0.5) * 12.0, 0, 0.1, 0);
                            }
                            // The flash and the explosion emitter are single particles at the
                            // centre, placed slightly above the given y.
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y + 1.0, z, 0, 0, 0);
                            level.addParticle(ParticleTypes.EXPLOSION_EMITTER, x, y + 0.5, z, 0, 0, 0);
                            // Low smoke up to 7 blocks out, moving outward at 0.35, stays close to
                            // the ground: its height offset is at most 0.8.
                            for (int i = 0; i < FxQuality.nn(80); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 7.0;
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 0.8,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.35, 0.12, Math.sin(angle) * 0.35);
                            }
                            for (int i = 0; i < FxQuality.nn(60); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                // The clouds start 10..24 blocks from the centre and move outward
                                // at 0.6, forming a ground ring that is separate from the core
                                // effects.
                                double radius = 10.0 + rand.nextDouble() * 14.0;
                                level.addParticle(ParticleTypes.CLOUD,
                                        x + Math.cos(angle) * radius, y + 0.2, z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.6, 0.05, Math.sin(angle) * 0.6);
                            }
                            // 白色闪光核心
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.7, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 1.0f, 0.95f, 0.9f, 6.0f)
                                            .timeScale(1.5f).radiusScale(0.1f, 0.5f).alphaScale(1.0f, 0.0f).blendAdditive(true)
                                            .smoothness(18, 36));
                            // 橙色火球
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.6, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 0.55f, 0.15f, 0.8f, 11.0f)
                                            .timeScale(1.5f).radiusScale(0.12f, 1.0f).alphaScale(0.9f, 0.0f).blendAdditive(true)
                                            .smoothness(16, 32));
                            // 暗红外层（延迟出现）
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(420, 0.9f, 0.25f, 0.08f, 0.55f, 16.0f)
                                            .timeScale(1.4f).delay(6).radiusScale(0.15f, 1.05f).alphaScale(0.8f, 0.0f)
                                            .smoothness(14, 28));

                            // 第一道冲击环：暖白
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.6, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 0.95f, 0.75f, 0.85f, 9.0f)
                                            .timeScale(1.2f).radiusScale(0.1f, 1.6f).alphaScale(0.95f, 0.0f));
                            // 第二道冲击环：橙色，延迟扩散
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.4, z), new ClientVisualEffectHandler.Parameters(360, 1.0f, 0.6f, 0.2f, 0.7f, 18.0f)
                                            .timeScale(1.1f).delay(8).radiusScale(0.12f, 1.5f).alphaScale(0.8f, 0.0f));
                            // 第三道冲击环：冷蓝白，远端余波
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.2, z), new ClientVisualEffectHandler.Parameters(340, 0.75f, 0.85f, 1.0f, 0.55f, 34.0f)
                                            .timeScale(1.0f).delay(18).radiusScale(0.15f, 1.35f).alphaScale(0.65f, 0.0f));
                            // 垂直光柱
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 0.75f, 0.35f, 0.5f, 18.0f)
                                            .timeScale(1.5f).alphaScale(0.7f, 0.0f));
                            // 上方十字闪
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y + 3.0, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 0.9f, 0.5f, 0.85f, 6.0f)
                                            .timeScale(1.5f).delay(4).alphaScale(1.0f, 0.0f).radiusScale(0.3f, 2.2f));
                            // The spheres, rings, aura and flare above are the geometric layers;
                            // some use delay to start a few ticks after the others.
                            break;
                        // Second nuclear phase: wide explosions, smoke, a central cloud column and
                        // fume.
                        case "nuclear_blast_phase2":
                            // Gated by the same effectNuclearExplosion option as the main blast.
                            if (!ModConfigClient.effectNuclearExplosion) break;
                            // 大范围爆炸 + 烟雾 + 中心烟柱 + 辐射烟尘
                            for (int i = 0; i < FxQuality.n(260); i++) {
                                // (rand - 0.5) * 40 spreads the explosions over -20..20 on x and
                                // z, but only -1..1 on y, so they form a flat sheet.
                                double ox = (rand.nextDouble() - 0.5) * 40;
                                double oy = (rand.nextDouble() - 0.5) * 2;
                                double oz = (rand.nextDouble() - 0.5) * 40;
                                level.addParticle(ParticleTypes.EXPLOSION, x + ox, y + 0.5 + oy, z + oz, 0, 0, 0);
                            }
                            for (int i = 0; i < FxQuality.n(240); i++) {
                                // Smoke covers a wider square, -30..30, and stands 1.5 blocks
                                // higher, with small random horizontal drift.
                                double ox = (rand.nextDouble() - 0.5) * 60;
                                double oy = (rand.nextDouble() - 0.5) * 4;
                                double oz = (rand.nextDouble() - 0.5) * 60;
                                level.addParticle(ParticleTypes.LARGE_SMOKE, x + ox, y + 1.5 + oy, z + oz,
                                        (rand.nextDouble() - 0.5) * 0.3, 0.08, (rand.nextDouble() - 0.5) * 0.3);
                            }
                            // Clouds stay within 2 blocks of the centre horizontally but rise up
                            // to 40 blocks, forming a narrow column.
                            for (int i = 0; i < FxQuality.nn(200); i++) {
                                double ox = (rand.nextDouble() - 0.5) * 4;
                                double oz = (rand.nextDouble() - 0.5) * 4;
                                level.addParticle(ParticleTypes.CLOUD, x + ox, y + 0.5 + rand.nextDouble() * 40, z + oz,
                                        (rand.nextDouble() - 0.5) * 0.4, 0.12, (rand.nextDouble() - 0.5) * 0.4);
                            }
                            for (int i = 0; i < FxQuality.nn(200); i++) {
                                // Fume covers a 50-by-50 square and spans 20 blocks vertically,
                                // the thickest layer in height.
                                double ox = (rand.nextDouble() - 0.5) * 50;
                                double oy = (rand.nextDouble() - 0.5) * 20;
                                double oz = (rand.nextDouble() - 0.5) * 50;
                                level.addParticle(ModParticles.RADIATION_FUME.get(),
                                        x + ox, y + 1 + oy, z + oz, 0, 0.02, 0);
                            }
                            break;
                        // Ground circle for the nuclear sequence, under the same
                        // effectNuclearExplosion option.
                        case "nuclear_magic_circle":
                            if (!ModConfigClient.effectNuclearExplosion) break;
                            // 地面魔法阵 + 冲击环
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.MAGIC_CIRCLE,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(400, 0.83f, 0.65f, 0.35f, 0.8f, 20.0f)
                                            .timeScale(1.5f).radiusScale(0.05f, 1.0f).alphaScale(1.0f, 0.0f).blendAdditive(true)
                                            .smoothness(24, 48));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.2, z), new ClientVisualEffectHandler.Parameters(400, 1.0f, 0.8f, 0.2f, 0.4f, 22.0f)
                                            .timeScale(1.5f).radiusScale(0.2f, 1.2f).alphaScale(0.6f, 0.0f));
                            break;
                        // Mushroom cloud phase, also gated by effectNuclearExplosion.
                        case "nuclear_blast_crown":
                            if (!ModConfigClient.effectNuclearExplosion) break;
                            // 蘑菇云 + 冲击穹顶
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.MUSHROOM_CLOUD,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(520, 1.0f, 0.62f, 0.3f, 0.85f, 34.0f)
                                            .timeScale(1.0f).delay(10).radiusScale(0.35f, 1.0f).alphaScale(0.95f, 0.0f)
                                            .smoothness(18, 40));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SHOCK_DOME,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(120, 0.75f, 0.9f, 1.0f, 0.8f, 56.0f)
                                            .timeScale(1.0f).delay(3).radiusScale(0.05f, 1.0f).alphaScale(1.0f, 0.0f)
                                            .smoothness(8, 20));
                            // 烟柱
                            for (int i = 0; i < FxQuality.nn(140); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 2.5;
                                // Column clouds sit 2..28 blocks above y (2 + 0..26), and the
                                // crown loop below places clouds at 28..38, so the crown starts
                                // where the column ends.
                                double h = rand.nextDouble() * 26.0;
                                level.addParticle(ParticleTypes.CLOUD,
                                        x + Math.cos(angle) * radius, y + 2.0 + h,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.35, Math.sin(angle) * 0.12);
                            }
                            for (int i = 0; i < FxQuality.nn(90); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                // Side smoke sits 3..9 blocks out and 4..22 high, around the
                                // column rather than in it.
                                double radius = 3.0 + rand.nextDouble() * 6.0;
                                double h = 4.0 + rand.nextDouble() * 18.0;
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(angle) * radius, y + h,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.2, 0.28, Math.sin(angle) * 0.2);
                            }
                            // 云冠
                            for (int i = 0; i < FxQuality.nn(160); i++) {
                                // Crown clouds spread up to 30 blocks out and drift outward at 0.3
                                // with almost no rise.
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 30.0;
                                level.addParticle(ParticleTypes.CLOUD,
                                        x + Math.cos(angle) * radius, y + 28.0 + rand.nextDouble() * 10.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.3, 0.02, Math.sin(angle) * 0.3);
                            }
                            break;
                        // The tactical impact checks no nuclear option of its own; only the master
                        // switch and the visibility filters above apply.
                        case "tactical_nuke_impact":
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y + 1, z, 0, 0, 0);
                            level.addParticle(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 0, 0, 0);
                            // Smoke sits 1..5 blocks above y within radius 4; the flames below sit
                            // lower, at 0.5..2.5, but reach wider, at radius 5.
                            for (int i = 0; i < FxQuality.nn(50); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(angle) * radius, y + 1.0 + rand.nextDouble() * 4.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.2, 0.15, Math.sin(angle) * 0.2);
                            }
                            for (int i = 0; i < FxQuality.nn(40); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 5.0;
                                level.addParticle(ParticleTypes.FLAME,
                                        x + Math.cos(angle) * radius, y + 0.5 + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.1, 0.12, Math.sin(angle) * 0.1);
                            }
                            // 橙色火球 + 冲击环 + 垂直光柱
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 1.0, z), new ClientVisualEffectHandler.Parameters(60, 1.0f, 0.5f, 0.15f, 0.9f, 10.0f)
                                            .timeScale(1.4f).radiusScale(0.1f, 1.3f).alphaScale(1.0f, 0.0f).blendAdditive(true));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.4, z), new ClientVisualEffectHandler.Parameters(50, 1.0f, 0.6f, 0.2f, 0.9f, 14.0f)
                                            .radiusScale(0.15f, 1.6f).alphaScale(1.0f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(50, 1.0f, 0.55f, 0.15f, 0.6f, 6.0f)
                                            .alphaScale(0.8f, 0.0f));
                            break;
                        // The tactical second phase is also ungated beyond the master switch. It
                        // mirrors the nuclear phase 2 on a smaller scale: smoke over ±17, column
                        // to 26, fume over ±15.
                        case "tactical_nuke_phase2":
                            // 烟雾 + 中心烟柱 + 辐射烟尘
                            for (int i = 0; i < FxQuality.n(120); i++) {
                                double ox = (rand.nextDouble() - 0.5) * 34;
                                double oy = (rand.nextDouble() - 0.5) * 4;
                                double oz = (rand.nextDouble() - 0.5) * 34;
                                level.addParticle(ParticleTypes.LARGE_SMOKE, x + ox, y + 1.5 + oy, z + oz,
                                        (rand.nextDouble() - 0.5) * 0.25, 0.07, (rand.nextDouble() - 0.5) * 0.25);
                            }
                            for (int i = 0; i < FxQuality.nn(110); i++) {
                                double ox = (rand.nextDouble() - 0.5) * 4;
                                double oz = (rand.nextDouble() - 0.5) * 4;
                                level.addParticle(ParticleTypes.CLOUD, x + ox, y + 0.5 + rand.nextDouble() * 26, z + oz,
                                        (rand.nextDouble() - 0.5) * 0.3, 0.1, (rand.nextDouble() - 0.5) * 0.3);
                            }
                            for (int i = 0; i < FxQuality.nn(100); i++) {
                                double ox = (rand.nextDouble() - 0.5) * 30;
                                double oy = (rand.nextDouble() - 0.5) * 12;
                                double oz = (rand.nextDouble() - 0.5) * 30;
                                level.addParticle(ModParticles.RADIATION_FUME.get(),
                                        x + ox, y + 1 + oy, z + oz, 0, 0.02, 0);
                            }
                            break;
                        // Quantum activation: end-rod sparks at radius 0.5..4.5, glow, a flash, a
                        // sphere and an aura.
                        case "quantum_activate":
                            // 量子化激活：光点 + 辐射光点 + 闪光
                            for (int i = 0; i < FxQuality.n(40); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 0.5 + rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.5,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.06, 0.1, Math.sin(angle) * 0.06);
                            }
                            // Glow covers ±2.5 horizontally and up to 3 blocks high, rising at
                            // 0.05.
                            for (int i = 0; i < FxQuality.n(20); i++) {
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + (rand.nextDouble()-0.5)*5, y + rand.nextDouble()*3, z + (rand.nextDouble()-0.5)*5, 0, 0.05, 0);
                            }
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y + 1, z, 0, 0, 0);
                            // 紫色球形光 + 垂直光柱
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(30, 0.5f, 0.2f, 1.0f, 0.6f, 4.0f)
                                            .radiusScale(0.1f, 1.0f).alphaScale(0.9f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(40, 0.4f, 0.1f, 0.8f, 0.4f, 3.5f)
                                            .alphaScale(0.7f, 0.0f));
                            break;
                        // Quantum deactivation: slow smoke, sinking fume and a ring whose
                        // radiusScale runs from 0.5 to 0.1.
                        case "quantum_deactivate":
                            for (int i = 0; i < FxQuality.n(25); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 3.0;
                                level.addParticle(ParticleTypes.SMOKE,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.03, 0.02, Math.sin(angle) * 0.03);
                            }
                            // Fume moves down at -0.02, the same as in overload deactivation.
                            for (int i = 0; i < FxQuality.n(10); i++) {
                                level.addParticle(ModParticles.RADIATION_FUME.get(),
                                        x + (rand.nextDouble()-0.5)*3, y + rand.nextDouble()*1.5, z + (rand.nextDouble()-0.5)*3, 0, -0.02, 0);
                            }
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(15, 0.3f, 0.1f, 0.6f, 0.4f, 3.0f)
                                            .radiusScale(0.5f, 0.1f).alphaScale(0.5f, 0.0f));
                            break;
                        // This case and the four simple shape cases after it use the playOnce
                        // overload that takes the numbers directly instead of a Parameters object.
                        case "plutonium_domain":
                            // 钚域：绿色球形光 + 冲击环
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y, z), 320, 0.2f, 1.0f, 0.3f, 0.6f, 24.0f);
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y, z), 40, 0.2f, 1.0f, 0.4f, 0.7f, 32.0f);
                            break;
                        case "sphere_glow":
                            // 几何图形：球体发光
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y, z), 40, 0.3f, 0.6f, 1.0f, 0.7f, 4.0f);
                            break;
                        case "ring":
                            // 几何图形：环形冲击波
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y, z), 30, 1.0f, 0.8f, 0.2f, 0.8f, 3.0f);
                            break;
                        // Standalone vertical aura.
                        case "aura_vertical":
                            // 几何图形：垂直光柱
                            if (!ModConfigClient.effectRadiationAura) break;
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), 50, 0.0f, 1.0f, 0.4f, 0.6f, 2.5f);
                            break;
                        case "flare":
                            // 几何图形：十字光芒
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y, z), 20, 1.0f, 0.9f, 0.5f, 0.9f, 3.0f);
                            break;
                        // Gravity compression: portal particles on a 1..5 ring, end-rod sparks,
                        // low soul fire and a sphere.
                        case "gravity_compression":
                            for (int i = 0; i < FxQuality.n(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 1.0 + rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.PORTAL,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.05, 0, Math.sin(angle) * 0.05);
                            }
                            // End-rod sparks cover ±2.5 and rise at 0.08.
                            for (int i = 0; i < FxQuality.n(20); i++) {
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + (rand.nextDouble()-0.5)*5, y + rand.nextDouble()*2.5, z + (rand.nextDouble()-0.5)*5, 0, 0.08, 0);
                            }
                            for (int i = 0; i < FxQuality.n(15); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 3.0;
                                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                        x + Math.cos(angle) * radius, y + 0.3 + rand.nextDouble(), z + Math.sin(angle) * radius,
                                        Math.cos(angle) * 0.02, 0.03, Math.sin(angle) * 0.02);
                            }
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(30, 0.6f, 0.1f, 0.9f, 0.5f, 3.0f)
                                            .radiusScale(0.3f, 1.3f).alphaScale(0.8f, 0.0f));
                            break;
                        // The braces give dr its own scope, so the name can be reused by other
                        // cases.
                        case "laser_dark_domain": {
                            // 暗域：半透明暗色球 + 中心实心内核 + 自上而下的光束 + 地面薄烟
                            if (!ModConfigClient.effectLaserGuidance) break;
                            // 暗域半径；未提供时默认 40
                            float dr = payload.radius() > 0.0f ? payload.radius() : 40.0f;
                            // 外层半透明暗色球，不做深度测试
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 1.2, z),
                                    new ClientVisualEffectHandler.Parameters(80, 0.015f, 0.012f, 0.03f, 0.46f, dr * 1.15f)
                                            .timeScale(1.0f).radiusScale(0.35f, 1.0f).alphaScale(0.85f, 0.7f)
                                            .blendAdditive(false).depthTest(false)
                                            .smoothness(18, 48));
                            // 中心实心黑色内核
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.8, z),
                                    new ClientVisualEffectHandler.Parameters(80, 0.0f, 0.0f, 0.0f, 0.62f, dr * 0.55f)
                                            .timeScale(1.0f).radiusScale(0.5f, 1.0f).alphaScale(0.9f, 0.75f)
                                            .blendAdditive(false).depthTest(false)
                                            .smoothness(14, 36));
                            // 光束自高处下落；sqrt 分布让中心更密、边缘更疏
                            for (int i = 0; i < FxQuality.n(28); i++) {
                                double a = rand.nextDouble() * 2 * Math.PI;
                                // Taking the square root of a uniform value before scaling spreads
                                // the beam start points evenly over the area of the disc of radius
                                // dr * 1.05. Without it, they would bunch toward the centre. With
                                // the payload radius at 0, dr is 40 and beams land within 42
                                // blocks.
                                double d = Math.sqrt(rand.nextDouble()) * dr * 1.05;
                                // Start heights of 16..40 blocks with a fall speed of -0.55 make
                                // the beams reach the ground at staggered times.
                                double h = 16.0 + rand.nextDouble() * 24.0; // 每束独立起始高度
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + Math.cos(a) * d, y + h, z + Math.sin(a) * d,
                                        0, -0.55, 0);
                            }
                            // 地面薄烟
                            for (int i = 0; i < FxQuality.n(12); i++) {
                                double a = rand.nextDouble() * 2 * Math.PI;
                                // Smoke stays inside 0.7 of the radius, so with dr = 40 it covers
                                // the central 28 blocks, and sits 0.2..0.6 above y.
                                double d = rand.nextDouble() * (dr * 0.7);
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(a) * d, y + 0.2 + rand.nextDouble() * 0.4, z + Math.sin(a) * d,
                                        0, 0.015, 0);
                            }
                            break;
                        }
                        // The braces scope this case like the one above.
                        case "laser_sky_dim": {
                            // 激光天昏：payload.radius 作为范围，强度固定
                            LaserSkyDim.trigger((int) payload.radius(), 0.74f);
                            break;
                        }
                        // Laser guidance hit, gated by effectLaserGuidance.
                        case "laser_guidance":
                            if (!ModConfigClient.effectLaserGuidance) break;
                            // 引导命中：光点 + 灵魂火 + 闪光爆炸 + 十字闪 + 球形光
                            for (int i = 0; i < FxQuality.n(40); i++) {
                                // Sparks fill a ring of radius 2..7, leaving the inner 2 blocks to
                                // the soul fire below, at 0..2.
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 2.0 + rand.nextDouble() * 5.0;
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 3.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.08, 0.12, Math.sin(angle) * 0.08);
                            }
                            for (int i = 0; i < FxQuality.n(20); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 2.0;
                                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                        x + Math.cos(angle) * radius, y + 0.1 + rand.nextDouble() * 0.5,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.02, 0.05, Math.sin(angle) * 0.02);
                            }
                            // Flash and small explosion at the hit point; the explosion is given
                            // an upward velocity of 0.1.
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y, z, 0, 0, 0);
                            level.addParticle(ParticleTypes.EXPLOSION, x, y + 0.5, z, 0, 0.1, 0);
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y + 1.0, z), new ClientVisualEffectHandler.Parameters(15, 0.35f, 0.95f, 1.0f, 0.9f, 4.0f)
                                            .radiusScale(0.5f, 2.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(25, 0.3f, 0.85f, 1.0f, 0.5f, 2.5f)
                                            .radiusScale(0.2f, 1.5f).alphaScale(0.7f, 0.0f));
                            break;
                        // Decay nova, gated by effectDecayZone. Its particle loops go through
                        // FxQuality.nn.
                        case "decay_nova":
                            // 新星爆发
                            if (!ModConfigClient.effectDecayZone) break;
                            // 光点 + 灵魂火环绕
                            for (int i = 0; i < FxQuality.nn(50); i++) {
                                // Sparks sit at radius 1..6 and soul fire at 2..6, so the two
                                // overlap but the soul fire leaves the centre open.
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 1.0 + rand.nextDouble() * 5.0;
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 3.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.06, 0.1, Math.sin(angle) * 0.06);
                            }
                            for (int i = 0; i < FxQuality.nn(25); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 2.0 + rand.nextDouble() * 4.0;
                                level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                        x + Math.cos(angle) * radius, y + 0.3 + rand.nextDouble() * 2.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.03, 0.05, Math.sin(angle) * 0.03);
                            }
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y + 1.0, z, 0, 0, 0);
                            level.addParticle(ParticleTypes.EXPLOSION_EMITTER, x, y + 0.5, z, 0, 0, 0);
                            for (int i = 0; i < FxQuality.nn(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 6.0;
                                level.addParticle(ParticleTypes.LARGE_SMOKE,
                                        x + Math.cos(angle) * radius, y + 0.3 + rand.nextDouble() * 0.5,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.15, 0.05, Math.sin(angle) * 0.15);
                            }
                            // Glow covers ±3 horizontally and up to 3 high, rising slowly at 0.04.
                            for (int i = 0; i < FxQuality.nn(15); i++) {
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + (rand.nextDouble()-0.5)*6, y + rand.nextDouble()*3, z + (rand.nextDouble()-0.5)*6, 0, 0.04, 0);
                            }
                            // 绿色核心 + 冲击环 + 垂直光柱 + 十字闪
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                    new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(300, 0.0f, 1.0f, 0.3f, 0.6f, 5.0f)
                                            .timeScale(1.5f).radiusScale(0.2f, 1.2f).alphaScale(0.9f, 0.0f)
                                            .smoothness(14, 28));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.3, z), new ClientVisualEffectHandler.Parameters(300, 0.0f, 1.0f, 0.2f, 0.5f, 8.0f)
                                            .timeScale(1.2f).radiusScale(0.3f, 1.5f).alphaScale(0.8f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(300, 0.0f, 0.8f, 0.2f, 0.4f, 4.0f)
                                            .alphaScale(0.6f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y + 1.5, z), new ClientVisualEffectHandler.Parameters(20, 0.2f, 1.0f, 0.4f, 0.9f, 4.0f)
                                            .radiusScale(0.4f, 2.0f));
                            break;
                        // Quantum leap: portal particles at radius 0.5..4 with outward velocity
                        // 0.15, then sparks, a flash and three geometric layers.
                        case "quantum_leap":
                            // 量子跃迁
                            for (int i = 0; i < FxQuality.n(50); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 0.5 + rand.nextDouble() * 3.5;
                                level.addParticle(ParticleTypes.PORTAL,
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 2.5,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.15, 0.06 + rand.nextDouble()*0.05, Math.sin(angle) * 0.15);
                            }
                            // The spark ring sits at 2.0..4.5, outside most of the portal
                            // particles.
                            for (int i = 0; i < FxQuality.n(25); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 2.0 + rand.nextDouble() * 2.5;
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + Math.cos(angle) * radius, y + 0.2 + rand.nextDouble()*2.0,
                                        z + Math.sin(angle) * radius, Math.cos(angle) * 0.05, 0.12, Math.sin(angle) * 0.05);
                            }
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y + 1, z, 0, 0, 0);
                            // 紫色光柱 + 冲击环 + 十字闪
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.VERTICAL_AURA,
                                    new Vec3(x, y, z), new ClientVisualEffectHandler.Parameters(30, 0.45f, 0.25f, 1.0f, 0.7f, 3.5f)
                                            .alphaScale(0.8f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                    new Vec3(x, y + 0.4, z), new ClientVisualEffectHandler.Parameters(25, 0.4f, 0.3f, 1.0f, 0.7f, 6.0f)
                                            .radiusScale(0.15f, 1.1f).alphaScale(0.9f, 0.0f));
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CROSS_FLARE,
                                    new Vec3(x, y + 1.2, z), new ClientVisualEffectHandler.Parameters(18, 0.5f, 0.4f, 1.0f, 0.9f, 3.5f)
                                            .radiusScale(0.4f, 1.8f));
                            break;
                        // Overload reflect: a flash, a flame burst at radius 0..2.2, a ring and a
                        // small sphere.
                        case "overload_reflect":
                            // 超载反伤
                            // 核心闪光
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y, z, 0, 0, 0);
                            // 火焰爆发
                            for (int i = 0; i < FxQuality.n(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 2.2;
                                level.addParticle(ParticleTypes.FLAME,
                                    x + Math.cos(angle) * radius, y + 0.3 + rand.nextDouble() * 1.5,
                                    z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.1, Math.sin(angle) * 0.12);
                            }
                            // 能量冲击环
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(20, 1.0f, 0.55f, 0.15f, 0.8f, 4.5f)
                                    .radiusScale(0.2f, 1.3f).alphaScale(0.9f, 0.0f));
                            // 琥珀能量核心
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                new Vec3(x, y + 0.8, z), new ClientVisualEffectHandler.Parameters(20, 1.0f, 0.5f, 0.2f, 0.5f, 2.5f)
                                    .radiusScale(0.3f, 1.2f).alphaScale(0.8f, 0.0f));
                            break;
                        // Quantum reflect uses the same layout, radii and velocities as
                        // overload_reflect, but with radiation glow in place of flames and
                        // different playOnce colour arguments.
                        case "quantum_reflect":
                            // 量子反伤
                            // 核心闪光
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y, z, 0, 0, 0);
                            // 辐射发光
                            for (int i = 0; i < FxQuality.n(30); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = rand.nextDouble() * 2.2;
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                    x + Math.cos(angle) * radius, y + 0.3 + rand.nextDouble() * 1.5,
                                    z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.1, Math.sin(angle) * 0.12);
                            }
                            // 绿色能量冲击环
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.RING_SHOCKWAVE,
                                new Vec3(x, y + 0.5, z), new ClientVisualEffectHandler.Parameters(20, 0.4f, 1.0f, 0.5f, 0.8f, 4.5f)
                                    .radiusScale(0.2f, 1.3f).alphaScale(0.9f, 0.0f));
                            // 能量核心
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.SPHERE_GLOW,
                                new Vec3(x, y + 0.8, z), new ClientVisualEffectHandler.Parameters(20, 0.4f, 1.0f, 0.5f, 0.5f, 2.5f)
                                    .radiusScale(0.3f, 1.2f).alphaScale(0.8f, 0.0f));
                            break;
                        // Undying crystal: glow at radius 0.4..1.6, sparks within ±0.6, a flash,
                        // and a CRYSTAL visual with constant radius and alpha scales.
                        case "undying_crystal":
                            // 不死水晶：辐射光点 + 光点 + 闪光 + 水晶模型
                            for (int i = 0; i < FxQuality.n(24); i++) {
                                double angle = rand.nextDouble() * Math.PI * 2;
                                double radius = 0.4 + rand.nextDouble() * 1.2;
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + Math.cos(angle) * radius, y + rand.nextDouble() * 1.2,
                                        z + Math.sin(angle) * radius, 0, 0.03, 0);
                            }
                            // Sparks stay within 1.2 blocks, close to the crystal.
                            for (int i = 0; i < FxQuality.n(12); i++) {
                                level.addParticle(ParticleTypes.END_ROD,
                                        x + (rand.nextDouble()-0.5)*1.2, y + rand.nextDouble()*1.2,
                                        z + (rand.nextDouble()-0.5)*1.2, 0, 0.05, 0);
                            }
                            level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                                    x, y + 0.5, z, 0, 0, 0);
                            ClientVisualEffectHandler.playOnce(ClientVisualEffectHandler.EffectType.CRYSTAL,
                                    new Vec3(x, y, z),
                                    new ClientVisualEffectHandler.Parameters(70, 1.0f, 1.0f, 1.0f, 1.0f, 1.35f)
                                            .timeScale(1.0f).radiusScale(1.0f, 1.0f)
                                            .alphaScale(1.0f, 1.0f));
                            break;
                        // The fallback for unknown effect names is a few glow particles within ±1
                        // block, so an unmatched name is still visible.
                        default:
                            for (int i = 0; i < FxQuality.n(5); i++) {
                                level.addParticle(ModParticles.RADIATION_GLOW.get(),
                                        x + (rand.nextDouble()-0.5)*2, y + rand.nextDouble()*1.5,
                                        z + (rand.nextDouble()-0.5)*2, 0, 0.02, 0);
                            }
                            break;
                    }
                })
        );

        // 客户端 -> 服务端: 核爆第二阶段功能
        registrar.playToServer(
                NuclearBlastPhase2FunctionPacket.TYPE,
                NuclearBlastPhase2FunctionPacket.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Phase-2 requests are handled entirely by
                    // NuclearBlastPhase2FunctionPacket.handle, which receives the payload and the
                    // sender.
                    net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) context.player();
                if (player != null) {
                        NuclearBlastPhase2FunctionPacket.handle(payload, player);
                    }
                })
        );

        // 服务端 -> 客户端: 登场动画
        registrar.playToClient(
                EntranceAnimationPayload.TYPE,
                EntranceAnimationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    by.TeldeNex.pud.client.EntranceAnimationHandler.start();
                })
        );

        // 客户端 -> 服务端: 效果可见性请求
        registrar.playToServer(
                EffectVisibilityPayload.TYPE,
                EffectVisibilityPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Stores the sender's visibility choice on the server;
                    // broadcastParticleTrigger reads it back through EffectVisibilityManager.
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player != null) {
                        EffectVisibilityManager.setVisible(player, payload.visible());
                    }
                })
        );

        // Client side of visibility: stores the flag per player UUID in
        // EffectVisibilityClientCache. The particle handler checks this cache for anyone who is
        // not the local player.
        registrar.playToClient(
                EffectVisibilitySyncPayload.TYPE,
                EffectVisibilitySyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.EffectVisibilityClientCache.set(
                                payload.player(), payload.visible()))
        );

        // 服务端 -> 客户端: 投射物锁定同步
        registrar.playToClient(
                by.TeldeNex.pud.network.ProjectileLockPayload.TYPE,
                by.TeldeNex.pud.network.ProjectileLockPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.ProjectileLockClientCache.update(payload))
        );

        // 客户端 -> 服务端: 投射物开火请求（扳机）
        registrar.playToServer(
                by.TeldeNex.pud.network.ProjectileFirePayload.TYPE,
                by.TeldeNex.pud.network.ProjectileFirePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The trigger carries no data; ProjectileLockManager works from the player's
                    // current lock state.
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player != null) {
                        by.TeldeNex.pud.handler.ProjectileLockManager.onFireRequest(player);
                    }
                })
        );

        // ---- 战术核弹 ----
        registrar.playToClient(
                StrikeReadyPayload.TYPE,
                StrikeReadyPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        StrikeClientCache.setNukeReady(payload.ready()))
        );

        // Nuke fire request; like the projectile trigger, only the sending player is passed on.
        registrar.playToServer(
                NukeFirePayload.TYPE,
                NukeFirePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player != null) {
                        by.TeldeNex.pud.handler.TacticalNukeHandler.onFireRequest(player);
                    }
                })
        );

        // 客户端 -> 服务端: 打击坐标圈选 / 清空
        registrar.playToServer(
                StrikeCoordPayload.TYPE,
                StrikeCoordPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Strike coordinates are set or cleared only after the sender checks pass.
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player == null) return;
                    // 服务端校验：非钚龙玩家不能设置打击坐标
                    if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) {
                        Pu_Dragon.LOGGER.debug("非钚龙玩家 {} 尝试设置打击坐标，已拒绝", player.getName().getString());
                        return;
                    }
                    // The clear flag takes priority. A clear request carries zeros for x and z,
                    // which this branch never reads.
                    if (payload.clear()) {
                        by.TeldeNex.pud.handler.StrikeTargeting.clearCoords(player);
                        player.sendSystemMessage(Component.translatable("message.pud.strike_coord.cleared"));
                    } else {
                        by.TeldeNex.pud.handler.StrikeTargeting.setCoords(player, payload.x(), payload.z());
                        // Math.floor before the cast rounds toward negative infinity, so x = -3.2
                        // shows as -4, where a plain int cast would give -3. The stored
                        // coordinates keep their full double precision.
                        player.sendSystemMessage(Component.translatable("message.pud.strike_coord.locked",
                                (int) Math.floor(payload.x()), (int) Math.floor(payload.z())));
                    }
                    by.TeldeNex.pud.handler.StrikeTargeting.sendSync(player);
                })
        );

        // 服务端 -> 客户端: 打击坐标状态同步
        registrar.playToClient(
                StrikeCoordSyncPayload.TYPE,
                StrikeCoordSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        StrikeClientCache.setCoords(payload.valid(), payload.x(), payload.z()))
        );

        // 服务端 -> 客户端: 相机震动
        registrar.playToClient(
                CameraShakePayload.TYPE,
                CameraShakePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    by.TeldeNex.pud.client.CameraShakeHandler.triggerShake(
                            payload.intensity(), payload.durationTicks(),
                            payload.sourceX(), payload.sourceY(), payload.sourceZ());
                })
        );

        // 服务端 -> 客户端: 核弹遥测
        registrar.playToClient(
                NukeTelemetryPayload.TYPE,
                NukeTelemetryPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.NukeViewHandler.acceptTelemetry(
                                payload.id(), payload.x(), payload.y(), payload.z(),
                                payload.yaw(), payload.pitch(),
                                payload.fuel(), payload.maxFuel(), payload.alive(), payload.hp(),
                                payload.reason()))
        );

        // 客户端 -> 服务端: 自毁自己的核弹
        registrar.playToServer(
                NukeSelfDestructPayload.TYPE,
                NukeSelfDestructPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Pattern matching rejects the request unless the sender is a ServerPlayer
                    // standing in a ServerLevel, and binds sp and sl for the lookups below.
                    if (!(context.player() instanceof net.minecraft.server.level.ServerPlayer sp)
                            || !(sp.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
                    by.TeldeNex.pud.entity.TacticalNukeArrowEntity nuke = null;
                    // An id above zero means the client named a specific nuke. Zero or a negative
                    // value skips straight to the search below.
                    if (payload.entityId() > 0) {
                        net.minecraft.world.entity.Entity e = sl.getEntity(payload.entityId());
                        if (e instanceof by.TeldeNex.pud.entity.TacticalNukeArrowEntity tn) nuke = tn;
                    }
                    // Falls back to a search when no id was given, or when that id no longer
                    // resolves to a nuke.
                    if (nuke == null) {
                        // 未提供或实体已消失 → 在 512 格内找离玩家最近的自己的核弹
                        double best = Double.MAX_VALUE;
                        // The search area is the player's bounding box grown by 512 on every side,
                        // a box rather than a sphere. Among matches, the one with the smallest
                        // squared distance wins.
                        for (by.TeldeNex.pud.entity.TacticalNukeArrowEntity n :
                                sl.getEntitiesOfClass(by.TeldeNex.pud.entity.TacticalNukeArrowEntity.class,
                                        sp.getBoundingBox().inflate(512.0))) {
                            // Dead nukes and nukes owned by someone else are skipped, so the
                            // fallback only ever picks the sender's own.
                            if (!n.isAlive() || !sp.getUUID().equals(n.getOwnerUuid())) continue;
                            double d = n.distanceToSqr(sp);
                            if (d < best) { best = d; nuke = n; }
                        }
                    }
                    // Ownership is checked again here because the lookup by id above accepts any
                    // nuke. A request naming another player's nuke ends without effect.
                    if (nuke != null && sp.getUUID().equals(nuke.getOwnerUuid())) {
                        // The integer argument is passed through to destroySilently as given.
                        nuke.destroySilently(2);
                    }
                })
        );

        // 服务端 -> 客户端: 核弹目标
        registrar.playToClient(
                NukeTargetPayload.TYPE,
                NukeTargetPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.NukeViewHandler.acceptTarget(payload.id(), payload.has(),
                                payload.x(), payload.y(), payload.z(), payload.kind()))
        );

        // 客户端 -> 服务端: 全息扫描请求
        registrar.playToServer(
                TargetScanRequestPayload.TYPE,
                TargetScanRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The requested range is passed to TargetScanHandler unchanged; this handler
                    // applies no bounds to it.
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player != null) {
                        by.TeldeNex.pud.handler.TargetScanHandler.handle(player, payload.range());
                    }
                })
        );

        // 服务端 -> 客户端: 全息扫描结果
        registrar.playToClient(
                TargetScanResultPayload.TYPE,
                TargetScanResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.TargetScanClientCache.accept(payload.entries()))
        );

        // 服务端 -> 客户端: 锁定警告
        registrar.playToClient(
                LockWarningPayload.TYPE,
                LockWarningPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.LockWarningClientCache.accept(payload))
        );

        // 服务端 -> 客户端: 量子位移相位态
        registrar.playToClient(
                QuantumPhasePayload.TYPE,
                QuantumPhasePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.QuantumPhaseClient.accept(payload.active()))
        );

        // 客户端 -> 服务端: 地形迷你地图请求
        registrar.playToServer(
                MinimapChunkRequestPayload.TYPE,
                MinimapChunkRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Minimap requests pass the active flag and range to StrikeMapChunkService as
                    // sent.
                    net.minecraft.server.level.ServerPlayer player =
                            (net.minecraft.server.level.ServerPlayer) context.player();
                    if (player != null) {
                        by.TeldeNex.pud.handler.StrikeMapChunkService.handle(player, payload.active(), payload.range());
                    }
                })
        );

        // 服务端 -> 客户端: 地形网格数据
        registrar.playToClient(
                MinimapChunkDataPayload.TYPE,
                MinimapChunkDataPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        by.TeldeNex.pud.client.MinimapRenderer.acceptServerGrid(
                                payload.centerX(), payload.centerZ(),
                                payload.halfRange(), payload.grid()))
        );

        // 辐射检测器：打开配置面板
        registrar.playToClient(RadiationMonitorOpenPayload.TYPE, RadiationMonitorOpenPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> by.TeldeNex.pud.client.gui.RadiationMonitorScreen.open(p)));

        // 辐射检测器：设置保存
        registrar.playToServer(RadiationMonitorConfigPayload.TYPE, RadiationMonitorConfigPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Applies a player's monitor panel settings to the block entity at the given
                    // position.
                    net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) ctx.player();
                    if (player == null) return;
                    net.minecraft.world.level.Level level = player.level();
                    if (!(level instanceof net.minecraft.server.level.ServerLevel sl)) return;
                    // The isLoaded check ensures the lookup below cannot load a chunk on behalf of
                    // a client request.
                    if (!sl.isLoaded(p.pos())) return;
                    // 仅允许 32 格内的玩家修改设置
                    if (player.distanceToSqr(p.pos().getX()+0.5, p.pos().getY()+0.5, p.pos().getZ()+0.5) > 32*32) return;
                    net.minecraft.world.level.block.entity.BlockEntity be = sl.getBlockEntity(p.pos());
                    // If the block is not a radiation monitor, nothing is changed and no message
                    // is sent.
                    if (be instanceof by.TeldeNex.pud.block.entity.RadiationMonitorBlockEntity mon) {
                        // Range, threshold and delay are passed to the setters as received; this
                        // handler applies no bounds to them.
                        mon.setRange(p.range());
                        mon.setThreshold(p.threshold());
                        mon.setDelay(p.delay());
                        mon.setOmniDirectional(p.omni());
                        net.minecraft.core.Direction[] dirs = net.minecraft.core.Direction.values();
                        int di = p.signalDir();
                        // signalDir is clamped into the index range of Direction.values(), which
                        // has six entries, so 9 maps to index 5 and -1 to index 0.
                        mon.setSignalDirection(dirs[Math.max(0, Math.min(dirs.length - 1, di))]);
                        // The confirmation is only sent when the settings were actually applied.
                        player.sendOverlayMessage(
                                Component.translatable("message.pud.rad_monitor.saved"));
                    }
                }));

        // 核弹远程操控
        registrar.playToServer(NukeControlPayload.TYPE, NukeControlPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Same ServerPlayer and ServerLevel pattern as the self-destruct handler.
                    if (!(ctx.player() instanceof net.minecraft.server.level.ServerPlayer sp)
                            || !(sp.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
                    net.minecraft.world.entity.Entity e = sl.getEntity(p.entityId());
                    // Unlike self-destruct, this has no search fallback: an id that does not
                    // resolve to a nuke drops the packet.
                    if (!(e instanceof by.TeldeNex.pud.entity.TacticalNukeArrowEntity nuke)) return;
                    // 服务端校验：仅所有者
                    if (nuke.getOwnerUuid() == null || !nuke.getOwnerUuid().equals(sp.getUUID())) return;
                // speedMul<0 表示松手，终止制导
                if (p.speedMul() < 0f) {
                        // A negative speedMul is the release signal, sent by
                        // sendNukeControlRelease as -1. Guidance ends and no angles are applied.
                        nuke.endGuidance();
                        return;
                }
                // Yaw, pitch, speed multiplier and roll go to applyGuidance unchanged; any limits
                // belong to that method.
                nuke.applyGuidance(p.yaw(), p.pitch(), p.speedMul(), p.roll());
        }));

    // ---- 辐射检测器探测 ----
        registrar.playToServer(RadiationMonitorProbePayload.TYPE, RadiationMonitorProbePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Read-only counterpart of the config handler, with the same loaded and
                    // 32-block checks.
                    if (!(ctx.player() instanceof net.minecraft.server.level.ServerPlayer player)) return;
                    net.minecraft.world.level.Level level = player.level();
                    if (!(level instanceof net.minecraft.server.level.ServerLevel sl)) return;
                    if (!sl.isLoaded(p.pos())) return;
                    // 仅允许 32 格内的玩家探测
                    if (player.distanceToSqr(p.pos().getX()+0.5, p.pos().getY()+0.5, p.pos().getZ()+0.5) > 32*32) return;
                    net.minecraft.world.level.block.entity.BlockEntity be = sl.getBlockEntity(p.pos());
                    if (be instanceof by.TeldeNex.pud.block.entity.RadiationMonitorBlockEntity mon) {
                        // get3DDataValue orders directions the same way as Direction.values() in
                        // vanilla, so the index sent here is the one the config handler above uses
                        // to rebuild the direction.
                        int dirIdx = mon.getSignalDirection().get3DDataValue();
                        // The reply goes through pushRadiationMonitorState, so stateOnly is true
                        // and the client gets fresh values rather than a request to reopen the
                        // panel.
                        pushRadiationMonitorState(player, p.pos(), mon.getRange(), mon.getThreshold(), dirIdx,
                                mon.getDelay(), mon.isOmniDirectional(), mon.getCurrentRadiation(), mon.isEmitting());
                    }
                }));
    }

    /** 客户端 -> 服务端: 实时操控核弹 */
    public static void sendNukeControl(int entityId, float yaw, float pitch, float speedMul, float roll) {
        // Sent on every call with no connection check; the server drops the packet unless the
        // sender owns the nuke.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new NukeControlPayload(entityId, yaw, pitch, speedMul, roll));
    }

    /** 服务端推送：打开辐射检测器配置面板 */
    public static void openRadiationMonitorPanel(net.minecraft.server.level.ServerPlayer player,
                                                 net.minecraft.core.BlockPos pos,
                                                 int range, int threshold, int signalDir, int delay, boolean omni,
                                                 int currentRad, boolean emitting) {
        // stateOnly false marks this as a request to open the panel, unlike the push below, which
        // carries the same fields with true.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new RadiationMonitorOpenPayload(pos, range, threshold, signalDir, delay, omni, currentRad, emitting, false));
    }

    /** 推送已开面板的实时状态（stateOnly，不重开 UI） */
    public static void pushRadiationMonitorState(net.minecraft.server.level.ServerPlayer player,
                                                 net.minecraft.core.BlockPos pos,
                                                 int range, int threshold, int signalDir, int delay, boolean omni,
                                                 int currentRad, boolean emitting) {
        // Same payload as openRadiationMonitorPanel with stateOnly set to true, so a panel that is
        // already open can refresh its readings.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new RadiationMonitorOpenPayload(pos, range, threshold, signalDir, delay, omni, currentRad, emitting, true));
    }

    /** 客户端 -> 服务端: 保存设置 */
    public static void sendRadiationMonitorConfig(net.minecraft.core.BlockPos pos,
                                                  int range, int threshold, int signalDir, int delay, boolean omni) {
        // The server re-checks distance and block type before applying these values, and clamps
        // only the direction.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new RadiationMonitorConfigPayload(pos, range, threshold, signalDir, delay, omni));
    }

    /** 客户端请求探测（服务端校验方块与距离） */
    public static void requestRadiationMonitorState(net.minecraft.core.BlockPos pos) {
        // The server answers through pushRadiationMonitorState, or not at all if the block or
        // distance check fails.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new RadiationMonitorProbePayload(pos));
    }

    /**
     * 发送量子化解除请求
     */
    public static void sendQuantumDeactivateRequest() {
        // Carries no data; the server decides whether the sender is quantumized.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new QuantumDeactivatePayload());
    }

    /**
     * 服务端向客户端同步辐射数据
     * @param player 目标玩家
     * @param radiationLevel 玩家当前辐射值
     */
    public static void sendRadiationSync(ServerPlayer player, int radiationLevel) {
        // -1 selects the computed noise strength in the overload below.
        sendRadiationSync(player, radiationLevel, -1);
    }

    /**
     * 服务端向客户端同步辐射数据（可指定噪点强度）。
     * @param noiseOverride >=0 时用作噪点强度;-1 走正常 computeNoiseStrength
     */
    public static void sendRadiationSync(ServerPlayer player, int radiationLevel, int noiseOverride) {
        int chunkRad = RadiationChunkHandler.getChunkRadiationForPlayer(player);
        // Chunk values are read at send time. Any noiseOverride of 0 or more is capped at 100, so
        // an override of 150 sends 100; only negative values fall back to computeNoiseStrength.
        boolean inChunk = RadiationChunkHandler.isPlayerInRadiationChunk(player);
        // 噪点强度(0-100)：指定时用传入值，否则按辐射计算
        int noise = noiseOverride >= 0 ? Math.min(100, noiseOverride) : computeNoiseStrength(player, radiationLevel, chunkRad);

        // The four values go out in the record's field order: level, chunk radiation, in-chunk
        // flag, noise.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new RadiationSyncPayload(radiationLevel, chunkRad, inChunk, noise)
        );
    }

    /** 噪点预览:向客户端发送一帧指定噪点强度(0-100) */
    public static void sendNoisePreview(ServerPlayer player, int noise) {
        // The noise is clamped to 0..100 before reaching the overload, so even -5 becomes a valid
        // override of 0. The player's real radiation level is sent, so only the noise is a
        // preview.
        sendRadiationSync(player, by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(player), Math.max(0, Math.min(100, noise)));
    }

    /** 计算客户端的噪点强度 0-100。超载免疫/创造/旁观为 0，出错时也为 0。 */
    private static int computeNoiseStrength(ServerPlayer player, int radiationLevel, int chunkRad) {
        // Sums weighted sources and clamps the total to 0..100. Example: level 40, chunk 60,
        // inventory 20, dropped 10, no effect, no Mekanism reading, not a dragon gives 40 + 15 + 6
        // + 10 = 71.
        try {
            // 免疫过滤
            if (OverloadStackManager.isOverloadImmune(player) || player.isCreative() || player.isSpectator()) {
                return 0;
            }

            // 主导项:玩家躯体辐射，低于 10 不计，否则 1:1
            int noise = 0;
            // A body level below 10 adds nothing, so 8 contributes 0 while 10 contributes 10.
            // Levels above 100 count as 100.
            if (radiationLevel >= 10) {
                // Math.round on a double returns a long, hence the int cast; the 1.0 factor leaves
                // the value unchanged.
                noise += (int) Math.round(Math.min(100, radiationLevel) * 1.0);
            }
            // 次要:玩家所在区块环境辐射(0.25:1)
            noise += (int) Math.round(Math.min(100, chunkRad) * 0.25);

            // 物品源:身上(0.3:1)+身边掉落的(封顶60)
            noise += (int) Math.round(Math.min(100, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player)) * 0.3);
            // Dropped-item radiation is added unscaled but capped at 60, so 90 adds 60.
            noise += Math.min(60, PlutoniumDragonEvents.scanNearbyDroppedRadiation(player));

            // 辐射效果 +15
            if (player.hasEffect(by.TeldeNex.pud.effect.ModEffects.radiationHolder())) noise += 15;

            // Mekanism 环境辐射层(×50 折入、封顶30)
            try {
                // Mekanism is read inside its own try, so a failure there only skips this term and
                // keeps the rest of the sum.
                double mekAmbient = MekanismCompat.readAmbientRadiation(player.level(), player.blockPosition());
                // Ambient values are scaled by 50 and capped at 30, so 0.2 adds 10 and 1.0 adds 30
                // rather than 50.
                if (mekAmbient > 0) noise += (int) Math.round(Math.min(30.0, mekAmbient * 50.0));
            } catch (Throwable ignore) { /* Mekanism 读取失败时静默跳过 */ }

            // 钚龙下限 18
            if (by.TeldeNex.pud.PlutoniumDragonEvents.isPlutoniumDragon(player)) {
                // Applied after every other term: a dragon whose sum is 5 gets 18, while one at 40
                // keeps 40.
                noise = Math.max(noise, 18);
            }

            // Final clamp to 0..100, needed because the terms together can exceed 100.
            return Math.max(0, Math.min(100, noise));
        } catch (Throwable t) {
            // Any throwable from the helpers gives 0, so a sync still goes out with no noise.
            return 0;
        }
    }

    /** 客户端触发核弹自爆 → 通知服务端 */
    public static void sendNukeSelfDestruct(int entityId) {
        // Skips sending when there is no connection and swallows any throwable, so a call from a
        // client with no server has no effect.
        try {
            if (Minecraft.getInstance().getConnection() == null) return; // 无连接不发
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new NukeSelfDestructPayload(entityId));
        } catch (Throwable ignored) {}
    }

    /** 服务端向指定玩家推送核弹目标 */
    public static void sendNukeTarget(net.minecraft.server.level.ServerPlayer player, int id, boolean has,
                                      double x, double y, double z, int kind) {
        // A null player returns early; send errors are swallowed, so callers on the server's tick
        // do not fail.
        if (player == null) return;
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new NukeTargetPayload(id, has, x, y, z, kind));
        } catch (Throwable ignored) {}
    }

    /** 服务端向指定玩家推送核弹遥测快照 */
    public static void sendNukeTelemetry(net.minecraft.server.level.ServerPlayer player,
                                         int id, double x, double y, double z,
                                         float yaw, float pitch,
                                         int fuel, int maxFuel,
                                         boolean alive, float hp, int reason) {
        // Same null guard and swallowed errors as sendNukeTarget.
        if (player == null) return;
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new NukeTelemetryPayload(id, x, y, z, yaw, pitch, fuel, maxFuel, alive, hp, reason));
        } catch (Throwable ignored) {}
    }

    /** 客户端 -> 服务端: 释放核弹操控（复用 NukeControlPayload 终止制导） */
    public static void sendNukeControlRelease(int entityId) {
        // Reuses NukeControlPayload with speedMul -1 and zero angles. The server handler reads
        // only the sign of speedMul before calling endGuidance.
        try {
            if (Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new NukeControlPayload(entityId, 0f, 0f, -1f, 0f)); // speedMul<0 → endGuidance
        } catch (Throwable ignored) {}
    }

    /**
     * 客户端发送超载切换请求到服务端
     */
    public static void sendOverloadToggle(boolean enabled) {
        // Sends with no connection guard, unlike the try-wrapped helpers in this class.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new OverloadTogglePayload(enabled));
    }

    /**
     * 客户端发送超载取消请求
     */
    public static void sendOverloadCancel() {
        // Same as the toggle: the payload is empty, and the server acts on the sender's own
        // overload.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new OverloadCancelPayload());
    }

    /**
     * 客户端发送效果可见性切换请求
     */
    public static void sendEffectVisibility(boolean visible) {
        // Connection-guarded and wrapped, so a failed send leaves the server's stored visibility
        // unchanged.
        try {
            if (Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new EffectVisibilityPayload(visible));
        } catch (Throwable ignored) {}
    }

    /**
     * 服务端向客户端同步超载状态。
     */
    public static void sendOverloadSync(ServerPlayer player, boolean active, int stacks, int duration) {
        // The client handler only logs these values; no client state is updated from them.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new OverloadSyncPayload(active, stacks, duration)
        );
    }

    /**
     * 服务端向单个客户端发送粒子触发
     */
    public static void sendParticleTrigger(ServerPlayer player, String effectName,
                                            double x, double y, double z) {
        // The receiving player is also the source, so on the client the effect counts as the
        // viewer's own and skips both visibility filters. The radius is 0, so laser_dark_domain
        // falls back to 40.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new ParticleTriggerPayload(player.getUUID(), effectName, x, y, z, 0)
        );
    }

    /**
     * 服务端向客户端同步高亮数据
     */
    public static void sendHighlightData(ServerPlayer player, java.util.List<HighlightPayload.HighlightEntry> entries) {
        // The whole entries list is sent in one payload; its encoding belongs to HighlightPayload.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new HighlightPayload(entries));
    }

    /**
     * 服务端向客户端同步区块辐射高亮数据
     */
    public static void sendRadiationChunkHighlight(ServerPlayer player, java.util.List<RadiationChunkHighlightPayload.ChunkEntry> entries) {
        // Same shape as sendHighlightData, for chunk entries.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new RadiationChunkHighlightPayload(entries));
    }

    /**
     * 向坐标半径范围内的玩家广播粒子触发包
     */
    public static void broadcastParticleTrigger(ServerPlayer source, String effectName,
                                                 double x, double y, double z, double radius) {
        // A visual radius of 0 leaves radius-dependent client cases on their defaults: 40 for
        // laser_dark_domain and 0 for laser_sky_dim.
        broadcastParticleTrigger(source, effectName, x, y, z, radius, 0f);
    }

    /**
     * 向坐标半径范围内的玩家发送粒子触发包，附带视觉半径。
     */
    public static void broadcastParticleTrigger(ServerPlayer source, String effectName,
                                                 double x, double y, double z, double radius,
                                                 float visualRadius) {
        // Without a source on a ServerLevel nothing is sent. Only players in that same level are
        // candidates, so other dimensions never receive the packet.
        if (source == null || !(source.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // 佩戴者关掉能力效果后，只给佩戴者本人发能力特效包
        boolean visible = EffectVisibilityManager.isEffectVisible(source.getUUID());
        // Squared radius lets the distance check avoid a square root per player; the default of 64
        // gives 4096.
        double radiusSq = radius * radius;
        for (net.minecraft.server.level.ServerPlayer player : sl.players()) {
            // When the source has hidden their effects, only the source can pass this check, and
            // only if within range. Otherwise every player in range receives the packet.
            if ((visible || player == source) && player.distanceToSqr(x, y, z) <= radiusSq) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                        player, new ParticleTriggerPayload(source.getUUID(), effectName, x, y, z, visualRadius)
                );
            }
        }
    }

    /**
     * 向范围内玩家广播粒子触发包，默认半径64格
     */
    public static void broadcastParticleTrigger(ServerPlayer source, String effectName,
                                                 double x, double y, double z) {
        // Default range of 64 blocks, with no visual radius.
        broadcastParticleTrigger(source, effectName, x, y, z, 64.0);
    }

    /**
     * 同步投射物锁定状态给玩家
     */
    public static void sendLockSync(ServerPlayer player, boolean active, boolean fired,
                                    java.util.List<by.TeldeNex.pud.network.ProjectileLockPayload.Entry> entries) {
        // Sends the full lock state; sendLockClear below uses the same payload with everything
        // off.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new by.TeldeNex.pud.network.ProjectileLockPayload(active, fired, entries));
    }

    /**
     * 清除客户端锁定UI。
     */
    public static void sendLockClear(ServerPlayer player) {
        // An empty list with both flags false tells the client to clear its lock display.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new by.TeldeNex.pud.network.ProjectileLockPayload(false, false,
                        java.util.List.of()));
    }

    /**
     * 发送锁定警告包给目标玩家
     */
    public static void sendLockWarning(ServerPlayer target,
                                       by.TeldeNex.pud.network.LockWarningPayload payload) {
        // The payload is built by the caller and sent unchanged to the target.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target, payload);
    }

    /**
     * 向指定玩家同步量子位移相位态。
     */
    public static void sendQuantumPhase(ServerPlayer target, boolean active) {
        // Errors are swallowed, so a failed send leaves the client in its previous phase state.
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    target, new by.TeldeNex.pud.network.QuantumPhasePayload(active));
        } catch (Throwable ignored) {}
    }

    /**
     * 客户端向服务端请求开火（扳机）。无连接时不发包。
     */
    public static void sendFireRequest() {
        // No connection means no packet; the trigger has no fields to fill.
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new by.TeldeNex.pud.network.ProjectileFirePayload());
        } catch (Throwable ignored) {}
    }

    // ---- 战术核弹 ----

    /** 服务端向客户端同步核弹就绪状态 */
    public static void sendStrikeReady(net.minecraft.server.level.ServerPlayer player, boolean ready) {
        // The client stores this flag in StrikeClientCache.setNukeReady and nothing else.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new StrikeReadyPayload(ready));
    }

    /** 服务端向客户端同步打击坐标状态 */
    public static void sendStrikeCoordSync(net.minecraft.server.level.ServerPlayer player,
                                           boolean valid, double x, double z) {
        // valid false tells the client its coordinates are not set; x and z are stored as given.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new StrikeCoordSyncPayload(valid, x, z));
    }

    /** 客户端向服务端请求发射战术核弹（扳机） */
    public static void sendNukeFire() {
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            // Connection-guarded like the other trigger helpers.
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(new NukeFirePayload());
        } catch (Throwable ignored) {}
    }

    /** 客户端向服务端发送打击坐标圈选 */
    public static void sendStrikeCoordSet(double x, double z) {
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            // clear is false, so the server treats x and z as the new target after its dragon
            // check.
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(new StrikeCoordPayload(false, x, z));
        } catch (Throwable ignored) {}
    }

    /**
     * Sends clear with zero coordinates, which the server ignores on the clear path.
     */
    public static void sendStrikeCoordClear() {
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(new StrikeCoordPayload(true, 0, 0));
        } catch (Throwable ignored) {}
    }

    /** 核弹落点爆炸：广播远程音效 + 大范围相机震动。 */
    public static void triggerNukeBoom(net.minecraft.server.level.ServerLevel level,
                                       double x, double y, double z, float shakeIntensity, int shakeTicks) {
        // The explosion sound reaches 256 blocks, while the camera shake only reaches 192, so
        // distant players hear the blast without feeling it.
        if (level == null) return;
        by.TeldeNex.pud.util.LocalBroadcast.sound(level, x, y, z, 256.0, by.TeldeNex.pud.registry.ModSounds.NUKE_EXPLOSION.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f);
        sendAreaCameraShake(level, x, y, z, 192.0, shakeIntensity, shakeTicks);
    }

    /**
     * 区域相机震动。半径内的玩家按距离线性衰减震动强度(最低 0.12 倍)，并附带震源坐标。
     */
    public static void sendAreaCameraShake(net.minecraft.server.level.ServerLevel level,
                                           double x, double y, double z,
                                           double radius, float shakeIntensity, int shakeTicks) {
        // A radius of zero or less returns early; this also prevents division by zero in the
        // factor below.
        if (level == null || radius <= 0) return;
        double radiusSq = radius * radius;
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            double d2 = player.distanceToSqr(x, y, z);
            if (d2 > radiusSq) continue;
            // Shake scales linearly down to a floor of 0.12. With radius 192, a player at 96 gets
            // 0.5, and one at 180 gets 0.0625, raised to 0.12.
            float factor = (float) Math.max(0.12, 1.0 - Math.sqrt(d2) / radius);
            // The source position goes with the scaled intensity, so the client knows where the
            // shake comes from as well as how strong it is.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new by.TeldeNex.pud.network.CameraShakePayload(shakeIntensity * factor, shakeTicks, x, y, z));
        }
    }

    /** 客户端向服务端请求全息扫描 */
    public static void requestTargetScan(double range) {
        // The range is sent as given; the server handler passes it to TargetScanHandler without
        // bounds.
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new by.TeldeNex.pud.network.TargetScanRequestPayload(range));
        } catch (Throwable ignored) {}
    }

    /** 服务端向指定玩家推送扫描结果 */
    public static void sendTargetScanResult(net.minecraft.server.level.ServerPlayer player,
                                            by.TeldeNex.pud.network.TargetScanResultPayload payload) {
        // The result payload is built by the caller and forwarded unchanged.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, payload);
    }

    /** 客户端向服务端请求地形网格 */
    public static void requestMinimapChunks(boolean active, double range) {
        // active and range are sent unchanged, with the same connection guard as the other
        // requests.
        try {
            if (net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new by.TeldeNex.pud.network.MinimapChunkRequestPayload(active, range));
        } catch (Throwable ignored) {}
    }

    /** 服务端向指定玩家推送地形网格 */
    public static void sendMinimapChunkData(net.minecraft.server.level.ServerPlayer player,
                                            by.TeldeNex.pud.network.MinimapChunkDataPayload payload) {
        // The grid payload is forwarded unchanged to the one player.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, payload);
    }


    /**
     * 量子化解除包
     * Client -> Server: Shift + F4 解除量子化
     */
    public record QuantumDeactivatePayload() implements CustomPacketPayload {
        /**
         * A packet with no fields: the unit codec writes nothing and, on decode, returns the
         * single instance created here.
         */
        public static final CustomPacketPayload.Type<QuantumDeactivatePayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.QUANTUM_DEACTIVATE_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, QuantumDeactivatePayload> STREAM_CODEC =
                StreamCodec.unit(new QuantumDeactivatePayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 辐射数据同步包
     * 由 服务端向客户端 发送，用于更新客户端的辐射缓存数据
     */
    public record RadiationSyncPayload(int radiationLevel, int chunkRadiation, boolean inRadiationChunk, int noiseStrength) implements CustomPacketPayload {
        /**
         * Fields are written in the order listed in composite, and decode must read them in that
         * same order. Ints use VAR_INT, so small values such as 0..100 fit in one byte.
         */
        public static final CustomPacketPayload.Type<RadiationSyncPayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.RADIATION_SYNC_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, RadiationSyncPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, RadiationSyncPayload::radiationLevel,
                        ByteBufCodecs.VAR_INT, RadiationSyncPayload::chunkRadiation,
                        ByteBufCodecs.BOOL, RadiationSyncPayload::inRadiationChunk,
                        ByteBufCodecs.VAR_INT, RadiationSyncPayload::noiseStrength,
                        RadiationSyncPayload::new
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 超载状态切换包
     * Client -> Server: 切换超载状态
     */
    public record OverloadTogglePayload(boolean enabled) implements CustomPacketPayload {
        /**
         * One boolean: true asks the server to add overload, false to remove it.
         */
        public static final CustomPacketPayload.Type<OverloadTogglePayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.OVERLOAD_TOGGLE_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, OverloadTogglePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, OverloadTogglePayload::enabled,
                        OverloadTogglePayload::new
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 超载取消请求包
     * Client -> Server: 取消超载
     */
    public record OverloadCancelPayload() implements CustomPacketPayload {
        /**
         * Empty like the quantum request; the sender identifies the player.
         */
        public static final CustomPacketPayload.Type<OverloadCancelPayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.OVERLOAD_CANCEL_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, OverloadCancelPayload> STREAM_CODEC =
                StreamCodec.unit(new OverloadCancelPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 核爆是否破坏方块切换包
     * Client -> Server: 切换后立即生效并写入服务端配置。
     */
    public record NuclearBreakTogglePayload(boolean enabled) implements CustomPacketPayload {
        /**
         * Encoded as one boolean; the server only acts on it for gamemasters.
         */
        public static final CustomPacketPayload.Type<NuclearBreakTogglePayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.NUCLEAR_BREAK_TOGGLE_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, NuclearBreakTogglePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, NuclearBreakTogglePayload::enabled,
                        NuclearBreakTogglePayload::new
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 超载状态同步包
     * Server -> Client: 同步超载状态到客户端
     */
    public record OverloadSyncPayload(boolean active, int stacks, int duration) implements CustomPacketPayload {
        /**
         * stacks and duration are encoded as VAR_INT after the active flag.
         */
        public static final CustomPacketPayload.Type<OverloadSyncPayload> TYPE =
                new CustomPacketPayload.Type<>(ModNetwork.OVERLOAD_SYNC_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, OverloadSyncPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, OverloadSyncPayload::active,
                        ByteBufCodecs.VAR_INT, OverloadSyncPayload::stacks,
                        ByteBufCodecs.VAR_INT, OverloadSyncPayload::duration,
                        OverloadSyncPayload::new
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 效果可见性切换包 (Client -> Server)
     * 玩家切换能力效果特效的显示状态。
     */
    public record EffectVisibilityPayload(boolean visible) implements CustomPacketPayload {
        /**
         * The server stores this flag for the sending player; no UUID is sent, because the
         * connection identifies the sender.
         */
        public static final CustomPacketPayload.Type<EffectVisibilityPayload> TYPE =
                new CustomPacketPayload.Type<>(EFFECT_VISIBILITY_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, EffectVisibilityPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, EffectVisibilityPayload::visible,
                        EffectVisibilityPayload::new
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 效果可见性同步包 (Server -> Client)
     * 同步某玩家的效果可见性状态，UUID 以字符串编码。
     */
    public record EffectVisibilitySyncPayload(UUID player, boolean visible) implements CustomPacketPayload {
        /**
         * The UUID travels as a UTF-8 string and is parsed back with UUID.fromString, which throws
         * on text that is not a UUID.
         */
        public static final CustomPacketPayload.Type<EffectVisibilitySyncPayload> TYPE =
                new CustomPacketPayload.Type<>(EFFECT_VISIBILITY_SYNC_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, EffectVisibilitySyncPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, payload -> payload.player().toString(),
                        ByteBufCodecs.BOOL, EffectVisibilitySyncPayload::visible,
                        (uuidStr, vis) -> new EffectVisibilitySyncPayload(java.util.UUID.fromString(uuidStr), vis)
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 粒子效果触发包 (Server -> Client)
     * 携带来源玩家、效果名、坐标与视觉半径。
     */
    public record ParticleTriggerPayload(UUID source, String effectName, double x, double y, double z, float radius) implements CustomPacketPayload {
        /**
         * The six-field composite takes a lambda with explicit boxed types. Source and name are
         * strings, the coordinates are doubles and radius is a float, in the order the client
         * reads them.
         */
        public static final CustomPacketPayload.Type<ParticleTriggerPayload> TYPE =
                new CustomPacketPayload.Type<>(PARTICLE_TRIGGER_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, ParticleTriggerPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, payload -> payload.source().toString(),
                        ByteBufCodecs.STRING_UTF8, ParticleTriggerPayload::effectName,
                        ByteBufCodecs.DOUBLE, ParticleTriggerPayload::x,
                        ByteBufCodecs.DOUBLE, ParticleTriggerPayload::y,
                        ByteBufCodecs.DOUBLE, ParticleTriggerPayload::z,
                        ByteBufCodecs.FLOAT, ParticleTriggerPayload::radius,
                        (String uuidStr, String name, Double px, Double py, Double pz, Float pr) ->
                                new ParticleTriggerPayload(UUID.fromString(uuidStr), name, px, py, pz, pr)
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 服务端 -> 客户端: 打开辐射检测器配置面板 */
    public record RadiationMonitorOpenPayload(net.minecraft.core.BlockPos pos, int range, int threshold, int signalDir,
                                              int delay, boolean omni, int currentRad, boolean emitting,
                                              boolean stateOnly) implements CustomPacketPayload {
        /**
         * Written by hand, so the writer and reader must list fields in the same order. Java
         * evaluates constructor arguments left to right, so the reads happen in the order they are
         * written: x, y, z, range, threshold, signalDir, delay, omni, currentRad, emitting,
         * stateOnly.
         */
        public static final CustomPacketPayload.Type<RadiationMonitorOpenPayload> TYPE =
                new CustomPacketPayload.Type<>(RAD_MONITOR_OPEN_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, RadiationMonitorOpenPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeInt(p.pos().getX()); buf.writeInt(p.pos().getY()); buf.writeInt(p.pos().getZ());
                            buf.writeInt(p.range()); buf.writeInt(p.threshold()); buf.writeInt(p.signalDir());
                            buf.writeInt(p.delay()); buf.writeBoolean(p.omni()); buf.writeInt(p.currentRad());
                            buf.writeBoolean(p.emitting()); buf.writeBoolean(p.stateOnly()); },
                        buf -> new RadiationMonitorOpenPayload(
                                new net.minecraft.core.BlockPos(buf.readInt(), buf.readInt(), buf.readInt()),
                                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readInt(),
                                buf.readBoolean(), buf.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 客户端 -> 服务端: 保存检测器设置 */
    public record RadiationMonitorConfigPayload(net.minecraft.core.BlockPos pos, int range, int threshold,
                                               int signalDir, int delay, boolean omni) implements CustomPacketPayload {
        /**
         * The same hand-written order as the open payload, minus the last three fields; the server
         * clamps only signalDir on receipt.
         */
        public static final CustomPacketPayload.Type<RadiationMonitorConfigPayload> TYPE =
                new CustomPacketPayload.Type<>(RAD_MONITOR_CONFIG_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, RadiationMonitorConfigPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeInt(p.pos().getX()); buf.writeInt(p.pos().getY()); buf.writeInt(p.pos().getZ());
                            buf.writeInt(p.range()); buf.writeInt(p.threshold()); buf.writeInt(p.signalDir());
                            buf.writeInt(p.delay()); buf.writeBoolean(p.omni()); },
                        buf -> new RadiationMonitorConfigPayload(
                                new net.minecraft.core.BlockPos(buf.readInt(), buf.readInt(), buf.readInt()),
                                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 客户端 -> 服务端: 面板打开期间请求一次实时探测 */
    public record RadiationMonitorProbePayload(net.minecraft.core.BlockPos pos) implements CustomPacketPayload {
        /**
         * Carries only the block position, as three ints; the server looks up everything else
         * itself.
         */
        public static final CustomPacketPayload.Type<RadiationMonitorProbePayload> TYPE =
                new CustomPacketPayload.Type<>(RAD_MONITOR_PROBE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, RadiationMonitorProbePayload> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeInt(p.pos().getX()); buf.writeInt(p.pos().getY()); buf.writeInt(p.pos().getZ()); },
                        buf -> new RadiationMonitorProbePayload(
                                new net.minecraft.core.BlockPos(buf.readInt(), buf.readInt(), buf.readInt())));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
