/*
 * Defines the mod's NeoForge configuration spec and keeps a public static copy of each value for
 * direct reads elsewhere. The static block builds SPEC, and onLoad and onReload call bake. bake
 * copies each ConfigValue into the static fields, clamps list settings against built-in default
 * arrays and reloads the growth handler's bonuses. GUI code edits the static fields and then calls
 * saveClientConfig or saveServerConfig, which write them back key by key, save SPEC and bake
 * again; the server path also broadcasts a sync payload. Reset and applyNetwork methods change
 * only the static fields.
 */
package by.TeldeNex.pud.config;

import by.TeldeNex.pud.growth.PlutoniumDragonGrowthHandler;
import by.TeldeNex.pud.network.ConfigSyncPayload;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members. Every ConfigValue handle is assigned in the static block, and that
 * block ends in build(), so all handles exist before SPEC is set.
 */
public class ModConfig {

    /**
     * One spec holds every section below. Both save methods call SPEC.save(), so each save writes
     * the whole file, not just the keys that method set.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Shared by bake, safeSet and both save methods. A failed key write is logged here at error
     * level instead of stopping the save.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("PuDragonConfig");

    // 配置项（多数数值项的取值下限即默认值）
    static final ModConfigSpec.ConfigValue<Integer> ORE_VEIN_SIZE;
    /**
     * These handles are package-private. Gameplay code reads the public exported fields further
     * down, which are only as current as the last bake, reset or network apply.
     */
    static final ModConfigSpec.ConfigValue<Integer> ORE_VEINS_PER_CHUNK;
    static final ModConfigSpec.ConfigValue<Integer> ORE_MAX_HEIGHT;
    static final ModConfigSpec.ConfigValue<Integer> ORE_MIN_HEIGHT;
    static final ModConfigSpec.ConfigValue<Double> ORE_AIR_EXPOSURE_DISCARD;  // 暴露于空气时的丢弃概率，默认0.5
    static final ModConfigSpec.ConfigValue<Double> BLAST_RADIUS;              // 默认400，不可低于300、高于600
    static final ModConfigSpec.ConfigValue<Double> BLAST_EXPLOSION_POWER;     // 默认12，不可低于10、高于100
    static final ModConfigSpec.ConfigValue<Boolean> BLAST_BREAK_BLOCKS;
    static final ModConfigSpec.ConfigValue<Boolean> BLAST_SPAWN_FIRE;
    static final ModConfigSpec.ConfigValue<Double> BLAST_RADIATION_DAMAGE;
    static final ModConfigSpec.ConfigValue<Double> BLAST_FIRE_DAMAGE;
    static final ModConfigSpec.ConfigValue<Integer> BLAST_CLEANUP_BATCH;      // 每tick清理方块上限，默认200，不可低于200、高于2000
    /**
     * Typed List<?> because defineList accepts any element that passes its validator. bake casts
     * these lists and turns them into fixed-length arrays through the clamp helpers.
     */
    static final ModConfigSpec.ConfigValue<List<?>> BLAST_RING_RADII;
    static final ModConfigSpec.ConfigValue<List<?>> BLAST_RING_COUNTS;
    static final ModConfigSpec.ConfigValue<List<?>> BLAST_RING_POWERS;
    // 核类技能伤害倍率（战术核弹/核爆通用）：1.0=默认，GUI 可调
    static final ModConfigSpec.ConfigValue<Double> NUKE_DAMAGE_SCALE;
    // 技能特效时长倍率：1.0=默认，<1 更短，>1 更长（GUI 可调）
    static final ModConfigSpec.ConfigValue<Double> EFFECT_DURATION_SCALE;
    /**
     * bake reads these into flightSpeedNewborn and flightEnabledNewborn. The speed range starts at
     * its default of 0.15.
     */
    static final ModConfigSpec.ConfigValue<Double> FLIGHT_SPEED_NEWBORN;
    static final ModConfigSpec.ConfigValue<Boolean> FLIGHT_ENABLED_NEWBORN;
    static final ModConfigSpec.ConfigValue<Boolean> WHITE_HOLE_BREAK_BLOCKS;
    static final ModConfigSpec.ConfigValue<Boolean> LASER_BREAK_BLOCKS;
    // 激光开挖最大持续秒数（0=不限制）
    static final ModConfigSpec.ConfigValue<Integer> LASER_MAX_SECONDS;
    // 自爆/脉冲/新星等爆炸技能是否破坏方块（默认开启）
    static final ModConfigSpec.ConfigValue<Boolean> SKILL_BREAK_BLOCKS;
    // 碰撞爆炸物理：爆炸/冲击波/技能碰撞是否按真实物理推飞附近实体（默认开启）
    static final ModConfigSpec.ConfigValue<Boolean> BLAST_PHYSICS_ENABLED;
    // 分帧方块破坏（默认关闭）：开启后核爆/战术核弹弹坑分帧慢慢破坏；关闭则一次性完成破坏（性能更好）
    static final ModConfigSpec.ConfigValue<Boolean> STAGED_BLOCK_DESTRUCTION;
    /**
     * The range floor of 0.05 equals the default, so a stored value can only raise the base
     * regeneration.
     */
    static final ModConfigSpec.ConfigValue<Double> MANA_REGEN_BASE;

    // 成长倍率（不可低于默认值）
    static final ModConfigSpec.ConfigValue<Double> GROWTH_SPEED_MULTIPLIER;

    // 成长阶段加成数组
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_SPEED_BONUSES;
    /**
     * Each bonus list holds one entry per growth stage, four by default. Stage thresholds hold
     * three cut points, which divide growth into those four stages.
     */
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_FLIGHT_SPEED_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_ARMOR_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_ARMOR_TOUGH_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_REACH_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_KNOCKBACK_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_PENALTY_RESIST_BONUSES;
    static final ModConfigSpec.ConfigValue<List<?>> GROWTH_STAGE_THRESHOLDS;

    // 辐射伤害
    static final ModConfigSpec.ConfigValue<Boolean> RADIATION_DAMAGE_ENABLED;
    /**
     * The interval is in ticks, with a range of 20 to 200. At 20 ticks per second, the default
     * check runs once a second.
     */
    static final ModConfigSpec.ConfigValue<Integer> RADIATION_CHECK_INTERVAL;
    static final ModConfigSpec.ConfigValue<Integer> RADIATION_BLOCK_SCAN_RADIUS;
    static final ModConfigSpec.ConfigValue<Double> RADIATION_DAMAGE_RADIUS;
    static final ModConfigSpec.ConfigValue<Double> RADIATION_BASE_BLOCK_DAMAGE;
    static final ModConfigSpec.ConfigValue<Double> RADIATION_BASE_ITEM_DAMAGE;
    static final ModConfigSpec.ConfigValue<Double> RADIATION_MAX_DAMAGE_PER_TICK;

    /**
     * A plain toggle; unlike most radiation entries it has no range.
     */
    static final ModConfigSpec.ConfigValue<Boolean> RADIATION_AFFECTS_PLAYERS;
    static final ModConfigSpec.ConfigValue<Integer> RADIATION_BASE_ENV;
    // 辐射难度：0休闲 1普通(默认=原数值) 2困难 3硬核；调整辐射增长/玩家伤害/玩家辐射抗性三项收益倍率
    static final ModConfigSpec.ConfigValue<Integer> RADIATION_DIFFICULTY;
    // 受辐射时是否施加状态效果——关闭后只保留高辐射伤害
    static final ModConfigSpec.ConfigValue<Boolean> RADIATION_EFFECTS_ENABLED;

    /**
     * Kept as a plain field rather than derived on read. bake copies RADIATION_DIFFICULTY here and
     * then calls applyRadiationDifficulty. The initial 1 matches the 1.0 multipliers below, so
     * values agree before any bake.
     */
    public static int radiationDifficulty = 1;
    public static boolean radiationEffectsEnabled = true;
    /**
     * Recomputed only inside applyRadiationDifficulty. Assigning radiationDifficulty directly, as
     * the radiation reset does, leaves these at their old values until the next bake.
     */
    public static float radiationGrowthMul = 1.0f;
    public static float radiationDamageMul = 1.0f;
    public static float radiationProtectionMul = 1.0f;

    /**
     * Maps radiationDifficulty to three multipliers in one step, so they change together. Example:
     * difficulty 3 gives growth 2.2, damage 2.0 and protection 0.7. Difficulty 0 lowers growth and
     * damage to 0.6 and 0.5 and raises protection to 1.2.
     */
    public static void applyRadiationDifficulty() {
        switch (radiationDifficulty) {
            case 0: radiationGrowthMul = 0.6f; radiationDamageMul = 0.5f; radiationProtectionMul = 1.2f; break;  // 休闲
            case 2: radiationGrowthMul = 1.5f; radiationDamageMul = 1.4f; radiationProtectionMul = 0.85f; break; // 困难
            case 3: radiationGrowthMul = 2.2f; radiationDamageMul = 2.0f; radiationProtectionMul = 0.7f; break;  // 硬核
            // Handles 1 and also any value outside 0 to 3. A bad difficulty therefore falls back
            // to the neutral 1.0 multipliers instead of keeping stale ones.
            default: radiationGrowthMul = 1.0f; radiationDamageMul = 1.0f; radiationProtectionMul = 1.0f; break; // 普通
        }
    }

    // 各龙种辐射抗性（0-1，可配置）
    static final ModConfigSpec.ConfigValue<Double> FOREST_DRAGON_RADIATION_RESISTANCE;
    /**
     * Defaults are 0.3, 0.5 and 0.7. bake clamps each into 0 to 1 again after reading.
     */
    static final ModConfigSpec.ConfigValue<Double> SEA_DRAGON_RADIATION_RESISTANCE;
    static final ModConfigSpec.ConfigValue<Double> CAVE_DRAGON_RADIATION_RESISTANCE;

    // 粒子效果概率
    static final ModConfigSpec.ConfigValue<Double> PARTICLE_BLOCK_GLOW_CHANCE;
    static final ModConfigSpec.ConfigValue<Double> PARTICLE_BLOCK_FUME_CHANCE;
    static final ModConfigSpec.ConfigValue<Double> PARTICLE_ITEM_GLOW_CHANCE;
    /**
     * The interval is in ticks, with a range of 1 to 200, so it can never be zero.
     */
    static final ModConfigSpec.ConfigValue<Integer> PARTICLE_INVENTORY_INTERVAL;

