/*
 * Spawns the server-side visuals for abilities: particle bursts, sounds, and short-lived effect
 * entities such as magic circles, shockwave rings, auras, shields, beams, gravity fields, a white
 * hole, decay zones and skill emitters. Most public methods first check the ModConfig flags
 * effectsMasterEnabled and effectCastFx and the 64-block player proximity test in
 * isWithinRenderDistance. They then either send particles directly or build an entity, set its
 * fields and add it with addFreshEntity. Many public methods are thin presets that pass fixed
 * radii, lifetimes, fade values and colors to the full spawnMagicCircle overload or to the private
 * builders spawnRing, spawnAura, spawnShield and spawnSkillEmitter. The only shared state is the
 * constant pattern codes and color arrays.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.entity.AuraEntity;
import by.TeldeNex.pud.entity.DecayZoneEntity;
import by.TeldeNex.pud.entity.GravityFieldEntity;
import by.TeldeNex.pud.entity.LaserBeamEntity;
import by.TeldeNex.pud.entity.MagicCircleEntity;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.ShieldEntity;
import by.TeldeNex.pud.entity.ShockwaveEntity;
import by.TeldeNex.pud.entity.SkillEmitterEntity;
import by.TeldeNex.pud.entity.WhiteHoleEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Серверные вспомогательные методы для спавна визуальных эффектов
 * (ауры, кольца, щиты), используемых способностями.
 */
public final class AbilityEffectHandler {
    // Типы узоров магического круга
    public static final int PATTERN_STAR = 0;
    /**
     * Integer pattern codes handed unchanged to MagicCircleEntity.setPatternType; this class only
     * selects among them, and the entity decides how each code is drawn.
     */
    public static final int PATTERN_RUNE = 1;
    public static final int PATTERN_HEXAGRAM = 2;
    public static final int PATTERN_NUCLEAR = 3;
    public static final int PATTERN_RADIATION = 4;
    public static final int PATTERN_QUANTUM = 5;
    public static final int PATTERN_HEAL = 6;
    public static final int PATTERN_SHIELD = 7;
    public static final int PATTERN_GRAVITY = 8;
    public static final int PATTERN_CORE = 9;

    /**
     * The class holds only static methods and constants, so the private constructor stops it from
     * being instantiated.
     */
    private AbilityEffectHandler() {}

    // ------------------
    // Цветовые пресеты (RGBA, 0-1)
    // ------------------
    private static final float[] COLOR_NUCLEAR = {0.83f, 0.65f, 0.35f, 0.90f};  // Радиоактивный плутоний (мягкий оранжевый)
    /**
     * Each preset is an RGBA array read by index 0 to 3 and passed component by component to the
     * setColor methods. None of these arrays is written anywhere in this class.
     */
    private static final float[] COLOR_AURA = {0.00f, 1.00f, 0.30f, 0.60f};     // Зелёная радиационная аура
    private static final float[] COLOR_OVERLOAD = {1.00f, 0.20f, 0.10f, 0.90f};  // Красный риск (цепная реакция)
    private static final float[] COLOR_HEAL = {0.20f, 1.00f, 0.40f, 0.70f};      // Зеленый (поддержка жизни)
    private static final float[] COLOR_SHIELD = {0.00f, 0.60f, 1.00f, 0.70f};   // Голубой (барьер)
    private static final float[] COLOR_QUANTUM = {0.50f, 0.20f, 1.00f, 0.80f};   // Фиолетовый (квантовый)
    private static final float[] COLOR_FISSION = {1.00f, 0.80f, 0.00f, 0.90f};   // Жёлтый (распад/деление)
    private static final float[] COLOR_LASER = {0.15f, 0.92f, 0.86f, 0.85f};     // Бирюзовый лазер/наведение
    private static final float[] COLOR_GRAVITY = {0.60f, 0.10f, 0.90f, 0.70f};   // Фиолетовый / гравитационное сжатие

    /**
     * Gates most spawns. When the owner is a Player, only that player's distance counts, so
     * another player standing beside the effect does not make it visible. Otherwise the nearest
     * player of any kind is used. Returns false when no player qualifies.
     */
    private static boolean isWithinRenderDistance(ServerLevel level, Vec3 pos, LivingEntity owner) {
        // Distances are compared squared (64 * 64 = 4096) so no square root is needed; the visible
        // range is 64 blocks.
        double maxDistSq = 64.0 * 64.0;
        if (owner instanceof Player player) {
            return player.distanceToSqr(pos) <= maxDistSq;
        }

        // The result is re-checked with distanceToSqr against the same 4096 limit, so the 64-block
        // bound holds whatever radius the nearest-player search itself uses.
        Player nearest = level.getNearestPlayer(pos.x, pos.y, pos.z, maxDistSq, null);
        return nearest != null && nearest.distanceToSqr(pos) <= maxDistSq;
    }

