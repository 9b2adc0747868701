package by.TeldeNex.pud.handler;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SpellParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Handles the Undying Fury ability for Plutonium Dragons.
 * When the player would take lethal damage, there's a chance to survive
 * with full health (percentage based on ability level).
 * Higher levels have a higher chance (65% at level 5).
 * 
 * Events:
 * - Player takes lethal damage
 * - Random chance based on ability level
 * 
 * Effects:
 * - Damage is set to zero
 * - Player is restored to full health and receives buffs
 */
@EventBusSubscriber(modid = "pu_dragon")
public class UndyingHandler {

    /**
     * Level 1 gives 0.45 and each level above adds CHANCE_PER_LEVEL, so level 5 gives 0.45 + 0.05
     * * 4 = 0.65.
     */
    private static final double BASE_CHANCE = 0.45; // 45% base chance
    private static final double CHANCE_PER_LEVEL = 0.05; // 5% per level
    private static final int MAX_LEVEL = 5;
    private static final String TAG_UNDYING_COUNT = "pu_dragon_undying_count";
    private static final String TAG_UNDYING_LAST = "pu_dragon_undying_last";
    private static final int ACHIEVEMENT_THRESHOLD = 10;
    /**
     * Compared against world game time, so the cooldown keeps counting while the player is offline
     * or the chunk is unloaded.
     */
    private static final long TRIGGER_COOLDOWN_TICKS = 200L; // 10 seconds between triggers

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Only server players are handled, so the random roll, health change and persistent tags
        // happen only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
        if (opt.isEmpty() || !opt.get().isDragon()) {
            return;
        }

        DragonStateHandler handler = opt.get();
        if (handler.species() == null) {
            return;
        }

        // Only the plutonium_dragon species qualifies; a species with no registry key counts as
        // not plutonium.
        boolean isPlutonium = handler.species().unwrapKey()
                .map(k -> by.TeldeNex.pud.Pu_Dragon.res("plutonium_dragon").equals(k.identifier()))
                .orElse(false);
        if (!isPlutonium) {
            return;
        }

        // Check ability level
        int level = SkillEffectHandler.getAbilityLevel(player, "undying");
        // A level of zero or less means the ability is not learned, so no roll is made.
        if (level <= 0) {
            return;
        }

        // Cooldown check
        long now = player.level().getGameTime();
        // A missing tag reads as 0, so a first trigger is allowed once game time reaches 200
        // ticks.
        long lastTrigger = player.getPersistentData().getLongOr(TAG_UNDYING_LAST, 0L);
        // This check runs before the lethality and chance checks, so non-lethal hits during the
        // cooldown skip the roll entirely.
        if (now - lastTrigger < TRIGGER_COOLDOWN_TICKS) {
            return;
        }

        // Check if damage would be lethal
        float newDamage = event.getNewDamage();
        float currentHealth = player.getHealth();
        // A hit counts as lethal when it equals or exceeds current health. Damage that leaves any
        // health is ignored.
        if (newDamage < currentHealth) {
            return;
        }

        // Calculate chance
        double chance = BASE_CHANCE + (CHANCE_PER_LEVEL * (level - 1));
        // nextDouble is in [0, 1), so a chance of 0.45 succeeds on rolls from 0.0 up to but not
        // including 0.45.
        if (player.getRandom().nextDouble() >= chance) {
            return;
        }

        // Undying Fury triggers!
        event.setNewDamage(0f);

        // Give full health (undying ability rewards a full revive)
        player.setHealth(player.getMaxHealth());
        // The timestamp is stored only after a successful roll, so failed rolls never start the
        // cooldown.
        player.getPersistentData().putLong(TAG_UNDYING_LAST, now);

        // Extinguish and apply buffs
        player.setRemainingFireTicks(0);
        // All buffs last 300 ticks (15 s). Amplifiers are zero-based, so 3 means Regeneration IV.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 300, 3, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 300, 2, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 300, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300, 0, false, false, true));

        // Visual effects
        ServerLevel serverLevel = (ServerLevel) player.level();
        if (serverLevel != null) {
            // Particles centered on the player's torso
            if (by.TeldeNex.pud.config.ModConfig.effectPassiveFx) {
                serverLevel.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(), 40, 1.5, 2.0, 1.5, 0.1);
                serverLevel.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(), 30, 1.0, 1.5, 1.0, 0.05);
                serverLevel.sendParticles(SpellParticleOption.create(ParticleTypes.INSTANT_EFFECT, 0xFFFFFFFF, 1.0f), player.getX(), player.getY() + 1.0, player.getZ(), 20, 1.0, 1.0, 1.0, 0.05);
            }
            // The sound plays whether or not the passive particle setting is on; only the three
            // particle bursts are gated.
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 1.2f);
            by.TeldeNex.pud.network.ModNetwork.broadcastParticleTrigger(player, "flare", player.getX(), player.getY() + 1.0D, player.getZ(), 48.0D);
        }

        player.sendOverlayMessage(Component.literal("§6").append(Component.translatable("gui.pud.text.26")));

        // Achievements
        int triggerCount = player.getPersistentData().getIntOr(TAG_UNDYING_COUNT, 0) + 1;
        player.getPersistentData().putInt(TAG_UNDYING_COUNT, triggerCount);
        // The basic grant runs on every trigger, so grant() is expected to tolerate repeats.
        PuDragonAchievementHandler.grant(player, "undying");
        // Uses >= rather than ==, so undying_master is re-granted on every trigger from the 10th
        // onward.
        if (triggerCount >= ACHIEVEMENT_THRESHOLD) {
            PuDragonAchievementHandler.grant(player, "undying_master");
        }

        // Broadcast the crystal effect in front of the player to nearby players.
        try {
            net.minecraft.world.phys.Vec3 look = player.getLookAngle();
            net.minecraft.world.phys.Vec3 front = player
                .getEyePosition()
                .add(look.scale(1.8))
                .add(0.0D, -0.15D, 0.0D);
            by.TeldeNex.pud.network.ModNetwork.broadcastParticleTrigger(
                player,
                "undying_crystal",
                front.x,
                front.y,
                front.z,
                48.0D
            );
        } catch (Throwable ignored) {
        }
    }
}