    /**
     * Floors equal the defaults (300 seconds, 5 stacks), so stored values can only raise these
     * caps.
     */
    static final ModConfigSpec.ConfigValue<Integer> QUANTUM_MAX_DURATION;
    static final ModConfigSpec.ConfigValue<Integer> QUANTUM_MAX_STACKS;

    // 视觉特效总开关与分类开关
    static final ModConfigSpec.ConfigValue<Boolean> EFFECTS_MASTER_ENABLED;
    /**
     * Baked into effectLaserSkyBeam. Its reset sits in the client "effects" category, next to the
     * master switch.
     */
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_LASER_SKY_BEAM;
    // 服务器通知消息（释放核爆/战术核弹等事件广播）：默认开启，可关闭
    static final ModConfigSpec.ConfigValue<Boolean> SERVER_NOTIFICATIONS_ENABLED;

    // 分类特效开关（默认全开）
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_CHARGE_FX;
    /**
     * These category toggles have no ranges. bake copies each one, and only the server "fx" reset
     * restores them.
     */
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_CAST_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_BREATH_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_SKILL_HIT_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_PASSIVE_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_WHITE_HOLE_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_DECAY_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_PROJECTILE_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_GRAVITY_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_REFLECT_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_MISC_FX;

    // 辐射联动：是否将辐射区块推送至 Mekanism 辐射系统
    static final ModConfigSpec.ConfigValue<Boolean> MEKANISM_PUSH_RADIATION;
    // 推送强度倍率（最终辐射强度 = 区块 radiationValue × 0.002 × 本值）
    static final ModConfigSpec.ConfigValue<Double> MEKANISM_PUSH_SCALE;
    // 是否将 Mekanism 的防化服 / MekaSuit 视为本模组辐射防护装备
    static final ModConfigSpec.ConfigValue<Boolean> MEKANISM_GEAR_PROTECTION;
    // 全套本模组辐射防护服对 Mekanism 辐射伤害的减免比例（0-1）
    static final ModConfigSpec.ConfigValue<Double> MEKANISM_SUIT_REDUCTION;
    // 本模组「防辐射」附魔对 Nuclear Radiation 辐射伤害的减免上限（0-1）
    static final ModConfigSpec.ConfigValue<Double> NUCLEAR_RADIATION_SUIT_REDUCTION;
    // 本模组「防辐射」附魔对 Create Nuclear 辐射伤害的减免上限（0-1）
    static final ModConfigSpec.ConfigValue<Double> CREATE_NUCLEAR_SUIT_REDUCTION;

    // ========== 导出值 ==========
    public static int oreVeinSize;
    /**
     * Exported values without initializers read as 0 or false until the first bake runs.
     */
    public static int oreVeinsPerChunk;
    public static int oreMaxHeight;
    public static int oreMinHeight;
    public static double oreAirExposureDiscard;
    /**
     * Baked from BLAST_RADIUS with no extra clamp in bake itself.
     */
    public static double nuclearBlastRadius;
    public static double nuclearBlastExplosionPower;
    public static double nuclearBlastRadiationDamage;
    public static double nuclearBlastFireDamage;
    public static boolean nuclearBlastBreakBlocks;
    public static boolean nuclearBlastSpawnFire;
    /**
     * Starts at 1.0, so code reading it before the first bake sees no scaling. The spec range is
     * 0.1 to 5.0.
     */
    public static double nukeDamageScale = 1.0;
    public static double effectDurationScale = 1.0;
    public static boolean whiteHoleBlockDestruction;
    public static boolean laserBreakBlocks;
    /**
     * The spec allows up to 3600 seconds.
     */
    public static int laserMaxSeconds = 0;  // 0=不限制
    public static boolean skillBlockDestruction;  // 自爆/脉冲/新星等是否破坏方块（默认开启）
    public static boolean blastPhysicsEnabled;    // 碰撞爆炸物理：全局总开关（默认开启）
    public static boolean stagedBlockDestruction; // 分帧方块破坏（默认关闭）：关闭=一次性完成破坏
    public static int nuclearBlastBlockCleanupBatchSize;
    /**
     * Null until bake. Afterwards each ring array has exactly five entries, the length of the
     * default arrays given to the clamp helpers, whatever length the file list has.
     */
    public static int[] nuclearBlastRingRadii;
    public static int[] nuclearBlastRingCounts;
    public static float[] nuclearBlastRingPowers;
    public static double flightSpeedNewborn;
    public static boolean flightEnabledNewborn;
    public static double manaRegenBase;
    public static double growthSpeedMultiplier;
    /**
     * Four entries after bake, each at least its default. For example, growthArmorBonuses never
     * drops below {0, 3, 7, 12}.
     */
    public static double[] growthSpeedBonuses;
    public static double[] growthFlightSpeedBonuses;
    public static double[] growthArmorBonuses;
    public static double[] growthArmorToughBonuses;
    public static double[] growthReachBonuses;
    public static double[] growthKnockbackBonuses;
    public static double[] growthPenaltyResistBonuses;
    /**
     * Three entries after bake, each at most its default of 0.25, 0.5 or 0.75. This is the one
     * array capped from above instead of floored.
     */
    public static double[] growthStageThresholds;
    public static boolean radiationDamageEnabled;
    public static boolean radiationAffectsPlayers;
    public static int radiationCheckInterval;
    public static int radiationBlockScanRadius;
    public static int particleInventoryInterval;
    public static int quantumMaxDuration;
    public static int quantumMaxStacks;
    public static double radiationDamageRadius;
    public static double radiationBaseBlockDamage;
    public static double radiationBaseItemDamage;
    public static double radiationMaxDamagePerTick;
    public static int radiationBaseEnv;

    /**
     * Initial values equal the spec defaults, so readers get the same numbers before bake. bake
     * clamps each to 0..1.
     */
    public static double forestDragonRadiationResistance = 0.3;
    public static double seaDragonRadiationResistance = 0.5;
    public static double caveDragonRadiationResistance = 0.7;

    // Mekanism 联动导出值
    public static boolean mekanismPushRadiation = true;
    /**
     * After reading, bake clamps the scale to 0..10 and the three reduction ratios to 0..1.
     */
    public static double mekanismPushScale = 1.0;
    public static boolean mekanismGearProtection = true;
    public static double mekanismSuitReduction = 0.9;
    public static double nuclearRadiationSuitReduction = 0.85;
    public static double createNuclearSuitReduction = 0.85;

    /**
     * Chances in 0..1; bake does not clamp them again.
     */
    public static double particleBlockGlowChance;
    public static double particleBlockFumeChance;
    public static double particleItemGlowChance;

    // 特效开关导出值
    public static boolean effectsMasterEnabled;
    public static boolean effectLaserSkyBeam;

    /**
     * Starts true, so notifications stay on before the first bake.
     */
    public static boolean serverNotificationsEnabled = true;

    /**
     * These start true, matching the spec defaults, so every FX category stays on before the first
     * bake.
     */
    public static boolean effectChargeFx = true;
    public static boolean effectCastFx = true;
    public static boolean effectBreathFx = true;
    public static boolean effectSkillHitFx = true;
    public static boolean effectPassiveFx = true;
    public static boolean effectWhiteHoleFx = true;
    public static boolean effectDecayFx = true;
    public static boolean effectProjectileFx = true;
    public static boolean effectGravityFx = true;
    public static boolean effectReflectFx = true;
    public static boolean effectMiscFx = true;

    // 高速飞行碰撞伤害
    static final ModConfigSpec.ConfigValue<Boolean> HIGH_SPEED_DAMAGE_ENABLED;
    /**
     * Handles for the high-speed section. Its key "enabled" shares a name with the radiation
     * section's key, and the section path tells them apart.
     */
    static final ModConfigSpec.ConfigValue<Double> HIGH_SPEED_DAMAGE_THRESHOLD;
    static final ModConfigSpec.ConfigValue<Double> HIGH_SPEED_DAMAGE_MULTIPLIER;
    static final ModConfigSpec.ConfigValue<Double> HIGH_SPEED_DAMAGE_RADIUS;
    static final ModConfigSpec.ConfigValue<Integer> HIGH_SPEED_DAMAGE_INTERVAL;

    // 核类技能 phase2 粒子开关（默认全开）
    static final ModConfigSpec.ConfigValue<Boolean> NUCLEAR_BLAST_PHASE2_EFFECTS;
    static final ModConfigSpec.ConfigValue<Boolean> TACTICAL_NUKE_PHASE2_EFFECTS;
    /**
     * Start true to match the spec defaults before the first bake.
     */
    public static boolean nuclearBlastPhase2EffectsEnabled = true;
    public static boolean tacticalNukePhase2EffectsEnabled = true;

    /**
     * Baked copies of the high-speed section; zero or false until bake.
     */
    public static boolean highSpeedDamageEnabled;
    public static double highSpeedDamageThreshold;
    public static double highSpeedDamageMultiplier;
    public static double highSpeedDamageRadius;
    public static int highSpeedDamageInterval;