    /**
     * Spawn nuclear blast visual effects using particles, sounds and a white hole entity.
     * Creates explosion particles, the white hole and magic circles.
     * 
     * @param l the server level to spawn in
     * @param p the position of the explosion
     * @param r the radius of the explosion effect
     * @param owner the entity that caused the explosion (can be null)
     */
    public static void spawnNuclearBlastEffect(ServerLevel l, Vec3 p, double r, LivingEntity owner) {
        // The level and position must be non-null. The owner may be null, in which case visibility
        // falls back to the nearest player and the white hole gets a null owner.
        Objects.requireNonNull(l);
        Objects.requireNonNull(p);
        // A negative radius would flip the sign of the particle spread values below, so it is
        // clamped to zero first.
        r = Math.max(r, 0.0);
        // When no player is within range, only the explosion sound is played and the method
        // returns. No white hole entity is created in this branch, unlike the disabled-effects
        // branch below.
        if (!isWithinRenderDistance(l, p, owner)) {
            l.playSound(null, p.x, p.y, p.z,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                net.minecraft.sounds.SoundSource.PLAYERS, 10.0f, 0.8f);
            return;
        }
        // Если эффекты заклинаний выключены — только звук и белая дыра, без частиц
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) {
            // With cast effects turned off, the two sounds are played at fixed pitch and the white
            // hole is still spawned at p + 0.5, the same placement as the full path. The method
            // returns before any particles or magic circles are sent.
            l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, net.minecraft.sounds.SoundSource.PLAYERS, 10.0F, 0.8F);
            l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS, 30.0F, 0.8F);
            WhiteHoleEntity bhOff = new WhiteHoleEntity(by.TeldeNex.pud.entity.ModEntities.WHITE_HOLE.get(), l);
            bhOff.setPos(p.x, p.y + 0.5, p.z);
            bhOff.setOwner(owner);
            l.addFreshEntity(bhOff);
            return;
        }

        // Основная вспышка
        l.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), p.x, p.y + 1.0, p.z,
                1, 0.0, 0.0, 0.0, 0.0);
        l.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.x, p.y + 0.5, p.z,
                1, 0.0, 0.0, 0.0, 0.0);

        // Множители плотности/сложности для количества частиц
        int densityMul = 2;
        // The two multipliers and the division by 2 give an overall factor of 2. For example,
        // flames become 80 * 2 * 2 / 2 = 160.
        int complexityMul = 2;
        // базовые значения, умножаемые на множители и ограниченные сверху
        int baseFlame = 80;
        int baseSoul = 30;
        int baseExpl = 15;
        int baseCloud = 100;
        int baseSmoke = 80;
        int baseGroundFlame = 150;
        int baseSmallFlame = 80;

        // With the current multipliers none of the caps is reached. The resulting counts are flame
        // 160, soul 60, explosion 30, cloud 200, smoke 160, ground flame 300 and small flame 160.
        int flameCount = Math.min(400, baseFlame * densityMul * complexityMul / 2);
        int soulCount = Math.min(200, baseSoul * densityMul * complexityMul / 2);
        int explosionCount = Math.min(100, baseExpl * densityMul * complexityMul / 2);
        int cloudCount = Math.min(400, baseCloud * densityMul * complexityMul / 2);
        int smokeCount = Math.min(300, baseSmoke * densityMul * complexityMul / 2);
        int groundFlameCount = Math.min(500, baseGroundFlame * densityMul * complexityMul / 2);
        int smallFlameCount = Math.min(300, baseSmallFlame * densityMul * complexityMul / 2);

        // Flames are spread horizontally by 0.3 of the radius but only 1 block vertically, which
        // keeps the core flash compact while wider rings follow.
        l.sendParticles(ParticleTypes.FLAME, p.x, p.y + 1.0, p.z,
                flameCount, r * 0.3, 1.0, r * 0.3, 0.15);
        l.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 1.0, p.z,
                soulCount, r * 0.3, 1.0, r * 0.3, 0.10);

        // Концентрические взрывные кольца по радиусу, чтобы придать геометрию пошаговому взрыву
        for (double wr : new double[] {r * 0.4, r * 0.7, r}) {
            // The count scales from 0.5 to 1.0 of explosionCount as the ring grows. With r = 10
            // the rings get 21, 25 and 30 explosion particles. With r = 0, wr / r is NaN, the cast
            // yields 0, and Math.max forces exactly 1 per ring.
            int c = Math.min(80, Math.max(1, (int)(explosionCount * (0.5 + (wr / r) * 0.5))));
            l.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y + 0.5, p.z, c, wr, 0.5, wr, 0.15);
            // Smoke uses half the explosion count, at least 1, and spreads over 0.8 of the ring
            // radius. With r = 10 that gives 10, 12 and 15 particles.
            l.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.5, p.z,
                    Math.max(1, c / 2), wr * 0.8, 0.5, wr * 0.8, 0.2);
        }

        // Вертикальные атмосферные облака (визуально сильно расширяем)
        l.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 0.5 + 20.0, p.z,
                cloudCount, r * 0.15, 20.0, r * 0.15, 0.12);
        // The cloud and smoke columns are centred 20 blocks above the blast and spread 20 to 25
        // blocks vertically, so they read as a tall plume. Their horizontal spread stays narrow at
        // 0.15 to 0.2 of the radius.
        l.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.5 + 20.0, p.z,
                smokeCount, r * 0.2, 25.0, r * 0.2, 0.08);
        // Ground flames sit 0.1 above the impact with only 0.2 vertical spread and low speed, so
        // they hug the surface across 0.8 of the radius.
        l.sendParticles(ParticleTypes.FLAME, p.x, p.y + 0.1, p.z,
                groundFlameCount, r * 0.8, 0.2, r * 0.8, 0.03);
        l.sendParticles(ParticleTypes.SMALL_FLAME, p.x, p.y + 0.1, p.z,
                smallFlameCount, r * 0.6, 0.2, r * 0.6, 0.02);

        // These extra layers resolve to 80 sparks, 50 fireworks and 120 enchant glyphs. Each stays
        // under its cap.
        l.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.5, p.z,
            Math.min(200, 40 * densityMul * complexityMul / 2), r * 0.9, 2.0, r * 0.9, 0.60);
        l.sendParticles(ParticleTypes.FIREWORK, p.x, p.y + 1.0, p.z,
            Math.min(120, 25 * densityMul * complexityMul / 2), r * 0.12, 15.0, r * 0.12, 0.50);
        l.sendParticles(ParticleTypes.ENCHANT, p.x, p.y + 0.2, p.z,
            Math.min(200, 60 * densityMul * complexityMul / 2), r * 0.5, 4.0, r * 0.5, 0.15);

        // Each sound's pitch is randomised into the range 0.8 to 1.2, so repeated blasts do not
        // sound identical.
        l.playSound(null, p.x, p.y, p.z,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                net.minecraft.sounds.SoundSource.PLAYERS, 10.0f, 0.8f + l.getRandom().nextFloat() * 0.4f);
        l.playSound(null, p.x, p.y, p.z,
                net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                net.minecraft.sounds.SoundSource.PLAYERS, 30.0f, 0.8f + l.getRandom().nextFloat() * 0.4f);

        // После импульса создаём белую дыру
        WhiteHoleEntity bh = new WhiteHoleEntity(by.TeldeNex.pud.entity.ModEntities.WHITE_HOLE.get(), l);
        // The white hole is added only after all particles have been sent, and it uses the same
        // 0.5 lift as the disabled-effects branch.
        bh.setPos(p.x, p.y + 0.5, p.z);
        bh.setOwner(owner);
        l.addFreshEntity(bh);
        // Если эффекты отключены в конфиге — не спавним дополнительные визуальные маркеры
        if (ModConfig.effectsMasterEnabled && ModConfig.effectCastFx) {
            // There are two nested circles. The inner one has radius 8, the nuclear pattern and
            // rotation 0.5. The outer one has radius 18, the rune pattern, reverse rotation -0.5,
            // half-bright color and alpha 0.3 times the preset. Each call still passes through
            // spawnMagicCircle's own config and proximity checks.
            spawnMagicCircle(l, p, 8.0f, COLOR_NUCLEAR[0], COLOR_NUCLEAR[1], COLOR_NUCLEAR[2], COLOR_NUCLEAR[3], PATTERN_NUCLEAR, 0.5f, 0.05f, 0.15f);
            spawnMagicCircle(l, p, 18.0f, COLOR_NUCLEAR[0] * 0.5f, COLOR_NUCLEAR[1] * 0.5f, COLOR_NUCLEAR[2] * 0.5f, COLOR_NUCLEAR[3] * 0.3f, PATTERN_RUNE, -0.5f, 0.10f, 0.25f);
        }
    }

    /**
     * Beam particles are sent to clients with sendParticles, and the visibility check uses the start
     * point s only, so a beam whose start is far away is skipped even if its end is near a player.
     */
    public static void spawnFissionBeamEffect(ServerLevel l, Vec3 s, Vec3 e) {
        // Visibility is tested at the start point only, with no owner, so the nearest player
        // decides.
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, s, null)) {
            return;
        }

        // Энергия деления - визуализация цепной реакции
        for (int i = 0; i <= 20; i++) {
            // There are 21 evenly spaced samples, from t = 0 to t = 1 inclusive. With a count of
            // 0, sendParticles treats the offsets as a motion vector scaled by the speed, so each
            // END_ROD drifts upward at 0.1 instead of scattering.
            double t = (double) i / 20.0D;
            Vec3 pt = s.lerp(e, t);
            l.sendParticles(ParticleTypes.END_ROD, pt.x, pt.y + 0.5, pt.z, 0, 0.0, 0.1, 0.0, 1.0);
        }
        for (int i = 0; i <= 30; i++) {
            // There are 31 glow samples along the beam. Souls appear on every third sample (11 in
            // total) and sparks on every fourth (8 in total, i = 0 to 28).
            double t = (double) i / 30.0D;
            Vec3 pt = s.lerp(e, t);
            l.sendParticles(ParticleTypes.GLOW, pt.x, pt.y + 0.5, pt.z, 1, 0.0, 0.0, 0.0, 0.0);
            if (i % 3 == 0) {
                l.sendParticles(ParticleTypes.SOUL, pt.x, pt.y + 0.5 + 0.3, pt.z, 0, 0.0, 0.02, 0.0, 1.0);
            }
            if (i % 4 == 0) {
                // The same random offset in the range -0.2 to 0.2 is added to both x and z, so
                // sparks shift along a diagonal.
                double off = l.getRandom().nextDouble() * 0.4 - 0.2;
                l.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        pt.x + off, pt.y + 0.5, pt.z + off, 0,
                        (l.getRandom().nextDouble() - 0.5) * 0.3, 0.1, (l.getRandom().nextDouble() - 0.5) * 0.3, 1.0);
            }
        }
    }

    public static void spawnRadiationAuraEffect(ServerLevel l, Vec3 c, float r) {
        // The ring of particles and the circle below are all built around the centre c, with r as
        // the ring radius in blocks.
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, c, null)) {
            return;
        }
        // радиоактивное свечение 
        for (int i = 0; i < 8; i++) {
            // There are eight points spaced 45 degrees apart, placed on a circle of radius r at
            // half a block above c.
            double a = Math.PI * 2.0D * (double) i / 8.0D;
            l.addParticle(ParticleTypes.END_ROD, true, true, c.x + Math.cos(a) * r, c.y + 0.5, c.z + Math.sin(a) * r, 0.0D, 0.02D, 0.0D);
        }
        // Glow fills 0.4 of the radius and the 8 END_ROD particles scatter slightly past it, at
        // 1.15 r. The rune circle that follows has radius 0.7 r and uses the default rotation 1.0
        // and fades 0.15 and 0.20.
        l.sendParticles(ParticleTypes.GLOW, c.x, c.y + 0.5, c.z, 16, r * 0.4, 0.5, r * 0.4, 0.02);
        l.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.5, c.z, 8, r * 1.15, 0.1, r * 1.15, 0.02);
        // radioactive magic circle 
        spawnMagicCircle(l, c, r * 0.7f, COLOR_AURA[0], COLOR_AURA[1], COLOR_AURA[2], COLOR_AURA[3], PATTERN_RUNE);
    }

    /**
     * Spawn a magic circle that appears when charging begins and rotates during cast.
     * Uses MagicCircleEntity with runic patterns for visual flair.
     * 
     * @param l the server level to spawn in
     * @param p the position for the circle center
     * @param skillId the ID of the skill being charged (determines color and pattern)
     * @param progress the charging progress (0.0 to 1.0)
     * @param rotation base rotation speed, scaled per skill
     */
    public static void spawnSkillChargeCircle(ServerLevel l, Vec3 p, String skillId, float progress, float rotation) {
        // This method is intended to be called repeatedly while a skill charges. Each call spawns
        // a fresh circle entity, and this method removes no earlier circle.
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, p, null)) {
            return;
        }
        
        // Применяем пропорциональный вклад радиуса на основе прогресса зарядки
        float baseRadius = 1.5f + progress * 1.5f;
        // The radius grows linearly from 1.5 at progress 0 to 3.0 at progress 1, for example 2.25
        // at 0.5. Progress is not clamped, so values above 1 give larger circles. Each case below
        // scales ringRot from the caller's rotation.
        float ringRot = rotation;
        
        float[] color;
        int pat;
        
        // Определяем паттерн и цвет в зависимости от типа способности (используем «чистую» палитру)
        switch (skillId) {
            // A null skillId makes the String switch throw a NullPointerException. Cases that
            // share a body, such as plutonium_bolt and decay_ray, get identical circles. With
            // rotation 1.0, for example, laser_guidance spins at 2.5 and fusion at 0.6.
            case "gravity_compression":
                pat = PATTERN_GRAVITY;
                color = COLOR_GRAVITY;
                ringRot *= 1.2f;
                break;
            case "nuclear_blast":
                pat = PATTERN_RADIATION;
                color = COLOR_NUCLEAR;
                ringRot *= 1.5f;
                break;
            case "fission_beam":
                pat = PATTERN_NUCLEAR;
                color = COLOR_NUCLEAR;
                ringRot *= 1.5f;
                break;
            case "radiation_breath":
                pat = PATTERN_RADIATION;
                color = COLOR_NUCLEAR;
                ringRot *= 0.8f;
                break;
            case "plutonium_projectile":
                pat = PATTERN_CORE;
                color = COLOR_FISSION;
                ringRot *= 1.8f;
                break;
            case "plutonium_bolt":
            case "decay_ray":
                pat = PATTERN_NUCLEAR;
                color = COLOR_NUCLEAR;
                ringRot *= 1.5f;
                break;
            case "decay_nova":
                pat = PATTERN_RADIATION;
                color = COLOR_HEAL;
                ringRot *= 1.2f;
                break;
            case "white_breath":
                pat = PATTERN_STAR;
                // White breath has no preset array, so a new RGBA array is allocated on every
                // call.
                color = new float[] {1.0f, 1.0f, 1.0f, 0.9f};
                ringRot *= 2.0f;
                break;
            case "radiation_heal":
                pat = PATTERN_HEAL;
                color = COLOR_HEAL;
                ringRot *= 0.8f;
                break;
            case "overload":
                pat = PATTERN_CORE;
                color = COLOR_OVERLOAD;
                ringRot *= 2.0f;
                break;
            case "quantum_leap":
            case "quantumization":
                pat = PATTERN_QUANTUM;
                color = COLOR_QUANTUM;
                ringRot *= 1.2f;
                break;
            case "laser_guidance":
                pat = PATTERN_STAR;
                color = COLOR_LASER;
                ringRot *= 2.5f;
                break;
            case "plutonium_domain":
            case "radiation_shield":
                pat = PATTERN_SHIELD;
                color = COLOR_AURA;
                ringRot *= 0.8f;
                break;
            case "fusion":
                pat = PATTERN_NUCLEAR;
                color = COLOR_FISSION;
                ringRot *= 0.6f;
                break;
            // Unknown skill ids fall back to a star pattern in the nuclear color, and the caller's
            // rotation is left unscaled.
            default:
                pat = PATTERN_STAR;
                color = COLOR_NUCLEAR;
                break;
        }
        
        // Круг с радиусом, растущим по мере зарядки
        spawnMagicCircle(l, p, baseRadius, color[0], color[1], color[2], color[3], pat, ringRot);
    }

    /**
     * Every magic circle in this class is created through this overload. The other two overloads
     * only fill in the rotation and fade defaults.
     */
    public static void spawnMagicCircle(ServerLevel l, Vec3 p, float rad, float r, float g, float b, float a, int pat, float rot, float fi, float fo) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, p, null)) {
            return;
        }
        MagicCircleEntity e = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), l);
        // The circle is lifted 0.03 above the given point, a small offset so it sits just above
        // the surface.
        e.setPos(p.x, p.y + 0.03, p.z);
        e.setRadius(rad);
        e.setColor(r, g, b, a);
        e.setPatternType(pat);
        e.setRotationSpeed(rot);
        // The values fi and fo are forwarded unchanged to setFade, and the entity interprets them.
        e.setFade(fi, fo);
        l.addFreshEntity(e);
    }

    /**
     * Spawn a magic circle entity with custom color and pattern, using default rotation and fade timings.
     * 
     * @param l the server level to spawn in
     * @param p the position for the circle center
     * @param rad the radius of the circle
     * @param r red color component (0-1)
     * @param g green color component (0-1)
     * @param b blue color component (0-1)
     * @param a alpha (transparency) component (0-1)
     * @param pat the pattern type to render
     */
    public static void spawnMagicCircle(ServerLevel l, Vec3 p, float rad, float r, float g, float b, float a, int pat) {
        // Uses rotation 1.0 with fades 0.15 and 0.20.
        spawnMagicCircle(l, p, rad, r, g, b, a, pat, 1.0f, 0.15f, 0.20f);
    }

    public static void spawnMagicCircle(ServerLevel l, Vec3 p, float rad, float r, float g, float b, float a, int pat, float rot) {
        // Keeps the caller's rotation and uses the same default fades, 0.15 and 0.20, as the
        // eight-argument overload.
        spawnMagicCircle(l, p, rad, r, g, b, a, pat, rot, 0.15f, 0.20f);
    }

    /**
     * All four arguments must be non-null; a null throws before the config check.
     */
    public static void spawnLaserBeam(ServerLevel l, LivingEntity owner, Vec3 s, Vec3 e) {
        Objects.requireNonNull(l);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(s);
        Objects.requireNonNull(e);

        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // Because the owner is passed, a Player owner must itself be within 64 blocks of the start
        // point s for the beam to spawn.
        if (!isWithinRenderDistance(l, s, owner)) {
            return;
        }

        LaserBeamEntity b = new LaserBeamEntity(ModEntities.LASER_BEAM.get(), l);
        b.setBeam(owner, s, e);
        l.addFreshEntity(b);
    }

    /**
     * The owner is required and becomes the field's owner. As with the laser, a Player owner must
     * be within range of p.
     */
    public static void spawnGravityField(ServerLevel l, Vec3 p, LivingEntity owner) {
        Objects.requireNonNull(l);
        Objects.requireNonNull(p);
        Objects.requireNonNull(owner);

        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // When cast effects are disabled or nobody is in range, no field entity is created at all.
        if (!isWithinRenderDistance(l, p, owner)) {
            return;
        }

        GravityFieldEntity f = new GravityFieldEntity(ModEntities.GRAVITY_FIELD.get(), l);
        f.setPos(p.x, p.y, p.z);
        f.setOwner(owner);
        l.addFreshEntity(f);
    }

    /**
     * Спавнит зону распада (DecayZoneEntity) в указанной позиции.
     * 
     * @param l уровень (сервер)
     * @param p позиция центра
     * @param abilityLevel уровень способности — задаёт параметры зоны
     */
    public static void spawnDecayZone(ServerLevel l, Vec3 p, int abilityLevel) {
        // Delegates with no owner UUID, so the zone is spawned without setOwnerUUID being called.
        spawnDecayZone(l, p, abilityLevel, null);
    }

    /**
     * Спавнит зону распада (DecayZoneEntity) в указанной позиции.
     * 
     * @param l уровень (сервер)
     * @param p позиция центра
     * @param abilityLevel уровень способности — задаёт параметры зоны
     * @param ownerUUID UUID владельца (опционально)
     */
    public static void spawnDecayZone(ServerLevel l, Vec3 p, int abilityLevel, UUID ownerUUID) {
        // Unlike most methods here, the decay zone ignores the ModConfig effect flags. It depends
        // only on a player being within 64 blocks of p.
        Objects.requireNonNull(l);
        Objects.requireNonNull(p);

        // If no player is within range the zone entity is not created at all, not merely left
        // undrawn.
        if (!isWithinRenderDistance(l, p, null)) {
            return;
        }

        DecayZoneEntity zone = new DecayZoneEntity(
            ModEntities.DECAY_ZONE.get(), l);
        // Центрируем зону по заданной позиции (координаты слегка смещаем вверх чтобы не проваливалась)
        zone.setPos(p.x, p.y + 0.1, p.z);
        // Инициализируем параметры зоны на основе уровня способности
        zone.initFromLevel(abilityLevel);
        // Устанавливаем владельца если предоставлен
        if (ownerUUID != null) {
            // setOwnerUUID is called only when a UUID is supplied; with null, the zone keeps
            // whatever owner state its constructor gives it.
            zone.setOwnerUUID(ownerUUID);
        }
        // Добавляем сущность в мир
        l.addFreshEntity(zone);
    }

    /** Overload — красный рунический круг с быстрым вращением */
    public static void spawnOverloadCircle(ServerLevel l, Vec3 p) {
        // Each circle preset checks the config itself and then again inside spawnMagicCircle,
        // which also applies the proximity test. This one has radius 4, fast rotation 2.0 and
        // fades 0.05 and 0.30.
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        spawnMagicCircle(l, p, 4f, COLOR_OVERLOAD[0], COLOR_OVERLOAD[1], COLOR_OVERLOAD[2], COLOR_OVERLOAD[3],
                PATTERN_RUNE, 2.0f, 0.05f, 0.30f);
    }

    /** Heal — шестиугольный мандала с медленным пульсом */
    public static void spawnHealCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // Radius 3, hexagram pattern, slow rotation 0.5 and equal fades of 0.30.
        spawnMagicCircle(l, p, 3f, COLOR_HEAL[0], COLOR_HEAL[1], COLOR_HEAL[2], COLOR_HEAL[3],
                PATTERN_HEXAGRAM, 0.5f, 0.30f, 0.30f);
    }

    /** Quantum — фиолетовая гексаграмма */
    public static void spawnQuantumCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // Radius 5, hexagram pattern, rotation 1.5 and fades 0.10 and 0.15.
        spawnMagicCircle(l, p, 5f, COLOR_QUANTUM[0], COLOR_QUANTUM[1], COLOR_QUANTUM[2], COLOR_QUANTUM[3],
                PATTERN_HEXAGRAM, 1.5f, 0.10f, 0.15f);
    }

    /** Shield — голубой рунический круг с медленным вращением */
    public static void spawnShieldCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // The smallest preset, with radius 2.5, rune pattern, rotation 0.3 and fades 0.20 and
        // 0.25.
        spawnMagicCircle(l, p, 2.5f, COLOR_SHIELD[0], COLOR_SHIELD[1], COLOR_SHIELD[2], COLOR_SHIELD[3],
                PATTERN_RUNE, 0.3f, 0.20f, 0.25f);
    }

    /** Gravity — рунический круг гравитации с обратным вращением */
    public static void spawnGravityCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // The negative rotation -1.0 spins it opposite to the other presets. Its first fade (0.25)
        // is longer than its second (0.10).
        spawnMagicCircle(l, p, 6f, COLOR_GRAVITY[0], COLOR_GRAVITY[1], COLOR_GRAVITY[2], COLOR_GRAVITY[3],
                PATTERN_RUNE, -1.0f, 0.25f, 0.10f);
    }

    /** Fission — звёздный паттерн ядерного деления с быстрым вращением */
    public static void spawnFissionCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // Radius 3.5, star pattern, the fastest rotation here at 3.0, and fades 0.08 and 0.35.
        spawnMagicCircle(l, p, 3.5f, COLOR_FISSION[0], COLOR_FISSION[1], COLOR_FISSION[2], COLOR_FISSION[3],
                PATTERN_STAR, 3.0f, 0.08f, 0.35f);
    }

    /** Nuclear — радиационные руны ядерной активности */
    public static void spawnNuclearCircle(ServerLevel l, Vec3 p) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        // The largest preset, with radius 8, slow rotation 0.2 and fades 0.40 and 0.30.
        spawnMagicCircle(l, p, 8f, COLOR_NUCLEAR[0], COLOR_NUCLEAR[1], COLOR_NUCLEAR[2], COLOR_NUCLEAR[3],
                PATTERN_NUCLEAR, 0.2f, 0.40f, 0.30f);
    }

    /**
     * Unlike spawnMagicCircle, this builder has no proximity check, so rings spawn whenever cast
     * effects are enabled. The ring is placed exactly at p with no vertical lift.
     */
    private static void spawnRing(ServerLevel l, Vec3 p, float radius, int maxLife,
                                  float fi, float fo, float r, float g, float b, float a) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        ShockwaveEntity e = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), l);
        e.setPos(p.x, p.y, p.z);
        e.setRadius(radius);
        e.setMaxLife(maxLife);
        e.setFade(fi, fo);
        e.setColor(r, g, b, a);
        l.addFreshEntity(e);
    }

    /**
     * Auras are lifted 0.1 above p and, like rings, skip the player proximity test.
     */
    private static void spawnAura(ServerLevel l, Vec3 p, float radius, int maxLife,
                                  float fi, float fo, float r, float g, float b, float a) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        AuraEntity e = new AuraEntity(ModEntities.AURA.get(), l);
        e.setPos(p.x, p.y + 0.1, p.z);
        e.setRadius(radius);
        e.setMaxLife(maxLife);
        e.setFade(fi, fo);
        e.setColor(r, g, b, a);
        l.addFreshEntity(e);
    }

    /**
     * Keeps at most one shield per owner. The owner must be non-null because its bounding box and
     * UUID are read immediately.
     */
    private static void spawnShield(ServerLevel l, ServerPlayer owner, float radius, int maxLife,
                                    float fi, float fo, float r, float g, float b, float a) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        ShieldEntity existing = null;
        // Looks for shields within 24 blocks of the owner whose effect owner UUID matches. The
        // first one found is kept and every further match is discarded.
        for (ShieldEntity old : l.getEntitiesOfClass(ShieldEntity.class,
                owner.getBoundingBox().inflate(24.0),
                sfx -> owner.getUUID().equals(sfx.getEffectOwnerUUID()))) {
            if (existing == null) {
                existing = old;
            } else {
                old.discard();
            }
        }
        if (existing != null) {
            // Shields count as the same kind when red, green and blue each match within 0.001.
            // Alpha is not compared.
            boolean sameShield = Math.abs(existing.getRed() - r) < 0.001f
                    && Math.abs(existing.getGreen() - g) < 0.001f
                    && Math.abs(existing.getBlue() - b) < 0.001f;
            int remaining = existing.getMaxLife() - existing.getLifeTicks();
            // A matching shield is reused only if the new lifetime would not outlast it by more
            // than 20 ticks. For example, with maxLife 320 and 250 ticks elapsed, 70 ticks remain,
            // so a request for 85 ticks reuses the shield while 100 replaces it. On reuse only the
            // color and radius change; the lifetime and fades stay as they were.
            if (sameShield && maxLife <= remaining + 20) {
                existing.setColor(r, g, b, a);
                existing.setBaseRadius(radius);
                return;
            }
            // A shield of a different color, or one needing a longer life, is discarded before the
            // new one is created, so two shields never overlap.
            existing.discard();
        }
        ShieldEntity e = new ShieldEntity(ModEntities.SHIELD.get(), l);
        // The new shield is centred at half the owner's bounding-box height.
        e.setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5f, owner.getZ());
        e.setOwner(owner);
        e.setBaseRadius(radius);
        e.setMaxLife(maxLife);
        e.setFade(fi, fo);
        e.setColor(r, g, b, a);
        l.addFreshEntity(e);
    }

    /**
     * Two green rings, of radius 4 for 40 ticks and radius 8 for 60 ticks, plus an aura of radius
     * 5. Arguments to spawnRing and spawnAura are ordered radius, lifetime in ticks, the two
     * fades, then RGBA.
     */
    public static void spawnSuicideShaderEffect(ServerLevel l, Vec3 p) {
        spawnRing(l, p, 4f, 40, 0.10f, 0.30f, 0.10f, 1.00f, 0.20f, 0.90f);
        spawnRing(l, p, 8f, 60, 0.10f, 0.40f, 0.00f, 0.90f, 0.15f, 0.80f);
        spawnAura(l, p, 5f, 50, 0.20f, 0.40f, 0.10f, 1.00f, 0.20f, 0.70f);
    }

    /**
     * Two cyan-white rings of radius 3 and 6, with the larger one lasting 10 ticks longer.
     */
    public static void spawnPulseShaderEffect(ServerLevel l, Vec3 p) {
        spawnRing(l, p, 3f, 30, 0.15f, 0.30f, 0.30f, 0.90f, 1.00f, 0.90f);
        spawnRing(l, p, 6f, 40, 0.10f, 0.35f, 0.20f, 0.70f, 1.00f, 0.70f);
    }

    /**
     * A small green aura of radius 2.5 under a ring of radius 5.
     */
    public static void spawnNovaShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 2.5f, 45, 0.20f, 0.30f, 0.00f, 1.00f, 0.30f, 0.60f);
        spawnRing(l, p, 5f, 35, 0.15f, 0.30f, 0.00f, 0.80f, 0.20f, 0.70f);
    }

    /**
     * The shield lasts 320 ticks unless the owner has Absorption.
     */
    public static void spawnShieldShaderEffect(ServerLevel l, ServerPlayer owner, float radius) {
        int life = 320;
        MobEffectInstance absorb = owner.getEffect(MobEffects.ABSORPTION);
        if (absorb != null) {
            // With Absorption, the lifetime becomes its remaining duration plus 10, but never
            // below 60. A duration of 2400 gives 2410 and a duration of 20 gives 60. A longer new
            // lifetime than the current shield allows triggers replacement in spawnShield.
            life = Math.max(60, absorb.getDuration() + 10);
        }
        spawnShield(l, owner, radius, life, 0.10f, 0.30f, 0.00f, 0.60f, 1.00f, 0.70f);
    }

    /**
     * A green aura of radius 2 inside a lighter green ring of radius 3.
     */
    public static void spawnHealShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 2f, 40, 0.20f, 0.30f, 0.20f, 1.00f, 0.40f, 0.70f);
        spawnRing(l, p, 3f, 30, 0.20f, 0.30f, 0.30f, 1.00f, 0.50f, 0.60f);
    }

    /**
     * The only aura preset whose radius the caller chooses; it lasts 25 ticks with equal fades of
     * 0.30.
     */
    public static void spawnAuraShaderEffect(ServerLevel l, Vec3 p, float radius) {
        spawnAura(l, p, radius, 25, 0.30f, 0.30f, 0.00f, 1.00f, 0.30f, 0.50f);
    }

    /**
     * A single yellow-green aura of radius 1.8 lasting 25 ticks.
     */
    public static void spawnBreathShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 1.8f, 25, 0.20f, 0.25f, 0.83f, 0.90f, 0.30f, 0.70f);
    }

    /**
     * A white aura of radius 2.2 and a white ring of radius 3.2.
     */
    public static void spawnWhiteBreathShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 2.2f, 25, 0.20f, 0.25f, 1.00f, 1.00f, 1.00f, 0.85f);
        spawnRing(l, p, 3.2f, 30, 0.20f, 0.30f, 1.00f, 1.00f, 1.00f, 0.70f);
    }

    /**
     * A single magenta ring of radius 2, lasting 25 ticks.
     */
    public static void spawnMarkShaderEffect(ServerLevel l, Vec3 p) {
        spawnRing(l, p, 2f, 25, 0.20f, 0.25f, 0.90f, 0.20f, 0.80f, 0.80f);
    }

    /**
     * The ward color (1.0, 0.85, 0.2) differs from the shield shader color (0, 0.6, 1), so calling
     * one after the other always fails spawnShield's same-color check. The newer call then
     * replaces the owner's existing shield.
     */
    public static void spawnWardShaderEffect(ServerLevel l, ServerPlayer owner) {
        spawnShield(l, owner, 2.2f, 45, 0.15f, 0.30f, 1.00f, 0.85f, 0.20f, 0.80f);
    }

    /**
     * A red-orange aura of radius 2.5 and a ring of radius 3.5.
     */
    public static void spawnOverdriveShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 2.5f, 35, 0.20f, 0.30f, 1.00f, 0.30f, 0.10f, 0.80f);
        spawnRing(l, p, 3.5f, 30, 0.15f, 0.30f, 1.00f, 0.40f, 0.15f, 0.70f);
    }

    /**
     * A purple ring of radius 2 and an aura of radius 1.5, both lasting 25 ticks.
     */
    public static void spawnLeapShaderEffect(ServerLevel l, Vec3 p) {
        spawnRing(l, p, 2f, 25, 0.15f, 0.25f, 0.60f, 0.30f, 1.00f, 0.80f);
        spawnAura(l, p, 1.5f, 25, 0.20f, 0.25f, 0.50f, 0.20f, 1.00f, 0.70f);
    }

    /**
     * A red aura of radius 3 and a ring of radius 4, in the same colors as the overload circle
     * preset.
     */
    public static void spawnOverloadShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 3f, 40, 0.20f, 0.30f, 1.00f, 0.20f, 0.10f, 0.80f);
        spawnRing(l, p, 4f, 35, 0.15f, 0.30f, 1.00f, 0.30f, 0.10f, 0.70f);
    }

    /**
     * A violet aura of radius 2.5 and a ring of radius 3.5.
     */
    public static void spawnQuantumShaderEffect(ServerLevel l, Vec3 p) {
        spawnAura(l, p, 2.5f, 40, 0.20f, 0.30f, 0.50f, 0.20f, 1.00f, 0.70f);
        spawnRing(l, p, 3.5f, 35, 0.15f, 0.30f, 0.40f, 0.20f, 1.00f, 0.60f);
    }

    /**
     * A purple ring of radius 4 and an aura of radius 2.5, both lasting 35 ticks.
     */
    public static void spawnGravityShaderEffect(ServerLevel l, Vec3 p) {
        spawnRing(l, p, 4f, 35, 0.15f, 0.30f, 0.60f, 0.10f, 0.90f, 0.80f);
        spawnAura(l, p, 2.5f, 35, 0.20f, 0.30f, 0.50f, 0.10f, 0.90f, 0.60f);
    }

    /**
     * The shaderId string and the extra value are forwarded unchanged to the entity, which decides
     * what they mean. Every emitter gets fixed fades of 0.12 and 0.28 and a 0.05 lift above p.
     */
    private static void spawnSkillEmitter(ServerLevel l, Vec3 p, String shaderId, float radius, int maxLife,
                                          float r, float g, float b, float a, float extra) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, p, null)) {
            return;
        }

        SkillEmitterEntity e = new SkillEmitterEntity(ModEntities.SKILL_EMITTER.get(), l);
        e.setPos(p.x, p.y + 0.05, p.z);
        e.setRadius(radius);
        e.setMaxLife(maxLife);
        e.setShaderId(shaderId);
        e.setColor(r, g, b, a);
        e.setExtra(extra);
        e.setFade(0.12f, 0.28f);
        l.addFreshEntity(e);
    }

    /**
     * Визуал слияния: ауры, кольца, магические круги, частицы и звуки вокруг точки.
     * Радиус не меньше 4 блоков; уровень (не меньше 1) увеличивает количество частиц,
     * а с уровня 3 добавляется внешнее кольцо и гром.
     */
    public static void spawnFusionShaderEffect(ServerLevel l, Vec3 p, float radius, int level) {
        if (!ModConfig.effectsMasterEnabled || !ModConfig.effectCastFx) return;
        if (!isWithinRenderDistance(l, p, null)) return;

        // Radius is floored at 4 and level at 1, so small or zero inputs still give a visible
        // effect and positive particle counts.
        float r = Math.max(4.0f, radius);
        int lv = Math.max(1, level);

        // With r = 4, the auras have radius 2.2 and 4.2, the rings 2.8, 5.4 and 8.0, and the two
        // circles below 2.0 and 4.8. Lifetimes grow with ring size, from 30 to 70 ticks.
        spawnAura(l, p, r * 0.55f, 70, 0.08f, 0.22f, 1.00f, 0.96f, 0.82f, 0.95f);
        spawnAura(l, p, r * 1.05f, 80, 0.12f, 0.28f, 0.92f, 0.55f, 0.12f, 0.75f);
        spawnRing(l, p, r * 0.70f, 30, 0.04f, 0.20f, 1.00f, 0.95f, 0.70f, 0.95f);
        spawnRing(l, p, r * 1.35f, 50, 0.08f, 0.26f, 0.95f, 0.60f, 0.15f, 0.80f);
        spawnRing(l, p, r * 2.00f, 70, 0.14f, 0.34f, 0.80f, 0.32f, 0.08f, 0.55f);

        spawnMagicCircle(l, p, r * 0.50f, 1.00f, 0.86f, 0.40f, 0.90f, PATTERN_NUCLEAR, 0.60f, 0.05f, 0.18f);
        spawnMagicCircle(l, p, r * 1.20f, 0.92f, 0.50f, 0.14f, 0.60f, PATTERN_RUNE, -0.45f, 0.10f, 0.26f);

        l.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), p.x, p.y + 1.0, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        // At level 1 the counts are 90 fireworks, 100 end rods, 60 totems, 70 sparks, 95 soul
        // flames and 40 clouds. Totems reach their cap of 90 at level 3, and fireworks, end rods,
        // sparks and soul flames reach theirs at level 4. Clouds reach 80 at level 5.
        l.sendParticles(ParticleTypes.FIREWORK, p.x, p.y + 1.0, p.z, Math.min(140, 70 + 20 * lv), r * 0.50, 1.4, r * 0.50, 0.32);
        l.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 0.6, p.z, Math.min(160, 80 + 20 * lv), r * 0.70, 2.2, r * 0.70, 0.16);
        l.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, p.x, p.y + 1.2, p.z, Math.min(90, 45 + 15 * lv), r * 0.50, 1.2, r * 0.50, 0.30);
        l.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.8, p.z, Math.min(110, 55 + 15 * lv), r * 0.60, 1.6, r * 0.60, 0.40);
        l.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 0.3, p.z, Math.min(130, 80 + 15 * lv), r * 0.85, 0.4, r * 0.85, 0.05);
        l.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 1.5, p.z, Math.min(80, 30 + 10 * lv), r * 0.90, 1.0, r * 0.90, 0.08);

        l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 6.0f, 0.7f);
        l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, net.minecraft.sounds.SoundSource.PLAYERS, 4.0f, 1.3f);
        l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.WITHER_SPAWN, net.minecraft.sounds.SoundSource.PLAYERS, 5.0f, 1.1f);

        // From level 3 upward, an outer ring of radius 2.6 r lasting 90 ticks is added, and a
        // thunder sound plays.
        if (lv >= 3) {
            spawnRing(l, p, r * 2.60f, 90, 0.18f, 0.40f, 0.95f, 0.50f, 0.10f, 0.40f);
            l.playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, net.minecraft.sounds.SoundSource.PLAYERS, 8.0f, 1.5f);
        }
    }

    public static void spawnFusionReleaseEffect(ServerLevel l, Vec3 p, float radius, int level) {
        // The ability level is passed as the emitter's extra value, converted to float. Its radius
        // and position come straight from the caller.
        spawnSkillEmitter(l, p, "fusion", radius, 60, 1.00f, 0.85f, 0.50f, 0.95f, level);
    }

    public static void spawnOverloadReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        // All other release effects pass 0 as extra and differ only in shaderId, lifetime and
        // color.
        spawnSkillEmitter(l, p, "overload", radius, 40, 1.00f, 0.30f, 0.10f, 0.90f, 0.0f);
    }

    public static void spawnQuantumReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "quantum", radius, 45, 0.50f, 0.40f, 1.00f, 0.90f, 0.0f);
    }

    public static void spawnHealReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "heal", radius, 40, 0.30f, 1.00f, 0.50f, 0.90f, 0.0f);
    }

    public static void spawnDecayReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "decay", radius, 50, 0.40f, 0.90f, 0.20f, 0.90f, 0.0f);
    }

    public static void spawnProjectileReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "projectile", radius, 35, 1.00f, 0.80f, 0.20f, 0.90f, 0.0f);
    }

    public static void spawnBreathReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "breath", radius, 30, 0.90f, 0.60f, 0.20f, 0.85f, 0.0f);
    }

    public static void spawnWhiteBreathReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "white_breath", radius, 30, 1.00f, 1.00f, 1.00f, 0.95f, 0.0f);
    }

    public static void spawnTacticalNukeReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "tactical_nuke", radius, 55, 1.00f, 0.50f, 0.10f, 0.90f, 0.0f);
    }

    public static void spawnClawsReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "claws", radius, 30, 1.00f, 0.80f, 0.20f, 0.85f, 0.0f);
    }

    public static void spawnNuclearReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "nuclear", radius, 70, 1.00f, 0.85f, 0.40f, 0.95f, 0.0f);
    }

    public static void spawnLeapReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "leap", radius, 35, 0.60f, 0.40f, 1.00f, 0.90f, 0.0f);
    }

    public static void spawnGravityReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "gravity", radius, 45, 0.65f, 0.25f, 0.95f, 0.90f, 0.0f);
    }

    public static void spawnLaserReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "laser", radius, 40, 0.45f, 0.70f, 1.00f, 0.90f, 0.0f);
    }

    public static void spawnShieldReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        spawnSkillEmitter(l, p, "shield", radius, 40, 0.40f, 0.75f, 1.00f, 0.90f, 0.0f);
    }

    public static void spawnDomainReleaseEffect(ServerLevel l, Vec3 p, float radius) {
        // The domain emitter lasts 60 ticks in green. Like every release effect, it is dropped
        // when cast effects are off or no player is within 64 blocks.
        spawnSkillEmitter(l, p, "domain", radius, 60, 0.40f, 1.00f, 0.35f, 0.90f, 0.0f);
    }

}