    static {
        // Each push below is paired with a pop. A missing pop would nest all later keys under the
        // wrong section and change their paths in the file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // ========== 世界生成 ==========
        b.push("world_generation");
        // Range 1 to 64, default 8.
        ORE_VEIN_SIZE = b.comment("Size of ore veins").defineInRange("ore_vein_size", 8, 1, 64);
        ORE_VEINS_PER_CHUNK = b.comment("Ore veins per chunk").defineInRange("ore_veins_per_chunk", 2, 1, 32);
        ORE_MAX_HEIGHT = b.comment("Max ore height").defineInRange("ore_max_height", 64, -64, 320);
        // Default and floor are both -64. Min and max height share the range -64 to 320.
        ORE_MIN_HEIGHT = b.comment("Min ore height").defineInRange("ore_min_height", -64, -64, 320);
        ORE_AIR_EXPOSURE_DISCARD = b.comment("Air exposure discard chance").defineInRange("ore_air_exposure_discard_chance", 0.5, 0.0, 1.0);
        b.pop();

        // ========== 核爆 ==========
        b.push("nuclear_blast");
        // Accepts 300 to 600, with 400 as the default.
        BLAST_RADIUS = b.comment("核爆半径(格)，不可低于默认值").defineInRange("blast_radius", 400.0, 300.0, 600.0);
        BLAST_EXPLOSION_POWER = b.comment("爆炸威力，不可低于默认值").defineInRange("explosion_power", 12.0, 10.0, 100.0);
        // The key break_blocks also appears in white_hole and laser_guidance. The pushed section
        // path keeps the three apart.
        BLAST_BREAK_BLOCKS = b.comment("核爆是否破坏方块（默认开启，可在配置或F10快捷键关闭）").define("break_blocks", true);
        BLAST_SPAWN_FIRE = b.comment("核爆是否生成火焰（默认开启）").define("spawn_fire", true);
        BLAST_RADIATION_DAMAGE = b.comment("辐射伤害，不可低于默认值").defineInRange("radiation_damage", 15.0, 15.0, 100.0);
        BLAST_FIRE_DAMAGE = b.comment("火焰伤害，不可低于默认值").defineInRange("fire_damage", 10.0, 10.0, 100.0);
        // The floor of 200 equals the default. The cap of 2000 bounds the blocks cleaned per tick.
        BLAST_CLEANUP_BATCH = b.comment("每 tick 清理方块上限，不可低于默认值").defineInRange("block_cleanup_batch_size", 200, 200, 2000);

        // The validator accepts any Number element, so integers, longs or doubles may appear.
        // bake's clampIntArray truncates each one with intValue.
        BLAST_RING_RADII = b.comment("环爆半径数组").defineList("ring_radii",
                List.of(50, 100, 150, 210, 280),
                o -> o instanceof Number);

        BLAST_RING_COUNTS = b.comment("环爆数量数组").defineList("ring_counts",
                List.of(8, 12, 16, 20, 24),
                o -> o instanceof Number);

        // Stored as doubles in the file, turned into floats by clampFloatArray and floored at the
        // same five defaults.
        BLAST_RING_POWERS = b.comment("环爆威力数组").defineList("ring_powers",
                List.of(80.0, 65.0, 55.0, 45.0, 35.0),
                o -> o instanceof Number);
        // Range 0.1 to 5.0; at 1.0 damage is unscaled.
        NUKE_DAMAGE_SCALE = b.comment("核类技能伤害倍率（战术核弹/核爆通用，1.0=默认）")
                .defineInRange("nuke_damage_scale", 1.0, 0.1, 5.0);
        EFFECT_DURATION_SCALE = b.comment("技能特效时长倍率（1.0=默认；<1 更短、>1 更长）")
                .defineInRange("effect_duration_scale", 1.0, 0.25, 3.0);
        b.pop();

        // ========== 飞行 ==========
        b.push("flight");
        // The floor equals the default of 0.15, so speed can only go up, to at most 1.0.
        FLIGHT_SPEED_NEWBORN = b.comment("飞行速度，不可低于默认值").defineInRange("newborn_flight_speed", 0.15, 0.15, 1.0);
        FLIGHT_ENABLED_NEWBORN = b.comment("幼龙可飞行").define("newborn_can_fly", true);
        b.pop();

        // ========== 白洞 ==========
        b.push("white_hole");
        WHITE_HOLE_BREAK_BLOCKS = b.comment("白洞是否破坏方块（默认开启，可在配置中关闭）").define("break_blocks", true);
        b.pop();

        // ========== 激光制导 ==========
        b.push("laser_guidance");
        LASER_BREAK_BLOCKS = b.comment("激光制导是否破坏方块（默认开启，可在配置中关闭）").define("break_blocks", true);
        // Range 0 to 3600 seconds, where 0 removes the limit.
        LASER_MAX_SECONDS = b.comment("激光开挖最大持续秒数（0=不限制；用于限制破坏技能时长）").defineInRange("max_seconds", 0, 0, 3600);
        b.pop();

        // ========== 技能效果（爆炸系） ==========
        b.push("skill_effects");
        // Three toggles; of these, only STAGED_BLOCK_DESTRUCTION defaults to false.
        SKILL_BREAK_BLOCKS = b.comment("自爆/脉冲/新星等爆炸技能是否破坏方块（默认开启，可在配置中关闭）").define("block_destruction", true);
        BLAST_PHYSICS_ENABLED = b.comment("碰撞爆炸物理：爆炸/冲击波/技能碰撞是否按真实物理推飞附近实体（默认开启，对所有龙种与实体生效）").define("blast_physics_enabled", true);
        STAGED_BLOCK_DESTRUCTION = b.comment("分帧方块破坏（默认关闭）：开启后核爆/战术核弹弹坑分帧慢慢破坏；关闭则一次性完成破坏（性能更好）").define("staged_block_destruction", false);
        b.pop();

        // ========== 龙数值 ==========
        b.push("dragon_stats");
        // Both floors equal the defaults, so these can only be raised: the mana base up to 1.0 and
        // the growth multiplier up to 10.
        MANA_REGEN_BASE = b.comment("基础法力回复").defineInRange("mana_regen_base", 0.05, 0.05, 1.0);
        GROWTH_SPEED_MULTIPLIER = b.comment("成长速度倍率").defineInRange("growth_speed_multiplier", 1.0, 1.0, 10.0);
        b.pop();

        // ========== 成长阶段 ==========
        b.push("growth_stages");
        // Three cut points. bake caps each at its default, so a file value of 0.9 for the last
        // point still bakes as 0.75.
        GROWTH_STAGE_THRESHOLDS = b.comment("阶段阈值(3个值0~1,划分4个阶段)").defineList("stage_thresholds",
                List.of(0.25, 0.5, 0.75),
                o -> o instanceof Number);

        // Four entries, one per stage. bake floors each at the default listed here; for example, a
        // file value of 0.05 in slot two becomes 0.1.
        GROWTH_SPEED_BONUSES = b.comment("速度加成").defineList("speed_bonuses",
                List.of(0.0, 0.1, 0.22, 0.38),
                o -> o instanceof Number);

        GROWTH_FLIGHT_SPEED_BONUSES = b.comment("飞行速度加成").defineList("flight_speed_bonuses",
                List.of(0.0, 0.12, 0.25, 0.42),
                o -> o instanceof Number);

        GROWTH_ARMOR_BONUSES = b.comment("护甲加成").defineList("armor_bonuses",
                List.of(0.0, 3.0, 7.0, 12.0),
                o -> o instanceof Number);

        GROWTH_ARMOR_TOUGH_BONUSES = b.comment("护甲韧性加成").defineList("armor_tough_bonuses",
                List.of(0.0, 1.5, 4.0, 7.0),
                o -> o instanceof Number);

        GROWTH_REACH_BONUSES = b.comment("触及加成").defineList("reach_bonuses",
                List.of(0.0, 0.5, 1.2, 2.0),
                o -> o instanceof Number);

        GROWTH_KNOCKBACK_BONUSES = b.comment("击退抗性加成").defineList("knockback_bonuses",
                List.of(0.0, 0.25, 0.5, 0.8),
                o -> o instanceof Number);

        GROWTH_PENALTY_RESIST_BONUSES = b.comment("惩罚抗性加成").defineList("penalty_resist_bonuses",
                List.of(0.0, 0.2, 0.4, 0.65),
                o -> o instanceof Number);
        // Closes growth_stages, so the radiation keys that follow start from the root again.
        b.pop();

        // ========== 辐射伤害 ==========
        b.push("radiation_damage");
        RADIATION_DAMAGE_ENABLED = b.comment("启用辐射伤害").define("enabled", true);
        // As with most radiation entries, the floor equals the default, so the value can only
        // grow.
        RADIATION_CHECK_INTERVAL = b.comment("检测间隔(tick)").defineInRange("check_interval", 20, 20, 200);
        RADIATION_BLOCK_SCAN_RADIUS = b.comment("方块扫描半径").defineInRange("block_scan_radius", 3, 3, 10);
        RADIATION_DAMAGE_RADIUS = b.comment("伤害半径").defineInRange("damage_radius", 3.0, 3.0, 10.0);
        RADIATION_BASE_BLOCK_DAMAGE = b.comment("基础方块伤害").defineInRange("base_block_damage", 0.5, 0.5, 10.0);
        RADIATION_BASE_ITEM_DAMAGE = b.comment("基础物品伤害").defineInRange("base_item_damage", 0.3, 0.3, 10.0);
        RADIATION_MAX_DAMAGE_PER_TICK = b.comment("最大每tick伤害").defineInRange("max_damage_per_tick", 2.0, 2.0, 20.0);
        RADIATION_AFFECTS_PLAYERS = b.comment("影响玩家").define("affects_players", true);
        RADIATION_BASE_ENV = b.comment("环境基础辐射值").defineInRange("base_env_radiation", 5, 5, 100);
        // An integer from 0 to 3. bake passes it through applyRadiationDifficulty to set the three
        // multipliers.
        RADIATION_DIFFICULTY = b.comment("辐射难度：0=休闲 1=普通(默认,等同原行为) 2=困难 3=硬核；分别调整辐射增长/伤害/抗性收益倍率").defineInRange("radiation_difficulty", 1, 0, 3);
        RADIATION_EFFECTS_ENABLED = b.comment("受辐射时施加状态效果（关闭后只保留高辐射伤害）").define("radiation_effects", true);
        b.pop();

        // ========== 各龙种辐射抗性（0-1） ==========
        b.push("dragon_radiation_resistance");
        // Each ranges from 0 to 1, with defaults 0.3, 0.5 and 0.7.
        FOREST_DRAGON_RADIATION_RESISTANCE = b.comment("森林龙辐射抗性(0-1)").defineInRange("forest_dragon_resistance", 0.3, 0.0, 1.0);
        SEA_DRAGON_RADIATION_RESISTANCE = b.comment("海洋龙辐射抗性(0-1)").defineInRange("sea_dragon_resistance", 0.5, 0.0, 1.0);
        CAVE_DRAGON_RADIATION_RESISTANCE = b.comment("洞穴龙辐射抗性(0-1)").defineInRange("cave_dragon_resistance", 0.7, 0.0, 1.0);
        b.pop();

        // ========== Mekanism 联动 ==========
        b.push("mekanism_compat");
        MEKANISM_PUSH_RADIATION = b.comment("辐射联动：将辐射区块推送至 Mekanism 辐射系统（需安装 Mekanism）").define("push_radiation", true);
        // Range 0 to 10; bake clamps to the same range again.
        MEKANISM_PUSH_SCALE = b.comment("辐射推送强度倍率（辐射区块值 × 0.002 × 倍率 = Mekanism 强度）").defineInRange("push_scale", 1.0, 0.0, 10.0);
        MEKANISM_GEAR_PROTECTION = b.comment("防护联动：Mekanism 防化服/MekaSuit 视为本模组辐射防护装备").define("gear_protection", true);
        MEKANISM_SUIT_REDUCTION = b.comment("防护联动：全套本模组辐射防护服对 Mekanism 辐射伤害的减免比例(0-1)").defineInRange("suit_damage_reduction", 0.9, 0.0, 1.0);
        b.pop();

        // ========== Nuclear Radiation 联动 ==========
        b.push("nuclear_radiation_compat");
        // Uses the same key, suit_damage_reduction, as mekanism_compat and create_nuclear_compat.
        // Each value lives under its own section.
        NUCLEAR_RADIATION_SUIT_REDUCTION = b.comment("防护联动：本模组「防辐射」附魔对 Nuclear Radiation 辐射伤害的减免比例上限(0-1)").defineInRange("suit_damage_reduction", 0.85, 0.0, 1.0);
        b.pop();

        // ========== Create: Nuclear 联动 ==========
        b.push("create_nuclear_compat");
        CREATE_NUCLEAR_SUIT_REDUCTION = b.comment("防护联动：本模组「防辐射」附魔对 Create Nuclear 辐射伤害的减免比例上限(0-1)").defineInRange("suit_damage_reduction", 0.85, 0.0, 1.0);
        b.pop();

        // ========== 粒子 ==========
        b.push("particles");
        // Probabilities in 0..1. The inventory interval below is in ticks, with a floor of 1.
        PARTICLE_BLOCK_GLOW_CHANCE = b.comment("方块辉光概率").defineInRange("block_glow_chance", 0.15, 0.0, 1.0);
        PARTICLE_BLOCK_FUME_CHANCE = b.comment("方块烟雾概率").defineInRange("block_fume_chance", 0.1, 0.0, 1.0);
        PARTICLE_ITEM_GLOW_CHANCE = b.comment("物品辉光概率").defineInRange("item_glow_chance", 0.2, 0.0, 1.0);
        PARTICLE_INVENTORY_INTERVAL = b.comment("背包粒子间隔").defineInRange("inventory_interval", 20, 1, 200);
        b.pop();

        // ========== HUD ==========
        b.push("hud");
        // Pushes and pops the hud section with no keys defined inside.
        b.pop();


        // ========== 量子化 ==========
        b.push("quantum");
        // Floors equal the defaults: duration runs 300 to 600 seconds and stacks run 5 to 10.
        QUANTUM_MAX_DURATION = b.comment("量子化最大时长(s)").defineInRange("max_duration", 300, 300, 600);
        QUANTUM_MAX_STACKS = b.comment("量子化最大堆叠").defineInRange("max_stacks", 5, 5, 10);
        b.pop();

        // ========== 视觉特效（默认全开） ==========
        b.push("visual_effects");
        // All visual toggles default to true. The master switch is baked into
        // effectsMasterEnabled.
        EFFECTS_MASTER_ENABLED = b.comment("特效总开关（关闭时禁用所有特效）").define("effects_master_enabled", true);
        EFFECT_LASER_SKY_BEAM = b.comment("激光制导·天降光柱").define("effect_laser_sky_beam", true);
        EFFECT_CHARGE_FX = b.comment("技能蓄力特效（蓄力圈/蓄力粒子）").define("effect_charge_fx", true);
        EFFECT_CAST_FX = b.comment("技能施放特效（技能激活粒子）").define("effect_cast_fx", true);
        EFFECT_BREATH_FX = b.comment("龙息吐息特效（含炽白吐息）").define("effect_breath_fx", true);
        // The keys as written here, including mixed-case ones such as effect_skillHit_fx, are what
        // the file stores. Renaming one leaves an existing file's value under the old key unread.
        EFFECT_SKILL_HIT_FX = b.comment("技能命中特效（受击/裂变/虹吸）").define("effect_skillHit_fx", true);
        EFFECT_PASSIVE_FX = b.comment("被动技能特效（尾迹/微光）").define("effect_passive_fx", true);
        EFFECT_WHITE_HOLE_FX = b.comment("白洞特效").define("effect_whiteHole_fx", true);
        EFFECT_DECAY_FX = b.comment("衰变特效（衰变区/新星）").define("effect_decay_fx", true);
        EFFECT_PROJECTILE_FX = b.comment("投射物特效（制导/光束/核弹箭）").define("effect_projectile_fx", true);
        EFFECT_GRAVITY_FX = b.comment("重力场特效（吸附/压缩）").define("effect_gravity_fx", true);
        EFFECT_REFLECT_FX = b.comment("反伤与超载特效").define("effect_reflect_fx", true);
        EFFECT_MISC_FX = b.comment("环境与其他特效（跃迁/传送门）").define("effect_misc_fx", true);
        b.pop();

        // ========== 视觉特效画质预设（预留） ==========
        b.push("visual_effects_quality");
        // Another section pushed and popped with no keys.
        b.pop();

        // ========== 高速飞行碰撞伤害 ==========
        b.push("high_speed_damage");
        HIGH_SPEED_DAMAGE_ENABLED = b.comment("启用高速飞行碰撞伤害").define("enabled", true);
        // Range 0.5 to 10 in blocks per tick. At 20 ticks a second, 1.0 is about 20 blocks a
        // second.
        HIGH_SPEED_DAMAGE_THRESHOLD = b.comment("触发伤害的最低速度（格/tick；约20格/秒=1.0）").defineInRange("speed_threshold", 1.0, 0.5, 10.0);
        // Floors equal the defaults for the multiplier, radius and interval, so these can only be
        // raised.
        HIGH_SPEED_DAMAGE_MULTIPLIER = b.comment("伤害倍率（速度超过阈值后每格/秒增加伤害）").defineInRange("damage_multiplier", 2.0, 2.0, 10.0);
        HIGH_SPEED_DAMAGE_RADIUS = b.comment("伤害半径（格）").defineInRange("damage_radius", 3.0, 3.0, 10.0);
        HIGH_SPEED_DAMAGE_INTERVAL = b.comment("伤害检测间隔（tick）").defineInRange("damage_interval", 10, 10, 40);
        b.pop();

        // ========== Phase2 粒子效果（核类技能） ==========
        b.push("phase2_effects");
        // Two separate toggles, so phase2 particles can be switched off for one skill but not the
        // other.
        NUCLEAR_BLAST_PHASE2_EFFECTS = b.comment("启用核爆 phase2 粒子效果").define("nuclear_blast_enabled", true);
        TACTICAL_NUKE_PHASE2_EFFECTS = b.comment("启用战术核弹 phase2 粒子效果").define("tactical_nuke_enabled", true);
        b.pop();

        // ========== 通知消息 ==========
        b.push("notifications");
        // The last define before build; defaults to true.
        SERVER_NOTIFICATIONS_ENABLED = b.comment("服务器通知消息（如玩家释放核爆、战术核弹等事件提示）").define("server_notifications_enabled", true);
        b.pop();

        // Built after every define, so each ConfigValue handle belongs to this spec and can be
        // used for get, set and getDefault.
        SPEC = b.build();
    }

    // ========== 生命周期回调 ==========

    public static void onLoad(ModConfigEvent.Loading event) {
        // Runs bake when the config first loads, filling all exported fields.
        bake();
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        // Runs bake again on reload, so a changed file reaches the exported fields and the growth
        // handler.
        bake();
    }

    /** 将当前 SPEC 值刷写到静态字段 */
    public static void bake() {
        // 世界生成
        oreVeinSize = ORE_VEIN_SIZE.get();
        oreVeinsPerChunk = ORE_VEINS_PER_CHUNK.get();
        oreMaxHeight = ORE_MAX_HEIGHT.get();
        oreMinHeight = ORE_MIN_HEIGHT.get();
        oreAirExposureDiscard = ORE_AIR_EXPOSURE_DISCARD.get();

        // 核爆
        nuclearBlastRadius = BLAST_RADIUS.get();
        nuclearBlastExplosionPower = BLAST_EXPLOSION_POWER.get();
        nukeDamageScale = NUKE_DAMAGE_SCALE.get();
        effectDurationScale = EFFECT_DURATION_SCALE.get();
        nuclearBlastBreakBlocks = BLAST_BREAK_BLOCKS.get();
        nuclearBlastSpawnFire = BLAST_SPAWN_FIRE.get();
        nuclearBlastRadiationDamage = BLAST_RADIATION_DAMAGE.get();
        nuclearBlastFireDamage = BLAST_FIRE_DAMAGE.get();
        // Copied without an extra clamp; the spec range of 200 to 2000 applies.
        nuclearBlastBlockCleanupBatchSize = BLAST_CLEANUP_BATCH.get();

        // 白洞
        whiteHoleBlockDestruction = WHITE_HOLE_BREAK_BLOCKS.get();

        // 激光
        laserBreakBlocks = LASER_BREAK_BLOCKS.get();
        laserMaxSeconds = LASER_MAX_SECONDS.get();
        // 技能爆炸系破坏方块开关
        skillBlockDestruction = SKILL_BREAK_BLOCKS.get();
        blastPhysicsEnabled = BLAST_PHYSICS_ENABLED.get();
        stagedBlockDestruction = STAGED_BLOCK_DESTRUCTION.get();

        // 爆炸半径/威力数组
        nuclearBlastRingRadii = clampIntArray((List<?>) BLAST_RING_RADII.get(), new int[]{50, 100, 150, 210, 280});
        nuclearBlastRingCounts = clampIntArray((List<?>) BLAST_RING_COUNTS.get(), new int[]{8, 12, 16, 20, 24});
        // Powers pass through floats. A file list of [100.0] bakes as [100, 65, 55, 45, 35].
        nuclearBlastRingPowers = clampFloatArray((List<?>) BLAST_RING_POWERS.get(), new float[]{80f, 65f, 55f, 45f, 35f});

        // 飞行
        flightSpeedNewborn = FLIGHT_SPEED_NEWBORN.get();
        flightEnabledNewborn = FLIGHT_ENABLED_NEWBORN.get();

        // 龙数值
        manaRegenBase = MANA_REGEN_BASE.get();

        // 成长倍率
        growthSpeedMultiplier = GROWTH_SPEED_MULTIPLIER.get();

        // 成长阶段数组（钳制：加成不可低于默认值；阶段阈值不可高于默认值）
        growthSpeedBonuses = clampDoubleArray((List<?>) GROWTH_SPEED_BONUSES.get(), new double[]{0.0, 0.1, 0.22, 0.38});
        growthFlightSpeedBonuses = clampDoubleArray((List<?>) GROWTH_FLIGHT_SPEED_BONUSES.get(), new double[]{0.0, 0.12, 0.25, 0.42});
        growthArmorBonuses = clampDoubleArray((List<?>) GROWTH_ARMOR_BONUSES.get(), new double[]{0.0, 3.0, 7.0, 12.0});
        growthArmorToughBonuses = clampDoubleArray((List<?>) GROWTH_ARMOR_TOUGH_BONUSES.get(), new double[]{0.0, 1.5, 4.0, 7.0});
        growthReachBonuses = clampDoubleArray((List<?>) GROWTH_REACH_BONUSES.get(), new double[]{0.0, 0.5, 1.2, 2.0});
        growthKnockbackBonuses = clampDoubleArray((List<?>) GROWTH_KNOCKBACK_BONUSES.get(), new double[]{0.0, 0.25, 0.5, 0.8});
        growthPenaltyResistBonuses = clampDoubleArray((List<?>) GROWTH_PENALTY_RESIST_BONUSES.get(), new double[]{0.0, 0.2, 0.4, 0.65});
        // Uses clampMaxDoubleArray, so each threshold is capped at its default rather than
        // floored.
        growthStageThresholds = clampMaxDoubleArray((List<?>) GROWTH_STAGE_THRESHOLDS.get(), new double[]{0.25, 0.5, 0.75});

        // 辐射
        radiationDamageEnabled = RADIATION_DAMAGE_ENABLED.get();
        radiationAffectsPlayers = RADIATION_AFFECTS_PLAYERS.get();
        radiationCheckInterval = RADIATION_CHECK_INTERVAL.get();
        radiationBlockScanRadius = RADIATION_BLOCK_SCAN_RADIUS.get();
        radiationDamageRadius = RADIATION_DAMAGE_RADIUS.get();
        radiationBaseBlockDamage = RADIATION_BASE_BLOCK_DAMAGE.get();
        radiationBaseItemDamage = RADIATION_BASE_ITEM_DAMAGE.get();
        radiationMaxDamagePerTick = RADIATION_MAX_DAMAGE_PER_TICK.get();
        radiationBaseEnv = RADIATION_BASE_ENV.get();
        // Set before the applyRadiationDifficulty call below, which reads it. Reversing the two
        // lines would leave the multipliers on the old difficulty.
        radiationDifficulty = RADIATION_DIFFICULTY.get();
        radiationEffectsEnabled = RADIATION_EFFECTS_ENABLED.get();
        applyRadiationDifficulty();

        // 龙种辐射抗性（钳制到 0-1）
        forestDragonRadiationResistance = Math.min(1.0, Math.max(0.0, FOREST_DRAGON_RADIATION_RESISTANCE.get()));
        // Each clamp keeps the value in 0..1 whatever the file holds; for example, 1.4 bakes as
        // 1.0 and -0.2 as 0.0.
        seaDragonRadiationResistance = Math.min(1.0, Math.max(0.0, SEA_DRAGON_RADIATION_RESISTANCE.get()));
        caveDragonRadiationResistance = Math.min(1.0, Math.max(0.0, CAVE_DRAGON_RADIATION_RESISTANCE.get()));

        mekanismPushRadiation = MEKANISM_PUSH_RADIATION.get();
        // Clamped to 0..10 with max then min. This gives the same result as the min-then-max order
        // used on the other lines.
        mekanismPushScale = Math.max(0.0, Math.min(10.0, MEKANISM_PUSH_SCALE.get()));
        mekanismGearProtection = MEKANISM_GEAR_PROTECTION.get();
        mekanismSuitReduction = Math.min(1.0, Math.max(0.0, MEKANISM_SUIT_REDUCTION.get()));
        nuclearRadiationSuitReduction = Math.min(1.0, Math.max(0.0, NUCLEAR_RADIATION_SUIT_REDUCTION.get()));
        createNuclearSuitReduction = Math.min(1.0, Math.max(0.0, CREATE_NUCLEAR_SUIT_REDUCTION.get()));

        // 粒子
        particleBlockGlowChance = PARTICLE_BLOCK_GLOW_CHANCE.get();
        particleBlockFumeChance = PARTICLE_BLOCK_FUME_CHANCE.get();
        particleItemGlowChance = PARTICLE_ITEM_GLOW_CHANCE.get();
        particleInventoryInterval = PARTICLE_INVENTORY_INTERVAL.get();

        // 量子化
        quantumMaxDuration = QUANTUM_MAX_DURATION.get();
        quantumMaxStacks = QUANTUM_MAX_STACKS.get();

        // 视觉特效开关
        effectsMasterEnabled = EFFECTS_MASTER_ENABLED.get();
        serverNotificationsEnabled = SERVER_NOTIFICATIONS_ENABLED.get();
        effectLaserSkyBeam = EFFECT_LASER_SKY_BEAM.get();
        effectChargeFx = EFFECT_CHARGE_FX.get();
        effectCastFx = EFFECT_CAST_FX.get();
        effectBreathFx = EFFECT_BREATH_FX.get();
        effectSkillHitFx = EFFECT_SKILL_HIT_FX.get();
        effectPassiveFx = EFFECT_PASSIVE_FX.get();
        effectWhiteHoleFx = EFFECT_WHITE_HOLE_FX.get();
        effectDecayFx = EFFECT_DECAY_FX.get();
        effectProjectileFx = EFFECT_PROJECTILE_FX.get();
        effectGravityFx = EFFECT_GRAVITY_FX.get();
        effectReflectFx = EFFECT_REFLECT_FX.get();
        effectMiscFx = EFFECT_MISC_FX.get();

        // 核类 phase2 粒子开关
        nuclearBlastPhase2EffectsEnabled = NUCLEAR_BLAST_PHASE2_EFFECTS.get();
        tacticalNukePhase2EffectsEnabled = TACTICAL_NUKE_PHASE2_EFFECTS.get();

        // 高速飞行碰撞伤害
        highSpeedDamageEnabled = HIGH_SPEED_DAMAGE_ENABLED.get();
        highSpeedDamageThreshold = HIGH_SPEED_DAMAGE_THRESHOLD.get();
        highSpeedDamageMultiplier = HIGH_SPEED_DAMAGE_MULTIPLIER.get();
        highSpeedDamageRadius = HIGH_SPEED_DAMAGE_RADIUS.get();
        highSpeedDamageInterval = HIGH_SPEED_DAMAGE_INTERVAL.get();

        // 从配置加载成长阶段加成数组（GrowthHandler 静态数组）
        PlutoniumDragonGrowthHandler.loadBonusesFromConfig();

        // Logged after the growth handler reload above. That reload runs at the end of every bake,
        // after all growth arrays are assigned.
        LOGGER.info("Configuration baked");
    }

    /**
 * 逐项写入配置：单项 set() 抛异常时仅记录日志并跳过，其余项与保存照常进行。
 */
private static void safeSet(String key, Runnable action) {
    // Runs a single set call. Wrapping each key on its own means one failing write does not stop
    // the keys after it or SPEC.save().
    try {
        action.run();
    } catch (Throwable t) {
        // Catches Throwable, errors included, and logs only the key and the exception text,
        // without a stack trace.
        LOGGER.error("Config save failed for key [{}]: {}", key, t.toString());
    }
}

/**
 * 保存客户端配置并重新烘焙
 */
public static void saveClientConfig() {
        // Writes only the quantum, particle, visual and phase2 keys. Every other exported field is
        // not written here and is overwritten by the bake below with its stored value.
        safeSet("QUANTUM_MAX_DURATION", () -> QUANTUM_MAX_DURATION.set(quantumMaxDuration));
        safeSet("QUANTUM_MAX_STACKS", () -> QUANTUM_MAX_STACKS.set(quantumMaxStacks));

        safeSet("PARTICLE_BLOCK_GLOW_CHANCE", () -> PARTICLE_BLOCK_GLOW_CHANCE.set(particleBlockGlowChance));
        safeSet("PARTICLE_BLOCK_FUME_CHANCE", () -> PARTICLE_BLOCK_FUME_CHANCE.set(particleBlockFumeChance));
        safeSet("PARTICLE_ITEM_GLOW_CHANCE", () -> PARTICLE_ITEM_GLOW_CHANCE.set(particleItemGlowChance));
        safeSet("PARTICLE_INVENTORY_INTERVAL", () -> PARTICLE_INVENTORY_INTERVAL.set(particleInventoryInterval));

        // 视觉特效开关
        safeSet("EFFECTS_MASTER_ENABLED", () -> EFFECTS_MASTER_ENABLED.set(effectsMasterEnabled));
        safeSet("SERVER_NOTIFICATIONS_ENABLED", () -> SERVER_NOTIFICATIONS_ENABLED.set(serverNotificationsEnabled));
        safeSet("EFFECT_LASER_SKY_BEAM", () -> EFFECT_LASER_SKY_BEAM.set(effectLaserSkyBeam));

        // 核类 phase2 粒子开关
        safeSet("NUCLEAR_BLAST_PHASE2_EFFECTS", () -> NUCLEAR_BLAST_PHASE2_EFFECTS.set(nuclearBlastPhase2EffectsEnabled));
        safeSet("TACTICAL_NUKE_PHASE2_EFFECTS", () -> TACTICAL_NUKE_PHASE2_EFFECTS.set(tacticalNukePhase2EffectsEnabled));

        // Saves the whole spec, including keys not touched above.
        SPEC.save();
        // Bakes again so the exported fields pick up any clamping. Edits to other exported fields
        // that were not saved are lost at this point.
        bake();
        LOGGER.info("Client config saved from GUI");
    }

/**
 * 保存服务器配置并重新烘焙
 */
public static void saveServerConfig() {
        // 世界生成
        safeSet("ORE_VEIN_SIZE", () -> ORE_VEIN_SIZE.set(oreVeinSize));
        // Writes every GUI-edited exported field back, including the quantum, particle and visual
        // keys that saveClientConfig also writes.
        safeSet("ORE_VEINS_PER_CHUNK", () -> ORE_VEINS_PER_CHUNK.set(oreVeinsPerChunk));
        safeSet("ORE_MAX_HEIGHT", () -> ORE_MAX_HEIGHT.set(oreMaxHeight));
        safeSet("ORE_MIN_HEIGHT", () -> ORE_MIN_HEIGHT.set(oreMinHeight));
        safeSet("ORE_AIR_EXPOSURE_DISCARD", () -> ORE_AIR_EXPOSURE_DISCARD.set(oreAirExposureDiscard));

        // 核爆
        safeSet("BLAST_RADIUS", () -> BLAST_RADIUS.set(nuclearBlastRadius));
        safeSet("NUKE_DAMAGE_SCALE", () -> NUKE_DAMAGE_SCALE.set(nukeDamageScale));
        safeSet("EFFECT_DURATION_SCALE", () -> EFFECT_DURATION_SCALE.set(effectDurationScale));
        safeSet("BLAST_EXPLOSION_POWER", () -> BLAST_EXPLOSION_POWER.set(nuclearBlastExplosionPower));
        safeSet("BLAST_BREAK_BLOCKS", () -> BLAST_BREAK_BLOCKS.set(nuclearBlastBreakBlocks));
        safeSet("BLAST_SPAWN_FIRE", () -> BLAST_SPAWN_FIRE.set(nuclearBlastSpawnFire));
        safeSet("BLAST_RADIATION_DAMAGE", () -> BLAST_RADIATION_DAMAGE.set(nuclearBlastRadiationDamage));
        safeSet("BLAST_FIRE_DAMAGE", () -> BLAST_FIRE_DAMAGE.set(nuclearBlastFireDamage));
        safeSet("BLAST_CLEANUP_BATCH", () -> BLAST_CLEANUP_BATCH.set(nuclearBlastBlockCleanupBatchSize));
        // The int array becomes a fresh List<Integer> for the list value. Any length is stored,
        // and bake later trims or pads it to five.
        safeSet("BLAST_RING_RADII", () -> BLAST_RING_RADII.set(toList(nuclearBlastRingRadii)));
        safeSet("BLAST_RING_COUNTS", () -> BLAST_RING_COUNTS.set(toList(nuclearBlastRingCounts)));
        // Floats are widened to doubles for storage, so 80f is written as 80.0.
        safeSet("BLAST_RING_POWERS", () -> BLAST_RING_POWERS.set(toDoubleList(nuclearBlastRingPowers)));

        // 飞行
        safeSet("FLIGHT_SPEED_NEWBORN", () -> FLIGHT_SPEED_NEWBORN.set(flightSpeedNewborn));
        safeSet("FLIGHT_ENABLED_NEWBORN", () -> FLIGHT_ENABLED_NEWBORN.set(flightEnabledNewborn));

        // 龙数值
        safeSet("MANA_REGEN_BASE", () -> MANA_REGEN_BASE.set(manaRegenBase));
        safeSet("GROWTH_SPEED_MULTIPLIER", () -> GROWTH_SPEED_MULTIPLIER.set(growthSpeedMultiplier));

        // 成长阶段
        safeSet("GROWTH_SPEED_BONUSES", () -> GROWTH_SPEED_BONUSES.set(toList(growthSpeedBonuses)));
        safeSet("GROWTH_FLIGHT_SPEED_BONUSES", () -> GROWTH_FLIGHT_SPEED_BONUSES.set(toList(growthFlightSpeedBonuses)));
        safeSet("GROWTH_ARMOR_BONUSES", () -> GROWTH_ARMOR_BONUSES.set(toList(growthArmorBonuses)));
        safeSet("GROWTH_ARMOR_TOUGH_BONUSES", () -> GROWTH_ARMOR_TOUGH_BONUSES.set(toList(growthArmorToughBonuses)));
        safeSet("GROWTH_REACH_BONUSES", () -> GROWTH_REACH_BONUSES.set(toList(growthReachBonuses)));
        safeSet("GROWTH_KNOCKBACK_BONUSES", () -> GROWTH_KNOCKBACK_BONUSES.set(toList(growthKnockbackBonuses)));
        safeSet("GROWTH_PENALTY_RESIST_BONUSES", () -> GROWTH_PENALTY_RESIST_BONUSES.set(toList(growthPenaltyResistBonuses)));
        // Thresholds are written as edited. A value above its default is kept in the file but
        // capped by the bake below.
        safeSet("GROWTH_STAGE_THRESHOLDS", () -> GROWTH_STAGE_THRESHOLDS.set(toList(growthStageThresholds)));

        // 白洞 / 激光
        safeSet("WHITE_HOLE_BREAK_BLOCKS", () -> WHITE_HOLE_BREAK_BLOCKS.set(whiteHoleBlockDestruction));
        safeSet("LASER_BREAK_BLOCKS", () -> LASER_BREAK_BLOCKS.set(laserBreakBlocks));
        safeSet("LASER_MAX_SECONDS", () -> LASER_MAX_SECONDS.set(laserMaxSeconds));
        // 技能爆炸系破坏方块开关
        safeSet("SKILL_BREAK_BLOCKS", () -> SKILL_BREAK_BLOCKS.set(skillBlockDestruction));
        safeSet("BLAST_PHYSICS_ENABLED", () -> BLAST_PHYSICS_ENABLED.set(blastPhysicsEnabled));
        safeSet("STAGED_BLOCK_DESTRUCTION", () -> STAGED_BLOCK_DESTRUCTION.set(stagedBlockDestruction));

        // 辐射
        safeSet("RADIATION_DAMAGE_ENABLED", () -> RADIATION_DAMAGE_ENABLED.set(radiationDamageEnabled));
        safeSet("RADIATION_CHECK_INTERVAL", () -> RADIATION_CHECK_INTERVAL.set(radiationCheckInterval));
        safeSet("RADIATION_BLOCK_SCAN_RADIUS", () -> RADIATION_BLOCK_SCAN_RADIUS.set(radiationBlockScanRadius));
        safeSet("RADIATION_DAMAGE_RADIUS", () -> RADIATION_DAMAGE_RADIUS.set(radiationDamageRadius));
        safeSet("RADIATION_BASE_BLOCK_DAMAGE", () -> RADIATION_BASE_BLOCK_DAMAGE.set(radiationBaseBlockDamage));
        safeSet("RADIATION_BASE_ITEM_DAMAGE", () -> RADIATION_BASE_ITEM_DAMAGE.set(radiationBaseItemDamage));
        safeSet("RADIATION_MAX_DAMAGE_PER_TICK", () -> RADIATION_MAX_DAMAGE_PER_TICK.set(radiationMaxDamagePerTick));
        safeSet("RADIATION_AFFECTS_PLAYERS", () -> RADIATION_AFFECTS_PLAYERS.set(radiationAffectsPlayers));
        safeSet("RADIATION_BASE_ENV", () -> RADIATION_BASE_ENV.set(radiationBaseEnv));
        // Stores only the difficulty. The multipliers follow from the bake below, which calls
        // applyRadiationDifficulty.
        safeSet("RADIATION_DIFFICULTY", () -> RADIATION_DIFFICULTY.set(radiationDifficulty));
        safeSet("RADIATION_EFFECTS_ENABLED", () -> RADIATION_EFFECTS_ENABLED.set(radiationEffectsEnabled));

        // 龙种辐射抗性
        safeSet("FOREST_DRAGON_RADIATION_RESISTANCE", () -> FOREST_DRAGON_RADIATION_RESISTANCE.set(forestDragonRadiationResistance));
        safeSet("SEA_DRAGON_RADIATION_RESISTANCE", () -> SEA_DRAGON_RADIATION_RESISTANCE.set(seaDragonRadiationResistance));
        safeSet("CAVE_DRAGON_RADIATION_RESISTANCE", () -> CAVE_DRAGON_RADIATION_RESISTANCE.set(caveDragonRadiationResistance));

        // Mekanism 联动（保存至配置文件持久化）
        safeSet("MEKANISM_PUSH_RADIATION", () -> MEKANISM_PUSH_RADIATION.set(mekanismPushRadiation));
        safeSet("MEKANISM_PUSH_SCALE", () -> MEKANISM_PUSH_SCALE.set(mekanismPushScale));
        safeSet("MEKANISM_GEAR_PROTECTION", () -> MEKANISM_GEAR_PROTECTION.set(mekanismGearProtection));
        safeSet("MEKANISM_SUIT_REDUCTION", () -> MEKANISM_SUIT_REDUCTION.set(mekanismSuitReduction));
        safeSet("NUCLEAR_RADIATION_SUIT_REDUCTION", () -> NUCLEAR_RADIATION_SUIT_REDUCTION.set(nuclearRadiationSuitReduction));
        safeSet("CREATE_NUCLEAR_SUIT_REDUCTION", () -> CREATE_NUCLEAR_SUIT_REDUCTION.set(createNuclearSuitReduction));

        // 核类 phase2 粒子开关
        safeSet("NUCLEAR_BLAST_PHASE2_EFFECTS", () -> NUCLEAR_BLAST_PHASE2_EFFECTS.set(nuclearBlastPhase2EffectsEnabled));
        safeSet("TACTICAL_NUKE_PHASE2_EFFECTS", () -> TACTICAL_NUKE_PHASE2_EFFECTS.set(tacticalNukePhase2EffectsEnabled));

        // 视觉特效分类开关
        safeSet("EFFECT_CHARGE_FX", () -> EFFECT_CHARGE_FX.set(effectChargeFx));
        safeSet("EFFECT_CAST_FX", () -> EFFECT_CAST_FX.set(effectCastFx));
        safeSet("EFFECT_BREATH_FX", () -> EFFECT_BREATH_FX.set(effectBreathFx));
        safeSet("EFFECT_SKILL_HIT_FX", () -> EFFECT_SKILL_HIT_FX.set(effectSkillHitFx));
        safeSet("EFFECT_PASSIVE_FX", () -> EFFECT_PASSIVE_FX.set(effectPassiveFx));
        safeSet("EFFECT_WHITE_HOLE_FX", () -> EFFECT_WHITE_HOLE_FX.set(effectWhiteHoleFx));
        safeSet("EFFECT_DECAY_FX", () -> EFFECT_DECAY_FX.set(effectDecayFx));
        safeSet("EFFECT_PROJECTILE_FX", () -> EFFECT_PROJECTILE_FX.set(effectProjectileFx));
        safeSet("EFFECT_GRAVITY_FX", () -> EFFECT_GRAVITY_FX.set(effectGravityFx));
        safeSet("EFFECT_REFLECT_FX", () -> EFFECT_REFLECT_FX.set(effectReflectFx));
        safeSet("EFFECT_MISC_FX", () -> EFFECT_MISC_FX.set(effectMiscFx));

        // 高速飞行碰撞伤害
        safeSet("HIGH_SPEED_DAMAGE_ENABLED", () -> HIGH_SPEED_DAMAGE_ENABLED.set(highSpeedDamageEnabled));
        safeSet("HIGH_SPEED_DAMAGE_THRESHOLD", () -> HIGH_SPEED_DAMAGE_THRESHOLD.set(highSpeedDamageThreshold));
        safeSet("HIGH_SPEED_DAMAGE_MULTIPLIER", () -> HIGH_SPEED_DAMAGE_MULTIPLIER.set(highSpeedDamageMultiplier));
        safeSet("HIGH_SPEED_DAMAGE_RADIUS", () -> HIGH_SPEED_DAMAGE_RADIUS.set(highSpeedDamageRadius));
        safeSet("HIGH_SPEED_DAMAGE_INTERVAL", () -> HIGH_SPEED_DAMAGE_INTERVAL.set(highSpeedDamageInterval));

        // 量子化
        safeSet("QUANTUM_MAX_DURATION", () -> QUANTUM_MAX_DURATION.set(quantumMaxDuration));
        safeSet("QUANTUM_MAX_STACKS", () -> QUANTUM_MAX_STACKS.set(quantumMaxStacks));

        // 粒子
        safeSet("PARTICLE_BLOCK_GLOW_CHANCE", () -> PARTICLE_BLOCK_GLOW_CHANCE.set(particleBlockGlowChance));
        safeSet("PARTICLE_BLOCK_FUME_CHANCE", () -> PARTICLE_BLOCK_FUME_CHANCE.set(particleBlockFumeChance));
        safeSet("PARTICLE_ITEM_GLOW_CHANCE", () -> PARTICLE_ITEM_GLOW_CHANCE.set(particleItemGlowChance));
        safeSet("PARTICLE_INVENTORY_INTERVAL", () -> PARTICLE_INVENTORY_INTERVAL.set(particleInventoryInterval));

        // 视觉特效开关

        safeSet("EFFECTS_MASTER_ENABLED", () -> EFFECTS_MASTER_ENABLED.set(effectsMasterEnabled));
        safeSet("EFFECT_LASER_SKY_BEAM", () -> EFFECT_LASER_SKY_BEAM.set(effectLaserSkyBeam));
        safeSet("SERVER_NOTIFICATIONS_ENABLED", () -> SERVER_NOTIFICATIONS_ENABLED.set(serverNotificationsEnabled));

        // Saves the spec before bake, so the bake reads back the values just set.
        SPEC.save();
        // This bake clamps the arrays and refreshes the radiation multipliers and growth handler
        // before the broadcast.
        bake();

        // 广播配置同步到所有客户端
        try {
            // Sent after bake, so the static fields hold their baked values at this point. Every
            // connected player is sent the payload.
            PacketDistributor.sendToAllPlayers(ConfigSyncPayload.fromCurrent());
        } catch (Exception e) {
            // A failed broadcast is logged as a warning with the message only. The saved file and
            // baked values stay in place.
            LOGGER.warn("配置同步广播失败: {}", e.getMessage());
        }
        LOGGER.info("Server config saved from GUI");
    }

// ========== GUI 分类重置 ==========

    /**
     * 重置客户端配置为默认值，按分类
     *
     * @param category "visual" / "hud" / "quantum" / "effects"
     */
    public static void resetClientCategoryDefaults(String category) {
        // Changes only the exported fields. Nothing is persisted until a save method runs, and a
        // bake before then restores the stored values. A null category throws NullPointerException
        // in the switch, and an unknown one changes nothing.
        switch (category) {
            // Uses getDefault, so reset values follow the defaults given to the builder.
            case "quantum" -> {
                quantumMaxDuration = QUANTUM_MAX_DURATION.getDefault();
                quantumMaxStacks = QUANTUM_MAX_STACKS.getDefault();
            }
            case "effects" -> {
                effectsMasterEnabled = EFFECTS_MASTER_ENABLED.getDefault();
                effectLaserSkyBeam = EFFECT_LASER_SKY_BEAM.getDefault();
            }
            // Both names are accepted as no-ops, so callers can pass them without any effect.
            case "visual", "hud" -> {
                // 客户端视觉：仅保留预留分类，无直接配置字段
            }
        }
    }

    /**
     * 重置服务器配置为默认值，按分类
     *
     * @param category "nuclear" / "growth" / "radiation" / "other" 等
     */
    public static void resetServerCategoryDefaults(String category) {
        // Like the client reset, this changes exported fields only; saveServerConfig must follow
        // for the change to reach the file and other players. Unknown names match no case and
        // change nothing.
        switch (category) {
            // Also resets the two phase2 toggles, which sit in their own section of the spec.
            case "nuclear" -> {
                nuclearBlastRadius = BLAST_RADIUS.getDefault();
                nuclearBlastExplosionPower = BLAST_EXPLOSION_POWER.getDefault();
                nukeDamageScale = NUKE_DAMAGE_SCALE.getDefault();
                effectDurationScale = EFFECT_DURATION_SCALE.getDefault();
                nuclearBlastBreakBlocks = BLAST_BREAK_BLOCKS.getDefault();
                nuclearBlastSpawnFire = BLAST_SPAWN_FIRE.getDefault();
                nuclearBlastRadiationDamage = BLAST_RADIATION_DAMAGE.getDefault();
                nuclearBlastFireDamage = BLAST_FIRE_DAMAGE.getDefault();
                nuclearBlastBlockCleanupBatchSize = BLAST_CLEANUP_BATCH.getDefault();
                nuclearBlastRingRadii = new int[]{40, 80, 120, 170, 225};
                nuclearBlastRingCounts = new int[]{8, 12, 16, 20, 24};
                nuclearBlastRingPowers = new float[]{70f, 55f, 45f, 35f, 25f};
                nuclearBlastPhase2EffectsEnabled = NUCLEAR_BLAST_PHASE2_EFFECTS.getDefault();
                tacticalNukePhase2EffectsEnabled = TACTICAL_NUKE_PHASE2_EFFECTS.getDefault();
            }
            // Includes the flight pair, which the "flight" category resets as well.
            case "growth" -> {
                growthSpeedMultiplier = GROWTH_SPEED_MULTIPLIER.getDefault();
                manaRegenBase = MANA_REGEN_BASE.getDefault();
                flightEnabledNewborn = FLIGHT_ENABLED_NEWBORN.getDefault();
                flightSpeedNewborn = FLIGHT_SPEED_NEWBORN.getDefault();
                // getDefault returns the default list. Passing it through the clamp helper turns
                // it into array form, here [0.25, 0.5, 0.75].
                growthStageThresholds = clampMaxDoubleArray((List<?>) GROWTH_STAGE_THRESHOLDS.getDefault(), new double[]{0.25, 0.5, 0.75});
                growthSpeedBonuses = clampDoubleArray((List<?>) GROWTH_SPEED_BONUSES.getDefault(), new double[]{0.0, 0.1, 0.22, 0.38});
                growthFlightSpeedBonuses = clampDoubleArray((List<?>) GROWTH_FLIGHT_SPEED_BONUSES.getDefault(), new double[]{0.0, 0.12, 0.25, 0.42});
                growthArmorBonuses = clampDoubleArray((List<?>) GROWTH_ARMOR_BONUSES.getDefault(), new double[]{0.0, 3.0, 7.0, 12.0});
                growthArmorToughBonuses = clampDoubleArray((List<?>) GROWTH_ARMOR_TOUGH_BONUSES.getDefault(), new double[]{0.0, 1.5, 4.0, 7.0});
                growthReachBonuses = clampDoubleArray((List<?>) GROWTH_REACH_BONUSES.getDefault(), new double[]{0.0, 0.5, 1.2, 2.0});
                growthKnockbackBonuses = clampDoubleArray((List<?>) GROWTH_KNOCKBACK_BONUSES.getDefault(), new double[]{0.0, 0.25, 0.5, 0.8});
                growthPenaltyResistBonuses = clampDoubleArray((List<?>) GROWTH_PENALTY_RESIST_BONUSES.getDefault(), new double[]{0.0, 0.2, 0.4, 0.65});
            }
            // Sets radiationDifficulty without calling applyRadiationDifficulty, so the
            // multipliers change only at the next bake.
            case "radiation" -> {
                radiationDamageEnabled = RADIATION_DAMAGE_ENABLED.getDefault();
                radiationAffectsPlayers = RADIATION_AFFECTS_PLAYERS.getDefault();
                radiationBaseEnv = RADIATION_BASE_ENV.getDefault();
                radiationDifficulty = RADIATION_DIFFICULTY.getDefault();
                radiationBlockScanRadius = RADIATION_BLOCK_SCAN_RADIUS.getDefault();
                radiationBaseBlockDamage = RADIATION_BASE_BLOCK_DAMAGE.getDefault();
                radiationBaseItemDamage = RADIATION_BASE_ITEM_DAMAGE.getDefault();
                radiationMaxDamagePerTick = RADIATION_MAX_DAMAGE_PER_TICK.getDefault();
                radiationCheckInterval = RADIATION_CHECK_INTERVAL.getDefault();
                radiationDamageRadius = RADIATION_DAMAGE_RADIUS.getDefault();
            }
            // Resets all six compat values, including the Nuclear Radiation and Create Nuclear
            // reductions from other sections.
            case "mekanism_compat" -> {
                mekanismPushRadiation = MEKANISM_PUSH_RADIATION.getDefault();
                mekanismPushScale = MEKANISM_PUSH_SCALE.getDefault();
                mekanismGearProtection = MEKANISM_GEAR_PROTECTION.getDefault();
                mekanismSuitReduction = MEKANISM_SUIT_REDUCTION.getDefault();
                nuclearRadiationSuitReduction = NUCLEAR_RADIATION_SUIT_REDUCTION.getDefault();
                createNuclearSuitReduction = CREATE_NUCLEAR_SUIT_REDUCTION.getDefault();
            }
            // Overlaps with the client "quantum" category and the server "nuclear" category, which
            // also reset some of these fields to the same defaults.
            case "other" -> {
                // 其他设置：量子化参数与方块清理批量
                quantumMaxDuration = QUANTUM_MAX_DURATION.getDefault();
                quantumMaxStacks = QUANTUM_MAX_STACKS.getDefault();
                nuclearBlastBlockCleanupBatchSize = BLAST_CLEANUP_BATCH.getDefault();
            }
            case "flight" -> {
                flightEnabledNewborn = FLIGHT_ENABLED_NEWBORN.getDefault();
                flightSpeedNewborn = FLIGHT_SPEED_NEWBORN.getDefault();
            }
            // Restores the high-speed values to a 1.0 threshold, 2.0 multiplier, 3.0 radius and
            // 10-tick interval, with damage enabled.
            case "high_speed" -> {
                highSpeedDamageEnabled = HIGH_SPEED_DAMAGE_ENABLED.getDefault();
                highSpeedDamageThreshold = HIGH_SPEED_DAMAGE_THRESHOLD.getDefault();
                highSpeedDamageMultiplier = HIGH_SPEED_DAMAGE_MULTIPLIER.getDefault();
                highSpeedDamageRadius = HIGH_SPEED_DAMAGE_RADIUS.getDefault();
                highSpeedDamageInterval = HIGH_SPEED_DAMAGE_INTERVAL.getDefault();
            }
            // Also resets the skill block destruction and blast physics toggles.
            case "laser" -> {
                laserBreakBlocks = LASER_BREAK_BLOCKS.getDefault();
                laserMaxSeconds = LASER_MAX_SECONDS.getDefault();
                skillBlockDestruction = SKILL_BREAK_BLOCKS.getDefault();
                blastPhysicsEnabled = BLAST_PHYSICS_ENABLED.getDefault();
            }
            // The eleven category FX toggles. The master switch and sky beam are reset under the
            // client "effects" category instead.
            case "fx" -> {
                effectChargeFx = EFFECT_CHARGE_FX.getDefault();
                effectCastFx = EFFECT_CAST_FX.getDefault();
                effectBreathFx = EFFECT_BREATH_FX.getDefault();
                effectSkillHitFx = EFFECT_SKILL_HIT_FX.getDefault();
                effectPassiveFx = EFFECT_PASSIVE_FX.getDefault();
                effectWhiteHoleFx = EFFECT_WHITE_HOLE_FX.getDefault();
                effectDecayFx = EFFECT_DECAY_FX.getDefault();
                effectProjectileFx = EFFECT_PROJECTILE_FX.getDefault();
                effectGravityFx = EFFECT_GRAVITY_FX.getDefault();
                effectReflectFx = EFFECT_REFLECT_FX.getDefault();
                effectMiscFx = EFFECT_MISC_FX.getDefault();
            }
            // Restores ore settings to veins of 8, 2 veins per chunk, heights 64 and -64, and a
            // discard chance of 0.5.
            case "worldgen" -> {
                oreVeinSize = ORE_VEIN_SIZE.getDefault();
                oreVeinsPerChunk = ORE_VEINS_PER_CHUNK.getDefault();
                oreMaxHeight = ORE_MAX_HEIGHT.getDefault();
                oreMinHeight = ORE_MIN_HEIGHT.getDefault();
                oreAirExposureDiscard = ORE_AIR_EXPOSURE_DISCARD.getDefault();
            }
            // Restores notifications to on.
            case "notifications" -> {
                serverNotificationsEnabled = SERVER_NOTIFICATIONS_ENABLED.getDefault();
            }
        }
    }

    /** 重置全部配置为默认值 */
    public static void resetAllDefaults() {
        // 客户端
        resetClientCategoryDefaults("visual");
        // The "visual" call above and this "hud" call change nothing, since both cases are empty.
        resetClientCategoryDefaults("hud");
        // Every category only assigns fields. Where two categories share a field, such as the
        // quantum caps or the flight pair, both assign the same default, so call order does not
        // change the result.
        resetClientCategoryDefaults("quantum");
        resetClientCategoryDefaults("effects");
        // 服务器
        resetServerCategoryDefaults("nuclear");
        resetServerCategoryDefaults("growth");
        resetServerCategoryDefaults("radiation");
        resetServerCategoryDefaults("mekanism_compat");
        // "other" resets the quantum and cleanup fields again, with the same defaults as above.
        resetServerCategoryDefaults("other");
        resetServerCategoryDefaults("flight");
        resetServerCategoryDefaults("high_speed");
        resetServerCategoryDefaults("laser");
        resetServerCategoryDefaults("fx");
        resetServerCategoryDefaults("worldgen");
        resetServerCategoryDefaults("notifications");
    }

    // ========== 服务器配置应用（从网络包） ==========

    public static void applyNetworkRingRadii(int[] v) {
        // 环半径以内置默认值为下限
        nuclearBlastRingRadii = clampIntArray(toList(v), new int[]{50, 100, 150, 210, 280});
    }

    /**
     * Uses the same clamp as bake: the output always has five entries, each at least its default
     * count.
     */
    public static void applyNetworkRingCounts(int[] v) {
        nuclearBlastRingCounts = clampIntArray(toList(v), new int[]{8, 12, 16, 20, 24});
    }

    /**
     * Floats are widened to doubles and narrowed back. For example, a received [90f, 10f] becomes
     * [90, 65, 55, 45, 35].
     */
    public static void applyNetworkRingPowers(float[] v) {
        nuclearBlastRingPowers = clampFloatArray(toDoubleList(v), new float[]{80f, 65f, 55f, 45f, 35f});
    }

    /**
     * Applies growth arrays received over the network with the same clamps bake uses, then reloads
     * the handler. Unlike the save methods, it writes no file.
     */
    public static void applyNetworkGrowthBonuses(
            double[] thresholds, double[] speed, double[] flightSpeed,
            double[] armor, double[] armorTough, double[] reach,
            double[] knockback, double[] penaltyResist) {
        // 阶段阈值不可高于内置默认 [0.25,0.5,0.75]；各项加成不可低于内置默认值
        growthStageThresholds = clampMaxDoubleArray(toList(thresholds), new double[]{0.25, 0.5, 0.75});
        // Input of the wrong length is normalized: extra entries are dropped and missing ones come
        // from the defaults. For example, thresholds [0.3] become [0.25, 0.5, 0.75].
        growthSpeedBonuses = clampDoubleArray(toList(speed), new double[]{0.0, 0.1, 0.22, 0.38});
        growthFlightSpeedBonuses = clampDoubleArray(toList(flightSpeed), new double[]{0.0, 0.12, 0.25, 0.42});
        growthArmorBonuses = clampDoubleArray(toList(armor), new double[]{0.0, 3.0, 7.0, 12.0});
        growthArmorToughBonuses = clampDoubleArray(toList(armorTough), new double[]{0.0, 1.5, 4.0, 7.0});
        growthReachBonuses = clampDoubleArray(toList(reach), new double[]{0.0, 0.5, 1.2, 2.0});
        growthKnockbackBonuses = clampDoubleArray(toList(knockback), new double[]{0.0, 0.25, 0.5, 0.8});
        growthPenaltyResistBonuses = clampDoubleArray(toList(penaltyResist), new double[]{0.0, 0.2, 0.4, 0.65});
        // 同步到 GrowthHandler 静态数组
        PlutoniumDragonGrowthHandler.loadBonusesFromConfig();
    }

    // ========== 数组转换工具 ==========

    private static List<Integer> toList(int[] arr) {
        // Boxes each int into a new mutable list. A null array throws NullPointerException in the
        // loop.
        List<Integer> list = new ArrayList<>();
        for (int v : arr) list.add(v);
        return list;
    }

    /**
     * The double overload, chosen by parameter type; it serves the growth bonus and threshold
     * arrays.
     */
    private static List<Double> toList(double[] arr) {
        List<Double> list = new ArrayList<>();
        for (double v : arr) list.add(v);
        return list;
    }

    /**
     * Widens each float to double because the power list holds doubles. The value is kept exactly,
     * so 0.1f becomes 0.10000000149011612.
     */
    private static List<Double> toDoubleList(float[] arr) {
        List<Double> list = new ArrayList<>();
        for (float v : arr) list.add((double) v);
        return list;
    }

    /**
     * Unboxes each element; a null element throws NullPointerException.
     */
    private static int[] toIntArray(List<Integer> list) {
        int[] r = new int[list.size()];
        for (int i = 0; i < list.size(); i++) r[i] = list.get(i);
        return r;
    }

    /**
     * Same as toIntArray but for doubles, with the same null behaviour.
     */
    private static double[] toDoubleArray(List<Double> list) {
        double[] r = new double[list.size()];
        for (int i = 0; i < list.size(); i++) r[i] = list.get(i);
        return r;
    }

    /**
     * Narrows each double to float, losing digits beyond float precision.
     */
    private static float[] toFloatArray(List<Double> list) {
        float[] r = new float[list.size()];
        for (int i = 0; i < list.size(); i++) r[i] = (float) list.get(i).doubleValue();
        return r;
    }

    // ========== 上下限钳制工具（不可越过默认值） ==========

    private static double[] clampMaxDoubleArray(List<?> values, double[] defaults) {
        // The output length is always the defaults' length, whatever the list holds. Missing slots
        // take the default and extra entries are ignored.
        double[] r = new double[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            // Expects each element to be a Number, which the spec validators and toList helpers
            // supply. Any other type throws ClassCastException.
            double v = i < values.size() ? ((Number) values.get(i)).doubleValue() : defaults[i];
            // Caps from above: with a default of 0.5, an input of 0.6 yields 0.5, while 0.4 stays
            // 0.4.
            r[i] = Math.min(v, defaults[i]);
        }
        return r;
    }

    /**
     * Same shape as clampMaxDoubleArray, but floors each entry at its default instead of capping
     * it.
     */
    private static int[] clampIntArray(List<?> values, int[] defaults) {
        int[] r = new int[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            // intValue truncates toward zero, so 55.9 becomes 55 before the floor is applied.
            int v = i < values.size() ? ((Number) values.get(i)).intValue() : defaults[i];
            // For example, with a default of 100, an input of 90 yields 100 and an input of 120
            // stays 120.
            r[i] = Math.max(v, defaults[i]);
        }
        return r;
    }

    /**
     * Float variant used for ring powers, floored the same way.
     */
    private static float[] clampFloatArray(List<?> values, float[] defaults) {
        float[] r = new float[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            // floatValue narrows doubles before the floor applies.
            float v = i < values.size() ? ((Number) values.get(i)).floatValue() : defaults[i];
            r[i] = Math.max(v, defaults[i]);
        }
        return r;
    }

    /**
     * Double floor used by every growth bonus array.
     */
    private static double[] clampDoubleArray(List<?> values, double[] defaults) {
        double[] r = new double[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            double v = i < values.size() ? ((Number) values.get(i)).doubleValue() : defaults[i];
            // With a default of 0.22, an input of 0.1 yields 0.22 and 0.3 stays 0.3. An empty list
            // yields exactly the defaults.
            r[i] = Math.max(v, defaults[i]);
        }
        return r;
    }
}
