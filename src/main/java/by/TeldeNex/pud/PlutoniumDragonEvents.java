/*
 * Runs the server side of a plutonium-dragon player form and its radiation system, as static event
 * handlers. Common setup fills the radioactive block, item and value tables and loads per-entity
 * radiation settings from JSON. Each player tick then keeps flight granted, applies stat boosts
 * that scale with radiation level, turns skill entity tags into effects, and raises radiation for
 * non-plutonium players. It also hurts entities hit at high flight speed. Each level tick damages
 * entities near batches of up to ten players per dimension. Per-player state lives in concurrent
 * UUID-keyed maps that fill lazily and are cleared on login, logout or a change of species.
 */
package by.TeldeNex.pud;

import by.TeldeNex.pud.compat.CreateNuclearCompat;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.compat.MekanismCompat;
import by.TeldeNex.pud.compat.NuclearCompatAnnouncer;
import by.TeldeNex.pud.compat.NuclearRadiationCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.DecayNovaEffect;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.effect.NuclearBlastEffect;
import by.TeldeNex.pud.effect.TacticalNukeEffect;
import by.TeldeNex.pud.entity.PlutoniumDomainEntity;
import by.TeldeNex.pud.handler.AbilityEffectHandler;
import by.TeldeNex.pud.handler.FusionEasterEggHandler;
import by.TeldeNex.pud.handler.NuclearBlastHandler;
import by.TeldeNex.pud.handler.OverloadStackManager;
import by.TeldeNex.pud.handler.QuantumReflectHandler;
import by.TeldeNex.pud.handler.SkillChargeHandler;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.handler.TacticalNukeHandler;
import by.TeldeNex.pud.handler.TargetTrackingHandler;
import by.TeldeNex.pud.network.ConfigSyncPayload;
import by.TeldeNex.pud.network.EffectVisibilityManager;
import by.TeldeNex.pud.network.EntranceAnimationPayload;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.network.RadiationChunkHighlightPayload;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModItems;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.BlastPhysics;
import by.TeldeNex.pud.util.CarveTaskManager;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.StarCarver;
import by.TeldeNex.pud.util.TargetFilter;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.server.handlers.ServerFlightHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 钚龙核心事件监听器
 *
 * <p>
 * 管理钚龙状态（防护/增益/技能）与辐射扫描、辐射伤害。
 * 核爆触发委托给 {@link NuclearBlastHandler}。
 *
 * @see NuclearBlastHandler
 */
@EventBusSubscriber(modid = "pu_dragon")
public class PlutoniumDragonEvents {

    /**
     * Compared with the unwrapped species key in isPlutoniumDragon(DragonStateHandler), which is
     * the one test every plutonium check in this class ends in.
     */
    private static final Identifier PLUTONIUM_DRAGON_ID = Pu_Dragon.res("plutonium_dragon");
    /**
     * Blocks counted by scanBlockRadiation and marked as type 4 in the quantum highlight; filled
     * at common setup and extended through addRadioactiveBlock.
     */
    private static final Set<Block> RADIOACTIVE_BLOCKS = ConcurrentHashMap.newKeySet();
    /**
     * Item membership set; common setup puts the same thirteen items here as in
     * RADIATION_ITEM_VALUES, and registerCompatRadiationItem adds to both so the two stay matched.
     */
    private static final Set<Item> RADIOACTIVE_ITEMS = ConcurrentHashMap.newKeySet();
    /**
     * Per-player result of getRadiationProtection; it is reused until onPlayerTick clears it every
     * 200 ticks or clearCache runs, so gear changes can take up to that long to count.
     */
    private static final Map<UUID, Float> SUIT_PROTECTION_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-player result of getRadiationGrowthReduction, cleared together with the protection
     * cache.
     */
    private static final Map<UUID, Float> GROWTH_REDUCTION_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-player result of getRadiationDecayBoost, cleared together with the protection cache.
     */
    private static final Map<UUID, Float> DECAY_BOOST_CACHE = new ConcurrentHashMap<>();
    /**
     * Radiation weight per item; unlisted items read as 0, and the scanners then fall back to
     * getCompatRadiationValue by registry name.
     */
    private static final Map<Item, Integer> RADIATION_ITEM_VALUES = new ConcurrentHashMap<>();
    /**
     * Listeners run by applyCustomEffects with a player and a level; the copy-on-write list lets
     * iteration run while listeners are added or removed.
     */
    private static final List<BiConsumer<Player, Integer>> CUSTOM_EFFECTS = new CopyOnWriteArrayList<>();
    /**
     * Fixed modifier ids: applyMod removes by id before adding, so reapplying each tick replaces
     * the boost instead of stacking it.
     */
    private static final Identifier RADIATION_BOOST_ATTACK = Pu_Dragon.res("radiation_boost_attack");
    private static final Identifier RADIATION_BOOST_SPEED = Pu_Dragon.res("radiation_boost_speed");
    private static final Identifier RADIATION_BOOST_ARMOR = Pu_Dragon.res("radiation_boost_armor");
    private static final Identifier RADIATION_BOOST_TOUGHNESS = Pu_Dragon.res("radiation_boost_toughness");
    /**
     * Per-EntityType radiation settings, created only by the setters; types without an entry
     * behave as the defaults of RadiationEntityConfig.
     */
    private static final Map<EntityType<?>, RadiationEntityConfig> ENTITY_RADIATION_CONFIGS = new ConcurrentHashMap<>();
    /** 生物种族对应的辐射抗性，key = 种族ID路径(如 "forest_dragon"), value = 0~1 抗性值 */
    private static final Map<String, Float> SPECIES_RESISTANCE_MAP = new ConcurrentHashMap<>();

    /**
     * Mutable settings for one entity type. The defaults are not immune, multiplier 1 and
     * resistance 0, which applyEntityRadiationConfig turns into unchanged damage.
     */
    private static class RadiationEntityConfig {
        boolean immune;
        float damageMultiplier = 1.0f;
        float resistance;

        /**
         * Returns a fresh all-default instance, the same values the getters fall back to for types
         * without an entry.
         */
        static RadiationEntityConfig defaultConfig() {
            return new RadiationEntityConfig();
        }
    }

    /**
     * Looks up only this class's own table; unlisted items give 0, not the compat value.
     */
    public static int getRadiationValue(Item item) {
        return RADIATION_ITEM_VALUES.getOrDefault(item, 0);
    }

    /**
     * Creates a default entry when absent and changes only the immune flag, keeping any resistance
     * or multiplier already set.
     */
    public static void setEntityRadiationImmune(EntityType<?> t, boolean v) {
        ENTITY_RADIATION_CONFIGS.computeIfAbsent(t, k -> new RadiationEntityConfig()).immune = v;
    }

    /**
     * Clamps only from below: -2 is stored as 0, which cancels all damage, while 3 is stored as is
     * and triples it.
     */
    public static void setEntityRadiationDamageMultiplier(EntityType<?> t, float v) {
        ENTITY_RADIATION_CONFIGS.computeIfAbsent(t, k -> new RadiationEntityConfig()).damageMultiplier = Math.max(0,
                v);
    }

    /**
     * Clamps to the range 0 to 1, so 1.5 is stored as 1, which cancels all damage in
     * applyEntityRadiationConfig.
     */
    public static void setEntityRadiationResistance(EntityType<?> t, float v) {
        ENTITY_RADIATION_CONFIGS.computeIfAbsent(t, k -> new RadiationEntityConfig()).resistance = Math.max(0,
                Math.min(1, v));
    }

    /**
     * The getters read a throwaway default instance for unknown types and never insert into the
     * map.
     */
    public static boolean isEntityRadiationImmune(EntityType<?> t) {
        return ENTITY_RADIATION_CONFIGS.getOrDefault(t, new RadiationEntityConfig()).immune;
    }

    public static float getEntityRadiationDamageMultiplier(EntityType<?> t) {
        return ENTITY_RADIATION_CONFIGS.getOrDefault(t, new RadiationEntityConfig()).damageMultiplier;
    }

    public static float getEntityRadiationResistance(EntityType<?> t) {
        return ENTITY_RADIATION_CONFIGS.getOrDefault(t, new RadiationEntityConfig()).resistance;
    }

    /**
     * Fills the static tables at common setup; scans and lookups before this event find empty sets
     * and value 0 for every item of this mod.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent e) {
        RADIOACTIVE_BLOCKS.add(ModBlocks.URANIUM_ORE.get());
        RADIOACTIVE_BLOCKS.add(ModBlocks.DEEPSLATE_URANIUM_ORE.get());
        RADIOACTIVE_BLOCKS.add(ModBlocks.RADIATION_ORE.get());
        // Values count per item in the stack: scanInventoryRadiation sums value times count over
        // 100, so 16 raw uranium give 2*16/100 = 0.32.
        RADIATION_ITEM_VALUES.put(ModItems.RAW_URANIUM.get(), 2);
        RADIATION_ITEM_VALUES.put(ModItems.URANIUM_COOKIE.get(), 1);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_BERRY.get(), 1);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_MUSHROOM.get(), 2);
        RADIATION_ITEM_VALUES.put(ModItems.GLOWING_CARROT.get(), 1);
        RADIATION_ITEM_VALUES.put(ModItems.URANIUM_INGOT.get(), 5);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_SHARD.get(), 4);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_ESSENCE.get(), 6);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_APPLE.get(), 7);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_INGOT.get(), 10);
        RADIATION_ITEM_VALUES.put(ModItems.RADIATION_ACTIVATOR.get(), 12);
        RADIATION_ITEM_VALUES.put(ModItems.PLUTONIUM_CRYSTAL.get(), 18);
        RADIATION_ITEM_VALUES.put(ModItems.PLUTONIUM_STEW.get(), 15);
        // The membership set lists the same thirteen items that received values above, so
        // isRadioactiveItem and getRadiationValue agree for them.
        RADIOACTIVE_ITEMS.add(ModItems.RAW_URANIUM.get());
        RADIOACTIVE_ITEMS.add(ModItems.URANIUM_INGOT.get());
        RADIOACTIVE_ITEMS.add(ModItems.PLUTONIUM_CRYSTAL.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_ESSENCE.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_SHARD.get());
        RADIOACTIVE_ITEMS.add(ModItems.GLOWING_CARROT.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_APPLE.get());
        RADIOACTIVE_ITEMS.add(ModItems.PLUTONIUM_STEW.get());
        RADIOACTIVE_ITEMS.add(ModItems.URANIUM_COOKIE.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_INGOT.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_BERRY.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_MUSHROOM.get());
        RADIOACTIVE_ITEMS.add(ModItems.RADIATION_ACTIVATOR.get());

        // 加载实体辐射配置
        loadEntityRadiationConfig();
    }

    /**
     * Tries the external file first and returns on success, so the built-in file is read only when
     * the external one cannot be opened or parsed. If parsing fails partway, entries applied
     * before the failure stay and the built-in ones are applied on top.
     */
    private static void loadEntityRadiationConfig() {
        // 优先级 1：外部配置（config/pu_dragon/entity_radiation_config.json）
        Path configPath = java.nio.file.Paths.get("config", "pu_dragon", "entity_radiation_config.json");
        // A missing file throws from newInputStream into the catch below, where Files.exists tells
        // a missing file apart from an unreadable or malformed one.
        try (InputStream in = java.nio.file.Files.newInputStream(configPath)) {
            loadFromStream(in);
            Pu_Dragon.LOGGER.info("已加载外部实体辐射配置: {}", configPath);
            return;
        } catch (Exception e) {
            if (java.nio.file.Files.exists(configPath)) {
                Pu_Dragon.LOGGER.warn("读取外部配置失败: {}, 将使用内置配置", e.getMessage());
            } else {
                Pu_Dragon.LOGGER.debug("未找到外部配置，使用内置默认配置");
            }
        }

        // 优先级 2：内置默认配置
        try (InputStream in = PlutoniumDragonEvents.class
                .getResourceAsStream("/data/pu_dragon/pud_config/entity_radiation_config.json")) {
            // getResourceAsStream returns null rather than throwing when the resource is not on
            // the classpath, so that case needs its own check.
            if (in == null) {
                Pu_Dragon.LOGGER.warn("未找到内置实体辐射配置，使用默认抗性");
                return;
            }
            loadFromStream(in);
            Pu_Dragon.LOGGER.info("已加载内置实体辐射配置");
        } catch (Exception e) {
            Pu_Dragon.LOGGER.error("加载实体辐射配置失败", e);
        }
    }

    /** 从输入流加载实体抗性配置 */
    private static void loadFromStream(InputStream in) throws Exception {
        // Expects a root object with an "entities" object mapping ids to settings; without that
        // member the lookup yields null and the loop throws, which the caller's catch logs.
        JsonObject root = JsonParser.parseReader(new java.io.InputStreamReader(in)).getAsJsonObject();
        JsonObject entities = root.getAsJsonObject("entities");
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
            String entityId = entry.getKey();
            JsonObject config = entry.getValue().getAsJsonObject();
            // tryParse returns null for a malformed id instead of throwing, so one bad key is
            // logged and skipped without stopping the rest.
            Identifier rl = Identifier.tryParse(entityId);
            if (rl == null) {
                Pu_Dragon.LOGGER.warn("无效的实体 ID: {}", entityId);
                continue;
            }
            // DS 生物 / pu_dragon 命名空间：不查 EntityType，直接按路径注册到种族抗性表
            if (entityId.startsWith("dragonsurvival:") || entityId.startsWith("pu_dragon:")) {
                String speciesPath = rl.getPath();
                // 不允许通过配置覆盖钚龙自身的抗性（钚龙在代码中固定完全免疫）
                if (entityId.equals("pu_dragon:plutonium_dragon")) {
                    count++;
                    continue;
                }
                float resistance = config.has("resistance") ? config.get("resistance").getAsFloat() : 0.0f;
                SPECIES_RESISTANCE_MAP.put(speciesPath, resistance);
                count++;
                continue;
            }
            // Ids of types that are not registered are skipped and not counted.
            Optional<EntityType<?>> optional = BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
            if (optional.isEmpty()) {
                Pu_Dragon.LOGGER.debug("未找到实体类型（联动模组未安装）: {}", entityId);
                continue;
            }
            EntityType<?> type = optional.get();
            // An immune entry sets only the flag; resistance and multiplier keep their defaults
            // after a reload, because the map was cleared first.
            boolean immune = config.has("immune") && config.get("immune").getAsBoolean();
            if (immune) {
                setEntityRadiationImmune(type, true);
            } else {
                float resistance = config.has("resistance") ? config.get("resistance").getAsFloat() : 0f;
                float damageMultiplier = config.has("damage_multiplier") ? config.get("damage_multiplier").getAsFloat()
                        : 1f;
                // Both setters clamp: resistance to 0..1 and the multiplier to at least 0.
                setEntityRadiationResistance(type, resistance);
                setEntityRadiationDamageMultiplier(type, damageMultiplier);
            }
            count++;
        }
        // The count includes species entries and the skipped plutonium entry, but not invalid or
        // unregistered ids.
        Pu_Dragon.LOGGER.info("已加载 {} 个实体的辐射抗性配置（含龙种抗性）", count);
    }

    /** 运行时重载实体辐射配置 */
    public static void reloadEntityRadiationConfig() {
        // Clears both maps before reloading, so types or species removed from the file fall back
        // to defaults. Item and block tables are untouched.
        ENTITY_RADIATION_CONFIGS.clear();
        SPECIES_RESISTANCE_MAP.clear();
        loadEntityRadiationConfig();
        Pu_Dragon.LOGGER.info("实体辐射配置已热重载");
    }

    /**
     * Null is ignored because the concurrent key set would reject it.
     */
    public static void addRadioactiveBlock(Block b) {
        if (b != null)
            RADIOACTIVE_BLOCKS.add(b);
    }

    public static void addRadioactiveItem(Item i) {
        if (i != null)
            RADIOACTIVE_ITEMS.add(i);
    }

    public static boolean isRadioactiveBlock(Block b) {
        return b != null && RADIOACTIVE_BLOCKS.contains(b);
    }

    public static boolean isRadioactiveItem(Item i) {
        return i != null && RADIOACTIVE_ITEMS.contains(i);
    }

    /**
     * Stores a value of at least 1, so 0 or -5 become 1 and the item always counts as radioactive;
     * an existing value is overwritten.
     */
    public static void registerCompatRadiationItem(Item item, int value) {
        if (item == null)
            return;
        RADIATION_ITEM_VALUES.put(item, Math.max(1, value));
        RADIOACTIVE_ITEMS.add(item);
    }

    /**
     * True only when the player is currently a dragon and its species key equals
     * PLUTONIUM_DRAGON_ID; absent dragon state gives false.
     */
    public static boolean isPlutoniumDragon(Player p) {
        return DragonStateProvider.getOptional(p)
                .filter(h -> h.isDragon() && isPlutoniumDragon(h))
                .isPresent();
    }

    /**
     * Any species counts, plutonium included.
     */
    public static boolean isAnyDragon(Player p) {
        return DragonStateProvider.getOptional(p).filter(h -> h.isDragon()).isPresent();
    }

    /**
     * 获取辐射防护等级（0.0~1.0）
     * <p>
     * 防护来源按乘法叠加：
     * <ol>
     * <li>种族固有辐射抗性（{@link #getPlayerSpeciesRadiationResistance(Player)}）</li>
     * <li>附魔装备防护（{@link RadiationEnchantHelper#getProtection(Player)}）</li>
     * <li>Mekanism 装备防护（{@link MekanismCompat#getGearRadiationProtection(Player)}）</li>
     * <li>Create Nuclear 装备防护（{@link CreateNuclearCompat#getGearRadiationProtection(Player)}）</li>
     * <li>NuclearRadiation 装备防护（{@link NuclearRadiationCompat#getGearRadiationProtection(Player)}）</li>
     * <li>状态效果防护（{@link #getEffectRadiationProtection(Player)}）</li>
     * </ol>
     * 结果经 {@code SUIT_PROTECTION_CACHE} 缓存。
     * <p>
     * 钚龙 {@link #isPlutoniumDragon(Player)} 短路返回 1.0f（完全免疫）。
     */
    public static float getRadiationProtection(Player player) {
        UUID id = player.getUUID();
        // A cached value is returned even if gear or effects changed since it was stored; the
        // cache is dropped every 200 ticks in onPlayerTick and on login, logout and species
        // change.
        Float cached = SUIT_PROTECTION_CACHE.get(id);
        if (cached != null)
            return cached;
        // A plutonium dragon is cached at 1.0 without reading any gear.
        if (isPlutoniumDragon(player)) {
            SUIT_PROTECTION_CACHE.put(id, 1.0f);
            return 1.0f;
        }
        // 种族固有抗性
        float speciesResistance = getPlayerSpeciesRadiationResistance(player);
        // 装备防护
        float suitProtection = RadiationEnchantHelper.getProtection(player);
        float mekGearProtection = MekanismCompat.getGearRadiationProtection(player);
        float cnGearProtection = CreateNuclearCompat.getGearRadiationProtection(player);
        float nrGearProtection = NuclearRadiationCompat.getGearRadiationProtection(player);
        // Each source lets through its unblocked share and the shares multiply: species 0.3 and
        // enchantment 0.5 give 1 - 0.7*0.5 = 0.65.
        float combined = 1.0f - (1.0f - speciesResistance)
                * (1.0f - suitProtection)
                * (1.0f - mekGearProtection)
                * (1.0f - cnGearProtection)
                * (1.0f - nrGearProtection);
        // NuclearRadiation 状态效果防护叠加
        float effectProtection = getEffectRadiationProtection(player);
        // Effects stack on top the same way: 0.65 combined with 0.8 gives 1 - 0.35*0.2 = 0.93.
        combined = 1.0f - (1.0f - combined) * (1.0f - effectProtection);
        // Clamping to 0..1 keeps out-of-range compat values from yielding negative protection or
        // amplifying damage.
        combined = Math.min(1.0f, Math.max(0, combined));
        SUIT_PROTECTION_CACHE.put(id, combined);
        return combined;
    }

    /**
     * 计算 NuclearRadiation 状态效果提供的辐射防护
     * - radiation_protection：减少约 80%
     * - iodine_protection：减少约 30%
     *
     * 仅服务端计算（读取玩家活动效果）。异常时静默返回 0，避免效果系统差异击穿主流程。
     */
    public static float getEffectRadiationProtection(Player player) {
        // The client gets 0 because effect reading is done only on the server side here.
        if (player == null || player.level().isClientSide())
            return 0;
        // The strongest matching effect wins and they do not stack, so holding both gives 0.8, not
        // 0.86.
        float protection = 0f;
        try {
            for (MobEffectInstance inst : player.getActiveEffects()) {
                // Effects whose holder has no registry key cannot be matched by id and are
                // skipped.
                Optional<ResourceKey<net.minecraft.world.effect.MobEffect>> key = inst.getEffect().unwrapKey();
                if (key.isEmpty())
                    continue;
                String id = key.get().identifier().toString();
                switch (id) {
                    case "nuclear_radiation:radiation_protection" -> protection = Math.max(protection, 0.8f);
                    case "nuclear_radiation:iodine_protection" -> protection = Math.max(protection, 0.3f);
                }
            }
        } catch (Throwable ignored) {
            // Any failure discards protection already found and returns 0 for the whole call.
            return 0;
        }
        return Math.min(1.0f, Math.max(0, protection));
    }

    /**
     * 获取龙种固有辐射抗性 (0~1)。优先读取种族抗性表，未配置时回退到 ModConfig 中的森林/海洋/洞穴龙抗性
     */
    private static float getPlayerSpeciesRadiationResistance(Player player) {
        try {
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            if (!opt.isPresent())
                return 0;
            DragonStateHandler handler = opt.get();
            if (!handler.isDragon() || handler.species() == null)
                return 0;
            Optional<ResourceKey<DragonSpecies>> key = handler.species().unwrapKey();
            if (!key.isPresent())
                return 0;
            // Only the path of the species key is used, matching how loadFromStream stores species
            // entries.
            String path = key.get().identifier().getPath();
            // 优先从种族抗性 Map 读取
            if (SPECIES_RESISTANCE_MAP.containsKey(path)) {
                return SPECIES_RESISTANCE_MAP.get(path);
            }
            // 回退: ModConfig 中的森林/海洋/洞穴龙抗性
            if (path.equals("forest_dragon"))
                return (float) by.TeldeNex.pud.config.ModConfig.forestDragonRadiationResistance;
            // "ocean_dragon" is treated as the same species as "sea_dragon" for the fallback
            // value.
            if (path.equals("sea_dragon") || path.equals("ocean_dragon"))
                return (float) by.TeldeNex.pud.config.ModConfig.seaDragonRadiationResistance;
            if (path.equals("cave_dragon"))
                return (float) by.TeldeNex.pud.config.ModConfig.caveDragonRadiationResistance;
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void triggerNuclearBlast(ServerPlayer p) {
        // Delegates straight to NuclearBlastHandler; this class keeps no state for the blast.
        NuclearBlastHandler.triggerNuclearBlast(p);
    }

    /**
     * Null listeners are ignored so applyCustomEffects never meets a null element.
     */
    public static void addCustomRadiationEffect(BiConsumer<Player, Integer> e) {
        if (e != null)
            CUSTOM_EFFECTS.add(e);
    }

    public static void removeCustomRadiationEffect(BiConsumer<Player, Integer> e) {
        // Removal matches by equals, so the caller must pass the same listener instance it
        // registered.
        CUSTOM_EFFECTS.remove(e);
    }

    public static void applyCustomEffects(Player p, int l) {
        for (java.util.function.BiConsumer<Player, Integer> e : CUSTOM_EFFECTS) {
            // Each listener runs in its own try, so one throwing listener is logged and the rest
            // still run.
            try {
                e.accept(p, l);
            } catch (Exception ex) {
                Pu_Dragon.LOGGER.error("Custom effect error", ex);
            }
        }
    }

    public static Set<Block> getRadioactiveBlocks() {
        // Read-only views over the live sets, so later additions show through them.
        return Collections.unmodifiableSet(RADIOACTIVE_BLOCKS);
    }

    public static Set<Item> getRadioactiveItems() {
        return Collections.unmodifiableSet(RADIOACTIVE_ITEMS);
    }

    /**
     * Removes flight granted for the dragon form. Swallows any failure so login and species-change
     * cleanup continue.
     */
    private static void revokePlutoniumFlight(ServerPlayer p) {
        try {
            // 若仍为龙且开启新生龙飞行，则保留 flight（不撤销）
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(p);
            boolean stillDragon = opt.isPresent() && opt.get().isDragon();
            // Mirrors tryGrantFlight: a remaining dragon with newborn flight enabled would get
            // flight back on the next tick anyway.
            if (stillDragon && ModConfig.flightEnabledNewborn) {
                return;
            }
            FlightData fd = FlightData.getData(p);
            if (fd != null && fd.hasFlight) {
                // sync is sent only when the flag actually changes.
                fd.hasFlight = false;
                fd.sync(p);
            }
            // 仅当确实已不是龙时才重置 abilities
            if (!stillDragon) {
                var ab = p.getAbilities();
                // Creative and spectator players keep their vanilla flight; 0.05 is the vanilla
                // default flying speed restored with it.
                if (!ab.instabuild && !p.isSpectator()) {
                    ab.mayfly = false;
                    ab.flying = false;
                    ab.setFlyingSpeed(0.05f);
                    p.onUpdateAbilities();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void giveGuideBookOnce(ServerPlayer sp) {
        // The flag lives in persistent entity data, so the book is given once per player across
        // logins.
        var data = sp.getPersistentData();
        if (data.getBooleanOr("pud_guide_given", false))
            return;
        // The flag is set before giving the book, so a failure later on cannot cause a second
        // copy.
        data.putBoolean("pud_guide_given", true);
        ItemStack guide = new ItemStack(ModItems.GUIDE_BOOK.get());
        // A full inventory makes add return false, and the book is dropped at the player instead
        // of lost.
        if (!sp.getInventory().add(guide))
            sp.drop(guide, false);
        Pu_Dragon.LOGGER.info("[教程书] 已发放给 {}（成为钚龙）", sp.getScoreboardName());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Steps run in this order: grant flight, give the book, drop cached values, then strip
        // leftovers or re-add the tag.
        if (e.getEntity() instanceof ServerPlayer sp) {
            tryGrantFlight(sp);
            if (isPlutoniumDragon(sp))
                giveGuideBookOnce(sp);
            // Dropping caches here makes the first protection read after login recompute from
            // current gear and species.
            clearCache(sp.getUUID());
            // 登录时清理非钚龙玩家的残留 modifier、飞行与标签；若仍为钚龙则重新赋予标签
            if (!isPlutoniumDragon(sp)) {
                SkillEffectHandler.removeAllPlutoniumModifiers(sp);
                SkillEffectHandler.purgeNamespaceModifiers(sp);
                revokePlutoniumFlight(sp);
                sp.removeTag("pu_dragon");
                Pu_Dragon.LOGGER.debug("登录时清理非钚龙玩家的残留效果: {}", sp.getName().getString());
            } else {
                sp.addTag("pu_dragon");
            }
            // 清理辐射区追踪状态（确保登录后重新检测）
            RadiationChunkHandler.resetPlayerState(sp.getUUID());
            // 玩家登录时重置特效可见性追踪
            EffectVisibilityManager.onLogin(sp);
            // Forgetting the previous plutonium state makes the first tick of a plutonium player
            // look like a transition, so the entrance animation is sent again after each login;
            // giveGuideBookOnce still skips the book.
            WAS_PLUTONIUM.remove(sp.getUUID());
            WAS_FLYING.remove(sp.getUUID());
            WAS_QUANTUM.remove(sp.getUUID());
            // 将服务器当前配置同步给新加入的客户端
            try {
                // A failed config sync is logged at debug level and does not stop the rest of the
                // login handling.
                PacketDistributor.sendToPlayer(sp, ConfigSyncPayload.fromCurrent());
            } catch (Exception ex) {
                Pu_Dragon.LOGGER.debug("登录配置同步失败: {}", ex.getMessage());
            }
            // 发送联动模组检测消息
            NuclearCompatAnnouncer.announce(sp);
        }
    }

    /**
     * Plutonium state seen on the previous tick; onPlayerTick compares it with the current state
     * to detect becoming or leaving the form.
     */
    private static final Map<UUID, Boolean> WAS_PLUTONIUM = new ConcurrentHashMap<>();
    /**
     * Whether a plutonium dragon was last seen flying; a landing after that clears
     * LAST_FALL_SPEED.
     */
    private static final Map<UUID, Boolean> WAS_FLYING = new ConcurrentHashMap<>();
    /**
     * Highest speed recorded while a dragon is off the ground, kept until it lands after tracked
     * flight or logs out.
     */
    private static final Map<UUID, Double> LAST_FALL_SPEED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        Player p = e.getEntity();
        // Only server players are processed; client-side tick events return at once.
        if (!(p instanceof ServerPlayer sp))
            return;
        tryGrantFlight(sp);
        // At 20 ticks per second this recomputes cached protection every 10 seconds.
        if (p.tickCount % 200 == 0)
            clearProtectionCache(p.getUUID());
        // 钚龙辐射增益
        applyRadiationBoost(sp);
        // 量子化状态：每tick处理穿墙飞行，每20tick发送高亮与辐射区标记
        handleQuantumizedState(sp);
        // 量子化施放结束后若未持有效果，补授 840+420*level tick
        handleQuantumizationFallbackGrant(sp);
        // 衰变新星残留辐射区生成
        handleDecayZoneSpawn(sp);
        // 检查技能标签并触发特效
        handleSkillTags(sp);
        // 核聚变彩蛋恢复处理
        FusionEasterEggHandler.tickRestore(sp);
        UUID uuid = sp.getUUID();
        // Computed once here and reused below; the state transition further down depends on it
        // matching this tick.
        boolean isPlutonium = isPlutoniumDragon(sp);
        // 钚龙：吸收环境辐射并清除联动模组的辐射效果
        if (isPlutonium) {
            // 每20tick执行一次
            if (sp.tickCount % 20 == 0) {
                // Mekanism 环境辐射转化为辐射值
                try {
                    // Turns ambient radiation from the Mekanism compat layer into radiation level,
                    // in steps: 0.3 gives 4, 0.006 gives 1, and 0.005 or less gives nothing.
                    double mekAmbient = MekanismCompat.readAmbientRadiation(sp.level(), sp.blockPosition());
                    if (mekAmbient > 5.0e-3) {
                        int gain = mekAmbient >= 0.5 ? 6 : mekAmbient >= 0.2 ? 4 : mekAmbient >= 0.05 ? 2 : 1;
                        int cur = RadiationManager.getRadiationLevel(sp);
                        // Level is capped at 100, and at 100 no write happens.
                        if (cur < 100) RadiationManager.setRadiationLevel(sp, Math.min(100, cur + gain));
                    }
                } catch (Throwable ignored) {
                }
                // Resets the player's ambient radiation in the NuclearRadiation compat layer;
                // failures are ignored so the rest of the tick continues.
                try { NuclearRadiationCompat.resetPlayerAmbientRadiation(sp); } catch (Throwable ignored) {}
                try {
                    // 清除 createnuclear:radiation 效果
                    Identifier cnRadId = Identifier.fromNamespaceAndPath("createnuclear", "radiation");
                    var effects = sp.getActiveEffects();
                    boolean hadCnRad = false;
                    for (MobEffectInstance inst : effects) {
                        Optional<ResourceKey<net.minecraft.world.effect.MobEffect>> k = inst.getEffect().unwrapKey();
                        if (k.isPresent() && cnRadId.equals(k.get().identifier())) {
                            sp.removeEffect(inst.getEffect());
                            hadCnRad = true;
                        }
                    }
                    // 移除该效果后同时熄灭火焰
                    if (hadCnRad) {
                        sp.clearFire();
                    }
                } catch (Throwable ignored) {}
                try { NuclearRadiationCompat.resetPlayerAmbientRadiation(sp); } catch (Throwable ignored) {}
            }
            // 火焰免疫：每tick清除燃烧状态
            try {
                // Runs every tick, unlike the 20-tick block above, so a plutonium dragon never
                // stays burning.
                if (sp.getRemainingFireTicks() > 0) {
                    sp.clearFire();
                }
                // 钚龙免疫 nuclear_radiation:lung_pollution
                Optional<Holder.Reference<net.minecraft.world.effect.MobEffect>> lungEffect = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                        .get(Identifier.fromNamespaceAndPath("nuclear_radiation", "lung_pollution"));
                if (lungEffect.isPresent()) {
                    sp.removeEffect(lungEffect.get());
                }
            } catch (Throwable ignored) {
            }
        }
        // No entry counts as not plutonium, which is also the state right after login or logout.
        Boolean was = WAS_PLUTONIUM.get(uuid);
        if (was == null)
            was = false;
        // 只在从钚龙变成非钚龙时清理效果
        if (was && !isPlutonium) {
            Pu_Dragon.LOGGER.info("玩家 {} 不再是钚龙，清理所有钚龙效果", sp.getName().getString());
            // 移除所有钚龙 modifier
            SkillEffectHandler.removeAllPlutoniumModifiers(sp);
            // 移除 pu_dragon 标签
            sp.removeTag("pu_dragon");
            // 移除飞行
            revokePlutoniumFlight(sp);
            // 清除缓存
            clearCache(uuid);
            WAS_PLUTONIUM.remove(uuid);
        }
        // 只在从非钚龙变成钚龙时触发入场动画
        else if (!was && isPlutonium) {
            // 当玩家成为钚龙时，添加 pu_dragon 标签
            sp.addTag("pu_dragon");
            WAS_PLUTONIUM.put(uuid, true);
            giveGuideBookOnce(sp);
            PacketDistributor.sendToPlayer(sp, new EntranceAnimationPayload());
            Pu_Dragon.LOGGER.info("触发钚龙入场动画: {}", sp.getName().getString());
            clearCache(uuid);
        } else {
            // 更新状态
            WAS_PLUTONIUM.put(uuid, isPlutonium);
        }
        // 非钚龙玩家：扫描背包、附近掉落物与周围方块的辐射，持续积累辐射
        if (!isPlutonium && sp.tickCount % 20 == 0) {
            try {
                boolean canGain = !TargetFilter.isProtectedPlayer(sp) && !OverloadStackManager.isOverloadImmune(sp)
                        && getRadiationProtection(sp) < 0.95f;
                if (canGain) {
                    float protection = getRadiationProtection(sp);
                    // Protection scales every source down: at 0.5 only half the weighted sum is
                    // gained.
                    float protFactor = Math.max(0.0f, 1.0f - protection);
                    // All three scans are integers scaled by 100 from their raw sums, and the
                    // inventory and block scans are cached for 10 ticks.
                    int invRad = scanInventoryRadiationForPlayer(sp);
                    int dropRad = scanNearbyDroppedRadiation(sp);
                    int blockRad = scanBlockRadiationForPlayer(sp);
                    int total = invRad + dropRad + blockRad;
                    if (total > 0) {
                        // Inventory weighs most. 320 inventory at protection 0.5 gives
                        // round(320*0.6*0.5) = 96, so level 10 becomes min(100, 106) = 100. The
                        // max(1, ...) guarantees at least 1 whenever any source is above 0.
                        int gain = Math.max(1, Math.round((invRad * 0.6f + dropRad * 0.25f + blockRad * 0.2f) * protFactor));
                        int cur = RadiationManager.getRadiationLevel(sp);
                        if (cur < 100) RadiationManager.setRadiationLevel(sp, Math.min(100, cur + gain));
                    }
                }
            } catch (Throwable t) {
                // 非致命，不阻塞tick
            }
        }
        // 携带辐射物品的非钚龙玩家：每 40 tick 向周围扩散辐射
        if (!isPlutonium && sp.tickCount % 40 == 0) {
            try {
                int invRad = scanInventoryRadiationForPlayer(sp);
                if (invRad > 0 && getRadiationProtection(sp) < 0.95f) {
                    // With invRad 8 (four raw uranium), the radius is 3 + min(6, 1.2) = 4.2 and
                    // spread is round(1.2) = 1; the radius never exceeds 9.
                    double auraRadius = 3.0 + Math.min(6.0, invRad * 0.15);
                    int spread = Math.max(1, Math.round(invRad * 0.15f));
                    // 非玩家生物：施加辐射
                    for (LivingEntity nearby : sp.level().getEntitiesOfClass(LivingEntity.class,
                            sp.getBoundingBox().inflate(auraRadius),
                            target -> target.isAlive() && target != sp && !(target instanceof Player))) {
                        RadiationHelper.irradiate(nearby, sp, Math.max(1, invRad / 4), 60);
                    }
                    // 扩散辐射：周围玩家辐射值增长（距离越近越强）
                    for (ServerPlayer other : sp.level()
                            .getEntitiesOfClass(ServerPlayer.class, sp.getBoundingBox().inflate(auraRadius),
                                    target -> target != sp && target.isAlive() && !isPlutoniumDragon(target))) {
                        double dist = other.distanceTo(sp);
                        double factor = Math.max(0.0, 1.0 - dist / auraRadius);
                        float prot = getRadiationProtection(other);
                        // Players at or beyond the radius have factor 0 and gain nothing, even
                        // though the box's corners let them into the list.
                        int gain = (int) Math.round(spread * factor * Math.max(0.0f, 1.0f - prot));
                        if (gain > 0) {
                            int cur = RadiationManager.getRadiationLevel(other);
                            if (cur < 100)
                                RadiationManager.setRadiationLevel(other, Math.min(100, cur + gain));
                        }
                    }
                }
            } catch (Throwable t) {
                // 非致命
            }
        }
        // 高速伤害：龙族飞行高速移动碾压
        if (isAnyDragon(sp) && by.TeldeNex.pud.config.ModConfig.highSpeedDamageEnabled
                && ServerFlightHandler.isFlying(sp)) {
            Vec3 vel = sp.getDeltaMovement();
            double speed = vel.length();
            if (speed > by.TeldeNex.pud.config.ModConfig.highSpeedDamageThreshold &&
                    sp.tickCount % by.TeldeNex.pud.config.ModConfig.highSpeedDamageInterval == 0) {
                // Damage grows with the excess over the threshold: threshold 1.0, speed 1.5 and
                // multiplier 10 give 5 before distance falloff.
                double damage = (speed - by.TeldeNex.pud.config.ModConfig.highSpeedDamageThreshold)
                        * by.TeldeNex.pud.config.ModConfig.highSpeedDamageMultiplier;
                double radius = by.TeldeNex.pud.config.ModConfig.highSpeedDamageRadius;
                // The box is centred on the block position, and the distance check below then
                // trims its corners to a sphere.
                AABB box = new AABB(sp.blockPosition()).inflate(radius);
                List<LivingEntity> targets = sp.level().getEntitiesOfClass(LivingEntity.class, box,
                        candidate -> candidate != sp && candidate.isAlive()
                                && !TargetFilter.isProtectedPlayer(candidate));
                for (LivingEntity target : targets) {
                    double dist = target.distanceTo(sp);
                    if (dist <= radius) {
                        // Damage falls off linearly to 0 at the radius; the same target also burns
                        // for 60 ticks.
                        float dmg = (float) (damage * (1.0 - dist / radius));
                        target.hurt(sp.damageSources().mobAttack(sp), dmg);
                        target.setRemainingFireTicks(60);
                        // 高速碾压击飞（半径内线性衰减）
                        {
                            double falloff = Math.max(0, 1.0 - dist / radius);
                            // Pushes targets along the player's velocity, or straight up when the
                            // velocity is near zero, which avoids normalising a zero vector.
                            Vec3 pushDir = vel.lengthSqr() > 0.0001 ? vel.normalize() : new Vec3(0, 1, 0);
                            target.setDeltaMovement(target.getDeltaMovement().add(
                                    pushDir.x * 0.55 * falloff,
                                    0.32 * falloff,
                                    pushDir.z * 0.55 * falloff));
                            // hurtMarked makes the server send the changed velocity to clients so
                            // the knockback is visible.
                            target.needsSync = true;
                            target.hurtMarked = true;
                        }
                        // Particles only when the miscellaneous effects option is on; damage and
                        // knockback happen either way.
                        if (sp.level() instanceof ServerLevel sl && ModConfig.effectMiscFx) {
                            sl.sendParticles(ModParticles.RADIATION_BURST.get(), target.getX(),
                                    target.getY() + 0.5, target.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
                        }
                    }
                }
                // 碾压冲击：范围镜头震动
                if (sp.level() instanceof ServerLevel shakeLevel) {
                    by.TeldeNex.pud.network.ModNetwork.sendAreaCameraShake(
                            shakeLevel, sp.getX(), sp.getY() + 1.0, sp.getZ(),
                            20.0, 3.5f, 16);
                }
            }
        }
        // 记录龙族离地时的峰值速度
        if (isAnyDragon(sp) && !sp.onGround()) {
            // The peak is the larger of total speed and downward speed, so a steep dive counts its
            // vertical part even when horizontal speed is low.
            double speed = sp.getDeltaMovement().length();
            double vy = -sp.getDeltaMovement().y;
            double peak = Math.max(speed, vy);
            if (peak > 0) {
                // merge with max keeps the highest value seen since the entry was last removed.
                LAST_FALL_SPEED.merge(sp.getUUID(), peak, Math::max);
            }
        }
        // 飞行状态追踪：落地时重置
        boolean flyFlag = WAS_FLYING.getOrDefault(uuid, false);
        // Only plutonium dragons are tracked, while the peak above is recorded for any dragon.
        if (isPlutoniumDragon(sp) && ServerFlightHandler.isFlying(sp)) {
            WAS_FLYING.put(uuid, true);
        } else if (flyFlag && sp.onGround()) {
            WAS_FLYING.put(uuid, false);
            LAST_FALL_SPEED.remove(uuid);
        }
    }

    /**
     * Game time of each player's last fusion release, used as a 20-tick cooldown.
     */
    private static final java.util.Map<UUID, Long> LAST_FUSION_FX = new java.util.concurrent.ConcurrentHashMap<>();

    /** 核聚变释放特效（20 tick 内只释放一次） */
    public static void performFusionRelease(ServerPlayer sp) {
        // Uses world game time, so the cooldown holds across ticks even if several tags arrive
        // together.
        long now = sp.level().getGameTime();
        Long last = LAST_FUSION_FX.get(sp.getUUID());
        if (last != null && now - last < 20)
            return;
        LAST_FUSION_FX.put(sp.getUUID(), now);
        try {
            int fusionLv = Math.max(1, SkillEffectHandler.getAbilityLevel(sp, "fusion"));
            // Level is at least 1: level 1 gives radius 7 and level 3 gives 10.
            float fusionRadius = 7.0f + 1.5f * (fusionLv - 1);
            AbilityEffectHandler.spawnFusionShaderEffect(sp.level(), sp.position(), fusionRadius, fusionLv);
            AbilityEffectHandler.spawnFusionReleaseEffect(sp.level(), sp.position(), fusionRadius, fusionLv);
            // 核聚变：冲击波 + 范围镜头震动
            BlastPhysics.applyShockwave(sp.level(), sp.position(), fusionRadius, 1.3);
            by.TeldeNex.pud.network.ModNetwork.sendAreaCameraShake(
                    sp.level(), sp.getX(), sp.getY() + 1.0, sp.getZ(),
                    48.0, 8.0f, 60);
        } catch (Throwable t) {
            // Failures are logged with their message only, and the cooldown stays recorded.
            Pu_Dragon.LOGGER.error("核聚变释放特效异常: {}", t.getMessage());
        }
    }

    // ========== 技能标签处理 ==========
    private static void handleSkillTags(ServerPlayer sp) {
        // 激光制导触发
        if (sp.entityTags().contains("pu_dragon_laser_guidance")) {
            // Tags work as one-shot signals: each is removed when seen, so a skill fires once per
            // tag added.
            sp.removeTag("pu_dragon_laser_guidance");
            // While the holder effect is active, a new trigger is consumed and ignored.
            if (!sp.hasEffect(ModEffects.laserGuidanceHolder())) {
                SkillEffectHandler.triggerLaserGuidance(sp);
                AbilityEffectHandler.spawnLaserReleaseEffect(sp.level(), sp.position(), 3.5f);
                Pu_Dragon.LOGGER.info("激光制导已触发: {}", sp.getName().getString());
            }
        }
        // 引力压迫触发
        if (sp.entityTags().contains("pu_dragon_gravity_compression")) {
            sp.removeTag("pu_dragon_gravity_compression");
            if (!sp.hasEffect(ModEffects.gravityCompressionHolder())) {
                SkillEffectHandler.triggerGravityCompression(sp);
                AbilityEffectHandler.spawnGravityShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnGravityReleaseEffect(sp.level(), sp.position(), 4.5f);
                Pu_Dragon.LOGGER.info("引力压迫已触发: {}", sp.getName().getString());
            }
        }
        // 钚龙领域：领域进行中再次施放则关闭
        if (sp.entityTags().contains("pu_dragon_plutonium_domain")) {
            // The 60-tick throttle in slot 10 keeps a quick double cast from opening and closing
            // the domain in one burst.
            sp.removeTag("pu_dragon_plutonium_domain");
            if (fxThrottle(sp, 10, 60)) {
                // 动态判定是否已开启领域
                boolean domainActive = sp.entityTags().contains("pu_dragon_domain_active")
                        && sp.hasEffect(ModEffects.plutoniumDomainHolder());
                // The domain counts as open only with both the tag and the holder effect. If
                // cancel finds nothing to remove, it returns false and a new domain is spawned
                // instead.
                if (domainActive && cancelPlutoniumDomain(sp)) {
                    sp.sendOverlayMessage(Component.translatable("message.pud.plutonium_domain.cancel"));
                } else {
                    // 持续时间随等级增长：300 + 100*(lv-1) tick
                    int lv = Math.max(1, SkillEffectHandler.getAbilityLevel(sp, "plutonium_domain"));
                    // Level 3 gives 300 + 200 = 500 ticks.
                    int duration = 300 + 100 * (lv - 1);
                    spawnPlutoniumDomain(sp, lv, duration);
                    // The logged radius is computed here for the log only: level 3 gives 64 + 192
                    // = 256, and level 6 gives 544, clamped to 512; the entity sets its own radius
                    // in initFromLevel.
                    Pu_Dragon.LOGGER.info(
                            "[钚龙领域] 展开 | 玩家={} 等级={} 持续={}t 半径={}",
                            sp.getScoreboardName(), lv, duration,
                            Math.max(64, Math.min(512, 64 + 96 * Math.max(0, lv - 1))));
                    // 记录施放状态，供再施放关闭时恢复冷却
                    markPlutoniumDomainCast(sp);
                    sp.addTag("pu_dragon_domain_active"); // 标记领域进行中，供再施放时动态判定关闭
                    AbilityEffectHandler.spawnDomainReleaseEffect(sp.level(), sp.position(), 8.0f);
                    // 钚龙领域：冲击波
                    BlastPhysics.applyShockwave(sp.level(), sp.position(), 10.0, 0.9);
                    // 钚龙领域：范围镜头震动
                    by.TeldeNex.pud.network.ModNetwork.sendAreaCameraShake(
                            sp.level(), sp.getX(), sp.getY() + 1.0, sp.getZ(),
                            36.0, 5.0f, 30);
                    // 领域持有效果，持续时间与领域相同
                    sp.addEffect(new MobEffectInstance(ModEffects.plutoniumDomainHolder(),
                            duration, 0, false, false, true));
                    sp.sendOverlayMessage(Component.translatable("message.pud.plutonium_domain.activate"));
                }
            }
        }
        // 战术核弹
        if (sp.entityTags().contains("pu_dragon_tactical_nuke")) {
            // The tag is consumed even during the throttle, so repeated casts cannot pile up and
            // fire later.
            sp.removeTag("pu_dragon_tactical_nuke");
            // 节流期内仅消耗 tag，避免积压触发
            if (fxThrottle(sp, 13, 100))
                handleTacticalNuke(sp);
        }
        // 护盾特效
        if (sp.entityTags().contains("pu_dragon_shield_fx")) {
            sp.removeTag("pu_dragon_shield_fx");
            // 节流期内仅消耗 tag，不生成特效，避免积压后一次性释放
            if (fxThrottle(sp, 0, 20)) {
                AbilityEffectHandler.spawnShieldShaderEffect(sp.level(), sp, 4.0f);
                AbilityEffectHandler.spawnShieldReleaseEffect(sp.level(), sp.position(), 3.5f);
            }
        }
        // 自愈特效
        if (sp.entityTags().contains("pu_dragon_heal_fx")) {
            sp.removeTag("pu_dragon_heal_fx");
            // Slot 1 throttles heal visuals to one per 20 ticks.
            if (fxThrottle(sp, 1, 20)) {
                AbilityEffectHandler.spawnHealShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnHealReleaseEffect(sp.level(), sp.position(), 3.0f);
            }
        }
        // 龙息特效
        if (sp.entityTags().contains("pu_dragon_breath_fx")) {
            // The tag is left in place here, because the particle block below checks the same tag
            // and removes it; swapping the two blocks would skip these effects.
            if (fxThrottle(sp, 3, 20)) {
                AbilityEffectHandler.spawnBreathShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnBreathReleaseEffect(sp.level(), sp.position(), 2.5f);
            }
        }
        // 龙息：沿视线方向的粒子
        if (sp.entityTags().contains("pu_dragon_breath_fx")) {
            // The particle trail is not throttled and runs whenever the tag is present and breath
            // effects are enabled.
            sp.removeTag("pu_dragon_breath_fx");
            if (ModConfig.effectBreathFx) {
                ServerLevel bl = sp.level();
                Vec3 eye = sp.getEyePosition();
                Vec3 look = sp.getLookAngle().normalize();
                // Twelve points 1.4 blocks apart reach 16.8 blocks from the eyes; the spread
                // widens from 0.149 at the first point to about 0.69 at the last.
                for (int bi = 1; bi <= 12; bi++) {
                    double bdist = bi * 1.4;
                    Vec3 bp = eye.add(look.scale(bdist));
                    double bspread = 0.10 + bdist * 0.035;
                    bl.sendParticles(ModParticles.RADIATION_GLOW.get(), bp.x, bp.y, bp.z,
                            1, bspread, bspread, bspread, 0.008);
                    // Every third point adds soul fire and every fourth adds flame, so points 3,
                    // 6, 9 and 12 and points 4, 8 and 12 get extras.
                    if (bi % 3 == 0) {
                        bl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bp.x, bp.y, bp.z,
                                1, bspread, bspread, bspread, 0.004);
                    }
                    if (bi % 4 == 0) {
                        bl.sendParticles(ParticleTypes.FLAME, bp.x, bp.y, bp.z,
                                1, bspread * 0.6, bspread * 0.6, bspread * 0.6, 0.003);
                    }
                }
            }
        }
        // 白色龙息特效
        if (sp.entityTags().contains("pu_dragon_white_breath_fx")) {
            sp.removeTag("pu_dragon_white_breath_fx");
            if (fxThrottle(sp, 4, 20)) {
                AbilityEffectHandler.spawnWhiteBreathShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnWhiteBreathReleaseEffect(sp.level(), sp.position(), 3.0f);
            }
        }
        // 量子跃迁
        if (sp.entityTags().contains("pu_dragon_leap_fx")) {
            sp.removeTag("pu_dragon_leap_fx");
            if (fxThrottle(sp, 7, 20)) {
                // The leap itself is behind the throttle, so a leap tag within 20 ticks of the
                // last one moves nothing.
                SkillChargeHandler.performQuantumLeap(sp, sp.level());
                AbilityEffectHandler.spawnLeapShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnLeapReleaseEffect(sp.level(), sp.position(), 2.5f);
            }
        }
        // 过载特效
        if (sp.entityTags().contains("pu_dragon_overload_fx")) {
            sp.removeTag("pu_dragon_overload_fx");
            if (fxThrottle(sp, 8, 20)) {
                AbilityEffectHandler.spawnOverloadShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnOverloadReleaseEffect(sp.level(), sp.position(), 3.5f);
            }
        }
        // 量子化特效
        if (sp.entityTags().contains("pu_dragon_quantum_fx")) {
            sp.removeTag("pu_dragon_quantum_fx");
            if (fxThrottle(sp, 9, 20)) {
                AbilityEffectHandler.spawnQuantumShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnQuantumReleaseEffect(sp.level(), sp.position(), 4.0f);
            }
        }
        // 核聚变释放
        if (sp.entityTags().contains("pu_dragon_fusion_fx")) {
            sp.removeTag("pu_dragon_fusion_fx");
            // 核爆/战术核进行中时不释放核聚变特效
            if (sp.entityTags().contains("pu_dragon_nuclear_blast")
                    || sp.entityTags().contains("pu_dragon_tactical_nuke"))
                return;
            performFusionRelease(sp);
            // 通知核聚变彩蛋处理器
            by.TeldeNex.pud.handler.FusionEasterEggHandler.onFusionCast(sp);
        }
        // 投射物技能特效
        if (sp.entityTags().contains("pu_dragon_projectile_fx")) {
            sp.removeTag("pu_dragon_projectile_fx");
            // Visuals are throttled to one per 10 ticks, but the lock-on session below starts for
            // every tag.
            if (fxThrottle(sp, 5, 10)) {
                AbilityEffectHandler.spawnPulseShaderEffect(sp.level(), sp.position());
                AbilityEffectHandler.spawnProjectileReleaseEffect(sp.level(), sp.position(), 3.0f);
            }
            // 开启投射物目标锁定会话
            by.TeldeNex.pud.handler.ProjectileLockManager.startSession(sp);
        }
    }

    /** 技能 tag 触发特效的服务器端节流 */
    private static final java.util.Map<UUID, long[]> LAST_FX_TICK = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean fxThrottle(ServerPlayer sp, int slot, int minTicks) {
        long tick = sp.level().getGameTime();
        // The array is created on first use and kept until logout.
        long[] arr = LAST_FX_TICK.computeIfAbsent(sp.getUUID(), k -> new long[14]);
        // Zero means never fired. With slot 0 and 20 ticks: fired at 1000, rejected at 1015,
        // accepted at 1020.
        if (arr[slot] != 0 && tick - arr[slot] < minTicks)
            return false;
        // The time is stored only on success, so rejected triggers do not extend the wait.
        arr[slot] = tick;
        return true;
    }

    // 再施放状态 [DragonAbilityInstance, fullCooldown, castTick]
    private static final java.util.Map<UUID, Object[]> DOMAIN_RECAST = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 钚龙领域施放时记录技能实例与完整冷却，供领域存在期间保持可再施放、关闭时恢复冷却
     */
    public static void markPlutoniumDomainCast(ServerPlayer sp) {
        try {
            // Without magic data or the ability instance nothing is recorded, and a later cancel
            // restores no cooldown.
            MagicData magic = MagicData.getData(sp);
            if (magic == null)
                return;
            var key = DragonAbilities.key(Pu_Dragon.res("plutonium_domain"));
            DragonAbilityInstance inst = magic.getAbility(key);
            if (inst == null)
                return;
            long full = inst.cooldown();
            // When the live cooldown is 0 or less, the ability's activation is asked for its
            // cooldown at the instance's current level.
            if (full <= 0) {
                try {
                    full = inst.ability().value().activation().getCooldown(inst.level());
                } catch (Throwable ignored) {
                }
            }
            // A negative result is stored as 0, so restoring never sets a negative cooldown.
            if (full < 0)
                full = 0L;
            DOMAIN_RECAST.put(sp.getUUID(), new Object[] { inst, full, sp.level().getGameTime() });
        } catch (Throwable ignored) {
        }
    }

    /**
     * 领域存在期间保持技能可再施放：将技能冷却置 0
     */
    public static void keepPlutoniumDomainRecastable(ServerPlayer sp) {
        // Does nothing without a record, so it has an effect only between markPlutoniumDomainCast
        // and the restore or clearCache that removes it.
        Object[] rec = DOMAIN_RECAST.get(sp.getUUID());
        if (rec == null)
            return;
        try {
            ((DragonAbilityInstance) rec[0]).setCooldown(0);
        } catch (Throwable ignored) {
        }
    }

    /** 关闭领域：恢复技能的完整冷却 */
    public static void restorePlutoniumDomainCooldown(ServerPlayer sp) {
        // remove makes the restore happen once per cast; a second call finds no record.
        Object[] rec = DOMAIN_RECAST.remove(sp.getUUID());
        if (rec == null)
            return;
        try {
            long full = (long) rec[1];
            long cast = (long) rec[2];
            ((DragonAbilityInstance) rec[0]).setCooldown((int) Math.max(0, full));
        } catch (Throwable ignored) {
        }
    }

    /**
     * 关闭领域：移除效果 → 销毁玩家的领域实体 → 恢复冷却
     */
    public static boolean cancelPlutoniumDomain(ServerPlayer sp) {
        // The tag goes first so the domain counts as closed even if removing the effect or
        // entities throws below.
        sp.removeTag("pu_dragon_domain_active");
        boolean had;
        try {
            had = sp.removeEffect(ModEffects.plutoniumDomainHolder());
        } catch (Throwable t) {
            had = false;
        }
        int removed = 0;
        try {
            // Searches 4096 blocks around the player for live domains owned by this player's UUID,
            // so domains of other players are left alone.
            List<PlutoniumDomainEntity> list = sp.level().getEntitiesOfClass(PlutoniumDomainEntity.class,
                    new AABB(sp.blockPosition()).inflate(4096.0),
                    e -> e.isAlive() && sp.getUUID().equals(e.getOwnerUuid()));
            for (PlutoniumDomainEntity e : list) {
                e.discard();
                removed++;
            }
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.error("关闭钚龙领域失败: {}", t.getMessage());
        }
        // false tells handleSkillTags that nothing was open, and it then spawns a new domain.
        if (!had && removed == 0)
            return false;
        // The cooldown is restored only when something was actually closed.
        restorePlutoniumDomainCooldown(sp);
        // 关闭特效：收束爆发 + 镜头震动
        try {
            AbilityEffectHandler.spawnDomainReleaseEffect(sp.level(), sp.position(), 4.0f);
            by.TeldeNex.pud.network.ModNetwork
                    .sendAreaCameraShake(sp.level(), sp.getX(), sp.getY() + 1.0, sp.getZ(), 24.0, 2.0f, 12);
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.error("收束领域特效异常: {}", t.getMessage());
        }
        Pu_Dragon.LOGGER.info("钚龙领域已收束: {}（移除实体 {} 个）", sp.getName().getString(), removed);
        return true;
    }

    /** 钚龙领域实体生成（已存在时重新定位并清理多余实体） */
    private static void spawnPlutoniumDomain(ServerPlayer sp, int lv, int duration) {
        try {
            // Uses the same owner search as cancelPlutoniumDomain, so there is at most one domain
            // per player after this runs.
            List<PlutoniumDomainEntity> entities = sp.level().getEntitiesOfClass(PlutoniumDomainEntity.class,
                    new AABB(sp.blockPosition()).inflate(4096.0),
                    e -> e.isAlive() && sp.getUUID().equals(e.getOwnerUuid()));
            if (!entities.isEmpty()) {
                // 若已存在，重置现有实体而非重复生成
                PlutoniumDomainEntity domain = entities.get(0);
                // The existing domain is moved to the caster and re-initialised for the new level,
                // and any duplicates are discarded.
                domain.setPos(sp.getX(), sp.getY() + 0.5, sp.getZ());
                domain.initFromLevel(lv);
                for (int i = 1; i < entities.size(); i++) {
                    entities.get(i).discard();
                }
                // Clients receive the trigger within the domain radius plus 64 blocks.
                ModNetwork.broadcastParticleTrigger(sp, "plutonium_domain",
                        sp.getX(), sp.getY() + 0.5, sp.getZ(), domain.getRadius() + 64.0);
                Pu_Dragon.LOGGER.info("钚龙领域已重新定位: {} 等级 {} 半径 {} 时长 {}",
                        sp.getName().getString(), lv, domain.getRadius(), duration);
                return;
            }
            PlutoniumDomainEntity domain = new PlutoniumDomainEntity(
                    by.TeldeNex.pud.entity.ModEntities.PLUTONIUM_DOMAIN.get(), sp.level());
            // The owner is set before the entity is added, so the owner searches above can find
            // it.
            domain.setOwner(sp);
            domain.initFromLevel(lv);
            domain.setPos(sp.getX(), sp.getY() + 0.5, sp.getZ());
            sp.level().addFreshEntity(domain);
            // 广播领域粒子触发
            ModNetwork.broadcastParticleTrigger(sp, "plutonium_domain",
                    sp.getX(), sp.getY() + 0.5, sp.getZ(), domain.getRadius() + 64.0);
            Pu_Dragon.LOGGER.info("钚龙领域生成(直接): {} 等级 {} 半径 {} 时长 {}",
                    sp.getName().getString(), lv, domain.getRadius(), duration);
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.error("钚龙领域生成失败: {}", t.getMessage());
        }
    }

    // ===== 钚龙 技能段 =====
    /**
     * 衰变新星：生成残留辐射区与释放特效，可选地按坑形破坏方块，并施加击退与镜头震动
     */
    private static void handleDecayZoneSpawn(ServerPlayer p) {
        // The tag is removed first, so a throttled cast is dropped rather than retried.
        if (!p.entityTags().contains("pu_dragon_spawn_decay_zone"))
            return;
        p.removeTag("pu_dragon_spawn_decay_zone");
        // Slot 12 allows one decay zone per 240 ticks.
        if (!fxThrottle(p, 12, 240))
            return; // 节流期内不生成，避免积压
        // Defaults to level 1 when magic data or the ability is missing; a stored level below 1 is
        // raised to 1.
        int abilityLevel = 1;
        MagicData magic = MagicData.getData(p);
        if (magic != null) {
            var abilityKey = DragonAbilities.key(Pu_Dragon.res("decay_nova"));
            DragonAbilityInstance abilityInstance = magic.getAbility(abilityKey);
            if (abilityInstance != null)
                abilityLevel = Math.max(1, abilityInstance.level());
        }
        AbilityEffectHandler.spawnDecayZone(p.level(), p.position(), abilityLevel, p.getUUID());
        AbilityEffectHandler.spawnDecayReleaseEffect(p.level(), p.position(), 6.0f);
        int destroyed = 0;
        // 服务端 StarCarver 分批挖坑：深度 = 4.62·(1-dist/r)^1.35，受 FTBChunks 权限限制，每 tick 5 列
        if (ModConfig.skillBlockDestruction) {
            // Final copies are captured by the column function, which may run on later ticks when
            // the carver works.
            final ServerLevel novaLevel = p.level();
            final net.minecraft.core.BlockPos novaCenter = p.blockPosition();
            final ServerPlayer novaActor = p;
            final double novaR = 11.0;
            final double novaDepth = 4.62;

            StarCarver novaCarver = new StarCarver(p.level(),
                    p.blockPosition(), 11.0, (x, z) -> {
                        double dx = (x + 0.5) - (novaCenter.getX() + 0.5);
                        double dz = (z + 0.5) - (novaCenter.getZ() + 0.5);
                        double dist = Math.sqrt(dx * dx + dz * dz);
                        // Columns beyond 11 blocks, or where FTBChunksCompat denies destruction
                        // for this player, are skipped.
                        if (dist > novaR) return Integer.MIN_VALUE;
                        if (!FTBChunksCompat.allowsBlockDestruction(
                                novaLevel, new net.minecraft.core.BlockPos(x, novaCenter.getY(), z), novaActor))
                            return Integer.MIN_VALUE;
                        double falloff = 1.0 - dist / novaR;
                        // The centre column gets round(4.62) = 5 blocks; at distance 5.5 it gets
                        // round(4.62*0.5^1.35) = round(1.81) = 2; at distance 10 the depth rounds
                        // to 0 and the column is skipped.
                        int d = (int) Math.round(novaDepth * Math.pow(falloff, 1.35));
                        if (d <= 0) return Integer.MIN_VALUE;
                        return novaCenter.getY() - d;
                    }, null, null, 5);
            // Carving is queued to CarveTaskManager and happens over later ticks, not during this
            // call.
            CarveTaskManager.submit(novaCarver);
        }
        // 广播衰变新星粒子
        ModNetwork.broadcastParticleTrigger(p, "decay_nova",
                p.getX(), p.getY() + 1.0, p.getZ(), 48.0);
        // Shader 特效
        AbilityEffectHandler.spawnNovaShaderEffect(p.level(), p.position());
        // 击退 + 范围镜头震动
        BlastPhysics.applyKnockback(p.level(), p.position(), 5.5, 1.1, p);
        by.TeldeNex.pud.network.ModNetwork.sendAreaCameraShake(
                p.level(), p.getX(), p.getY() + 1.0, p.getZ(),
                24.0, 5.5f, 32);
        Pu_Dragon.LOGGER.info("衰变新星残留辐射区已生成 (等级{}) 在 {}, 中心破坏方块 {}", abilityLevel, p.blockPosition(),
                destroyed);
    }

    private static void handleTacticalNuke(ServerPlayer sp) {
        // TacticalNukeHandler runs the skill; this method adds only the release effect.
        TacticalNukeHandler.onSkillCast(sp);
        // 战术核释放特效
        AbilityEffectHandler.spawnTacticalNukeReleaseEffect(sp.level(), sp.position(), 6.0f);
    }

    // 缓存量子化效果状态，用于检测状态切换
    private static final java.util.Map<java.util.UUID, Boolean> WAS_QUANTUM = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 量子化状态：持有效果期间穿墙飞行并定期发送高亮，结束时恢复飞行与属性
     */
    private static void handleQuantumizedState(ServerPlayer p) {
        // Only plutonium dragons may hold the quantum effect; any other holder loses it here
        // before the state is read.
        if (p.hasEffect(ModEffects.quantumizedHolder()) && !isPlutoniumDragon(p)) {
            p.removeEffect(ModEffects.quantumizedHolder());
        }
        boolean nowQ = p.hasEffect(ModEffects.quantumizedHolder()) && isPlutoniumDragon(p);
        // put returns the previous value, so one call both records this tick and gives last tick's
        // state, with null read as false.
        boolean wasQ = Boolean.TRUE.equals(WAS_QUANTUM.put(p.getUUID(), nowQ));
        if (nowQ && !wasQ) {
            // 量子化开始：激活粒子
            ModNetwork.broadcastParticleTrigger(p, "quantum_activate",
                    p.getX(), p.getY() + 1.0, p.getZ(), 64.0);
            ModNetwork.sendQuantumPhase(p, true);
        } else if (!nowQ && wasQ) {
            // 量子化结束：退出粒子
            ModNetwork.broadcastParticleTrigger(p, "quantum_deactivate",
                    p.getX(), p.getY() + 0.5, p.getZ(), 64.0);
            ModNetwork.sendQuantumPhase(p, false);
        }
        // Flight and no-clip are set again every tick while quantum lasts, and onUpdateAbilities
        // sends the flight state to the client.
        if (nowQ) {
            // 每tick保持飞行
            if (!p.getAbilities().mayfly)
                p.getAbilities().mayfly = true;
            if (!p.getAbilities().flying)
                p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.noPhysics = true;
            // Highlights, radiation markers and the phase flag are resent every 20 ticks, a
            // once-per-second refresh at normal tick rate.
            if (p.tickCount % 20 == 0) {
                sendQuantumHighlight(p);
                // 每20tick同步辐射区标记数据
                sendRadiationChunkMarkers(p);
                // 每20tick重发phase=true
                ModNetwork.sendQuantumPhase(p, true);
            }
        } else if (wasQ) {
            // 恢复飞行能力
            if (!p.getAbilities().instabuild && !p.isSpectator()) {
                p.getAbilities().mayfly = false;
                p.getAbilities().flying = false;
                p.getAbilities().setFlyingSpeed(0.05f);
                p.onUpdateAbilities();
            }
            // Spectators keep no-clip; everyone else gets physics back.
            p.noPhysics = p.isSpectator();
            // 清除量子化相关 modifier
            SkillEffectHandler.purgeQuantumModifiers(p);
            // 解除隐形/无敌/静音
            if (p.isInvisible())
                p.setInvisible(false);
            if (p.isInvulnerable())
                p.setInvulnerable(false);
            if (p.isSilent())
                p.setSilent(false);
            // 移除量子化护甲修饰符
            AttributeInstance a = p.getAttribute(Attributes.ARMOR);
            if (a != null) {
                a.removeModifier(Identifier.fromNamespaceAndPath("pu_dragon", "quantum_armor_removal"));
            }
        }
    }

    // 量子化 DS3 施放检测
    private static final java.util.Map<java.util.UUID, Boolean> WAS_CASTING_QUANTUM = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * True only while magic data says the player is casting an ability with id
     * pu_dragon:quantumization; any failure counts as not casting.
     */
    private static boolean pud$castingQuantumization(ServerPlayer p) {
        try {
            MagicData magic = MagicData.getData(p);
            if (magic == null || !magic.isCasting())
                return false;
            DragonAbilityInstance ability = magic.getCurrentlyCasting();
            if (ability == null)
                return false;
            Identifier loc = ability.identifier();
            return loc != null && "pu_dragon".equals(loc.getNamespace()) && "quantumization".equals(loc.getPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 检测量子化从施放中转为非施放；若此时玩家未持有量子化效果，补授 840+420*level tick 的效果
     */
    private static void handleQuantumizationFallbackGrant(ServerPlayer p) {
        boolean now = pud$castingQuantumization(p);
        // Same put-returns-previous pattern as WAS_QUANTUM, so prev && !now is true on the tick
        // the cast ends.
        boolean prev = Boolean.TRUE.equals(WAS_CASTING_QUANTUM.put(p.getUUID(), now));
        if (prev && !now) {
            // The effect is granted only when the cast left none. Level 0 gives 840 ticks and
            // level 2 gives 840 + 840 = 1680.
            if (!p.hasEffect(ModEffects.quantumizedHolder())) {
                int level = Math.max(0, SkillEffectHandler.getAbilityLevel(p, "quantumization"));
                int durationTicks = 840 + 420 * level;
                p.addEffect(new MobEffectInstance(ModEffects.quantumizedHolder(),
                        durationTicks, 0, false, false, true));
                Pu_Dragon.LOGGER.info(
                        "[量子化] 补授 quantumized 效果 {} tick（level {}）",
                        durationTicks, level);
            }
        }
        // 定期清理施放状态缓存
        if (p.tickCount % 200 == 0 && !now) {
            // Removing the entry reads the same as false on the next tick, so this only keeps idle
            // players out of the map.
            WAS_CASTING_QUANTUM.remove(p.getUUID());
        }
    }

    // 收集高亮数据并发送给玩家
    private static void sendQuantumHighlight(ServerPlayer p) {
        // Runs server-side only; there is no world to scan otherwise.
        if (!(p.level() instanceof ServerLevel sl))
            return;
        java.util.List<by.TeldeNex.pud.network.HighlightPayload.HighlightEntry> entries = new java.util.ArrayList<>();
        // The scan is a cube of 24 blocks each way, so 49 blocks per side, for entities and blocks
        // alike.
        double r = 24.0; // 24格范围内的实体/方块
        BlockPos center = p.blockPosition();
        // 锁定目标单独高亮
        LivingEntity lockedTarget = TargetTrackingHandler.getTargetEntity(p);
        // The locked target is taken out of the entity loop and added once at the end with its own
        // type and color.
        UUID lockedUUID = lockedTarget != null ? lockedTarget.getUUID() : null;
        // 实体：LivingEntity
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(center).inflate(r),
                other -> other != p && other.isAlive())) {
            // 锁定目标在下方单独添加，这里跳过避免重复
            if (lockedUUID != null && e.getUUID().equals(lockedUUID))
                continue;
            Vec3 pos = e.position();
            // Players are type 3 and carry their display name; other living entities are type 0.
            if (e instanceof Player playerEntity) {
                entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(pos.x, pos.y, pos.z, 3,
                        playerEntity.getDisplayName().getString()));
            } else {
                entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(pos.x, pos.y, pos.z, 0));
            }
        }
        // 方块：储物容器
        BlockPos.betweenClosedStream(center.offset(-(int) r, -(int) r, -(int) r),
                center.offset((int) r, (int) r, (int) r)).forEach(pos -> {
                    BlockEntity be = sl.getBlockEntity(pos);
                    // Containers are type 1, matched by block-entity class only.
                    if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.EnderChestBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.HopperBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.FurnaceBlockEntity) {
                        entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(
                                pos.getX(), pos.getY(), pos.getZ(), 1));
                    }
                });
        // 方块：矿石
        BlockPos.betweenClosedStream(center.offset(-(int) r, -(int) r, -(int) r),
                center.offset((int) r, (int) r, (int) r)).forEach(pos -> {
                    // A block that is both an ore and radioactive, such as uranium ore, gets a
                    // type 2 and a type 4 entry.
                    Block block = sl.getBlockState(pos).getBlock();
                    if (isOre(block)) {
                        entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(
                                pos.getX(), pos.getY(), pos.getZ(), 2));
                    }
                });
        // 方块：放射性方块
        BlockPos.betweenClosedStream(center.offset(-(int) r, -(int) r, -(int) r),
                center.offset((int) r, (int) r, (int) r)).forEach(pos -> {
                    Block block = sl.getBlockState(pos).getBlock();
                    if (isRadioactiveBlock(block)) {
                        entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(
                                pos.getX(), pos.getY(), pos.getZ(), 4));
                    }
                });
        // 锁定目标高亮（使用目标数据中的颜色）
        if (lockedTarget != null && lockedTarget.isAlive()) {
            Vec3 pos = lockedTarget.position();
            String displayName = lockedTarget.hasCustomName() ? lockedTarget.getCustomName().getString()
                    : lockedTarget.getType().getDescription().getString();
            by.TeldeNex.pud.handler.TargetTrackingHandler.TargetData targetData = by.TeldeNex.pud.handler.TargetTrackingHandler
                    .getTargetData(p);
            // The target's own highlight color is used when tracking data exists, and the fixed
            // fallback otherwise.
            int lockColor = targetData != null ? targetData.highlightColor() : 0xFFFF4444;
            entries.add(new by.TeldeNex.pud.network.HighlightPayload.HighlightEntry(
                    pos.x, pos.y, pos.z, 5, displayName, lockColor)); // type=5 locked_target
        }
        // Nothing is sent when no entries were found, so clients keep the last highlight data they
        // received.
        if (!entries.isEmpty()) {
            ModNetwork.sendHighlightData(p, entries);
        }
    }

    // 收集辐射区标记数据并发送给玩家
    private static void sendRadiationChunkMarkers(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl))
            return;
        by.TeldeNex.pud.radiation.RadiationWorldData data = by.TeldeNex.pud.radiation.RadiationWorldData.get(sl);
        // Keys pack the chunk X in the high 32 bits and the chunk Z in the low 32 bits; an empty
        // world table sends nothing.
        java.util.Map<Long, Integer> allChunks = data.getAllChunkData();
        if (allChunks.isEmpty())
            return;
        // 限制发送的区块数量，只发送距离玩家最近的前8个
        int playerChunkX = p.blockPosition().getX() >> 4;
        int playerChunkZ = p.blockPosition().getZ() >> 4;
        java.util.List<RadiationChunkHighlightPayload.ChunkEntry> allEntries = new java.util.ArrayList<>();
        allChunks.forEach((key, rad) -> {
            // The cast to int keeps the low 32 bits, which restores the signed Z packed in the low
            // half.
            int cx = (int) (key >> 32);
            int cz = (int) (key & 0xFFFFFFFFL);
            allEntries.add(new RadiationChunkHighlightPayload.ChunkEntry(cx, cz, rad));
        });
        // 按距离玩家最近排序，只取前8个
        allEntries.sort((a, b) -> {
            int da = Math.abs(a.chunkX() - playerChunkX) + Math.abs(a.chunkZ() - playerChunkZ);
            int db = Math.abs(b.chunkX() - playerChunkX) + Math.abs(b.chunkZ() - playerChunkZ);
            return Integer.compare(da, db);
        });
        // Only the eight nearest are sent; ties keep the map's iteration order.
        java.util.List<RadiationChunkHighlightPayload.ChunkEntry> entries = allEntries.size() > 8 ? allEntries.subList(0, 8) : allEntries;
        if (!entries.isEmpty()) {
            ModNetwork.sendRadiationChunkHighlight(p, entries);
        }
    }

    // 判断一个方块是否为矿石
    private static boolean isOre(Block b) {
        // A fixed list of vanilla ores plus the three ore blocks of this mod; ores of other mods
        // are not highlighted.
        return b == net.minecraft.world.level.block.Blocks.COAL_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_COAL_ORE
                || b == net.minecraft.world.level.block.Blocks.IRON_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_IRON_ORE
                || b == net.minecraft.world.level.block.Blocks.GOLD_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_GOLD_ORE
                || b == net.minecraft.world.level.block.Blocks.REDSTONE_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_REDSTONE_ORE
                || b == net.minecraft.world.level.block.Blocks.LAPIS_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_LAPIS_ORE
                || b == net.minecraft.world.level.block.Blocks.DIAMOND_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_DIAMOND_ORE
                || b == net.minecraft.world.level.block.Blocks.EMERALD_ORE
                || b == net.minecraft.world.level.block.Blocks.DEEPSLATE_EMERALD_ORE
                || b == net.minecraft.world.level.block.Blocks.NETHER_QUARTZ_ORE
                || b == net.minecraft.world.level.block.Blocks.NETHER_GOLD_ORE
                || b == net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS
                || b == by.TeldeNex.pud.registry.ModBlocks.URANIUM_ORE.get()
                || b == by.TeldeNex.pud.registry.ModBlocks.DEEPSLATE_URANIUM_ORE.get()
                || b == by.TeldeNex.pud.registry.ModBlocks.RADIATION_ORE.get();
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Only entering the radiation dimension counts, and only for server players.
        if (e.getTo() == by.TeldeNex.pud.registry.ModDimensions.RADIATION_LEVEL &&
                e.getEntity() instanceof ServerPlayer p) {
            // A missing advancement is skipped; otherwise every remaining criterion is awarded,
            // which completes it.
            var a = p.level().getServer().getAdvancements().get(Pu_Dragon.res("enter_radiation_world"));
            if (a != null) {
                var pr = p.getAdvancements().getOrStartProgress(a);
                for (String c : pr.getRemainingCriteria()) {
                    p.getAdvancements().award(a, c);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Runs for any player entity, so the per-UUID maps are cleared even when the entity is not
        // a ServerPlayer.
        UUID id = e.getEntity().getUUID();
        clearCache(id);
        if (e.getEntity() instanceof ServerPlayer sp) {
            EffectVisibilityManager.onLogout(sp);
        }
        // 缓存清理：确保玩家重新进入世界时起始干净
        removeRadiationBoost(e.getEntity());
        e.getEntity().removeTag("pu_dragon");
        // Removing the previous-state entries means the next session starts as not plutonium, not
        // flying and not quantum.
        WAS_PLUTONIUM.remove(id);
        WAS_FLYING.remove(id);
        WAS_QUANTUM.remove(id);
        LAST_FALL_SPEED.remove(id);
        LAST_FX_TICK.remove(id);
        LAST_FUSION_FX.remove(id);
        // Other handlers keep their own per-player state, and each is cleared by UUID here.
        QuantumReflectHandler.cleanup(id);
        TacticalNukeEffect.cleanup(id);
        NuclearBlastEffect.cleanup(id);
        DecayNovaEffect.cleanup(id);
        by.TeldeNex.pud.effect.LaserGuidanceEffect.cleanupPlayer(id);
        by.TeldeNex.pud.handler.TargetScanHandler.cleanup(id);
    }

    private static void clearCache(UUID id) {
        // The domain recast record is dropped as well (login, logout, species change); the
        // periodic clear leaves it.
        DOMAIN_RECAST.remove(id);
        // Clears the three value caches, which forces recomputation from current gear and species
        // on the next read.
        SUIT_PROTECTION_CACHE.remove(id);
        GROWTH_REDUCTION_CACHE.remove(id);
        DECAY_BOOST_CACHE.remove(id);
    }

    public static void clearProtectionCache(UUID playerId) {
        // The periodic variant called every 200 ticks from onPlayerTick.
        SUIT_PROTECTION_CACHE.remove(playerId);
        GROWTH_REDUCTION_CACHE.remove(playerId);
        DECAY_BOOST_CACHE.remove(playerId);
    }

    private static void tryGrantFlight(ServerPlayer p) {
        // Runs every tick and sends sync only when hasFlight flips to true, so there is no packet
        // each tick.
        DragonStateProvider.getOptional(p).ifPresent(h -> {
            // 钚龙默认可飞行
            if (h.isDragon() && isPlutoniumDragon(h)) {
                FlightData fd = FlightData.getData(p);
                if (fd != null && !fd.hasFlight) {
                    fd.hasFlight = true;
                    fd.sync(p);
                }
            } else if (h.isDragon() && ModConfig.flightEnabledNewborn) {
                FlightData fd = FlightData.getData(p);
                if (fd != null && !fd.hasFlight) {
                    fd.hasFlight = true;
                    fd.sync(p);
                }
            }
        });
    }

    private static void applyRadiationBoost(ServerPlayer p) {
        // Non-plutonium players and plutonium players at level 0 have the boost removed, so the
        // boost never outlasts the form or the radiation.
        if (!isPlutoniumDragon(p)) {
            removeRadiationBoost(p);
            return;
        }
        int l = RadiationManager.getRadiationLevel(p);
        if (l <= 0) {
            removeRadiationBoost(p);
            return;
        }
        // The fraction is capped at 1 from level 100; level 50 gives +20% base attack, +15% base
        // speed, +4 armor and +2 toughness.
        float f = Math.min(1.0f, l / 100.0f);
        applyMod(p, Attributes.ATTACK_DAMAGE, RADIATION_BOOST_ATTACK, f * 0.4,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyMod(p, Attributes.MOVEMENT_SPEED, RADIATION_BOOST_SPEED, f * 0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyMod(p, Attributes.ARMOR, RADIATION_BOOST_ARMOR, f * 8.0f, AttributeModifier.Operation.ADD_VALUE);
        applyMod(p, Attributes.ARMOR_TOUGHNESS, RADIATION_BOOST_TOUGHNESS, f * 4.0f,
                AttributeModifier.Operation.ADD_VALUE);
        // Every 20 ticks the player heals f*2: level 50 heals 1 health per second, and level 10 or
        // below heals nothing, since 0.1 is not above 0.1.
        if (p.tickCount % 20 == 0 && f > 0.1f)
            p.heal(f * 2.0f);
    }

    public static void removeRadiationBoost(Player p) {
        // Attributes the player lacks are skipped, so removal never fails on a missing attribute.
        if (p instanceof ServerPlayer sp) {
            if (sp.getAttribute(Attributes.ATTACK_DAMAGE) != null)
                sp.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(RADIATION_BOOST_ATTACK);
            if (sp.getAttribute(Attributes.MOVEMENT_SPEED) != null)
                sp.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(RADIATION_BOOST_SPEED);
            if (sp.getAttribute(Attributes.ARMOR) != null)
                sp.getAttribute(Attributes.ARMOR).removeModifier(RADIATION_BOOST_ARMOR);
            if (sp.getAttribute(Attributes.ARMOR_TOUGHNESS) != null)
                sp.getAttribute(Attributes.ARMOR_TOUGHNESS).removeModifier(RADIATION_BOOST_TOUGHNESS);
        }
    }

    private static void applyMod(ServerPlayer p, Holder<Attribute> a, Identifier id,
            double v, AttributeModifier.Operation op) {
        AttributeInstance i = p.getAttribute(a);
        if (i == null)
            return;
        // Removing first makes each call replace the modifier; a value of 0.001 or less leaves it
        // removed.
        i.removeModifier(id);
        if (v > 0.001)
            i.addTransientModifier(new AttributeModifier(id, v, op));
    }

    /**
     * Caps how many players of one dimension are processed per check, spreading the cost over
     * several checks.
     */
    private static final int MAX_PLAYERS_PER_TICK = 10;
    /** 分批处理玩家辐射时各维度的起始偏移；每 tick 最多处理 MAX_PLAYERS_PER_TICK 个玩家 */
    private static final Map<ResourceKey<Level>, Integer> LEVEL_TICK_PLAYER_OFFSETS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        Level l = e.getLevel();
        if (!by.TeldeNex.pud.config.ModConfig.radiationDamageEnabled)
            return;
        // 每 N tick 更新一次
        int iv = Math.max(1, by.TeldeNex.pud.config.ModConfig.radiationCheckInterval);
        // Nothing runs except on ticks that are a multiple of the configured interval, at least 1.
        if (l.getGameTime() % iv != 0)
            return;
        if (l instanceof ServerLevel sl) {
            // 分批处理：限制每 tick 处理的玩家数量
            List<ServerPlayer> players = sl.players();
            int totalPlayers = players.size();
            // Batching by offset: with 25 players the checks cover 0-9, 10-19, then 20-24 and wrap
            // to start at 30 % 25 = 5.
            int startIdx = LEVEL_TICK_PLAYER_OFFSETS.getOrDefault(sl.dimension(), 0) % Math.max(1, totalPlayers);
            int endIdx = Math.min(startIdx + MAX_PLAYERS_PER_TICK, totalPlayers);
            // 辐射维度：每 20 tick 对玩家周围的生物施加环境辐射伤害
            if (l.dimension() == by.TeldeNex.pud.registry.ModDimensions.RADIATION_LEVEL &&
                    l.getGameTime() % 20 == 0) {
                // The base value is spread over 20 ticks; values of 0.01 or less cause no damage.
                float ed = by.TeldeNex.pud.config.ModConfig.radiationBaseEnv / 20.0f;
                if (ed > 0.01f) {
                    double dr = Math.max(1.0, by.TeldeNex.pud.config.ModConfig.radiationDamageRadius);
                    for (int pi = startIdx; pi < endIdx; pi++) {
                        Player pp = players.get(pi);
                        if (pp.isRemoved() || !pp.isAlive())
                            continue;
                        // Hurts every qualifying entity near each batched player, so an entity
                        // near two batched players is hurt twice.
                        for (LivingEntity t : sl.getEntitiesOfClass(LivingEntity.class,
                                pp.getBoundingBox().inflate(dr),
                                cand -> cand.isAlive() && cand != pp && shouldTakeRadiationDamage(cand))) {
                            float dmg = applyEntityRadiationConfig(t, ed);
                            if (dmg > 0)
                                t.hurt(ModDamageTypes.radiation(sl), dmg);
                        }
                    }
                }
            }
            // 玩家周围辐射扩散
            if (!by.TeldeNex.pud.config.ModConfig.radiationDamageEnabled)
                return;
            for (int pi = startIdx; pi < endIdx; pi++) {
                Player pp = players.get(pi);
                if (pp.isRemoved() || !pp.isAlive())
                    continue;
                BlockPos ppos = pp.blockPosition();
                // Block radiation comes from an uncached scan, which costs a cube of lookups per
                // batched player.
                double br = scanBlockRadiation(sl, ppos);
                double ir = scanInventoryRadiation(pp);
                // Plutonium dragon: spreads no radiation damage
                if (isPlutoniumDragon(pp)) {
                    br = 0;
                    ir = 0;
                } else {
                    int radLevel = by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(pp);
                    int gearPieces = by.TeldeNex.pud.radiation.RadiationEnchantHelper.countEnchantedPieces(pp)
                            + by.TeldeNex.pud.compat.MekanismCompat.countMekanismGearPieces(pp)
                            + by.TeldeNex.pud.compat.CreateNuclearCompat.countGearPieces(pp)
                            + by.TeldeNex.pud.compat.NuclearRadiationCompat.countGearPieces(pp);
                    // 方块辐射仅在辐射值 >= 80 且防护装备少于 2 件时生效
                    if (radLevel < 80 || gearPieces >= 2) {
                        br = 0;
                    }
                    // Protection then scales both parts: 0.5 halves them.
                    float prot = getRadiationProtection(pp);
                    br *= (1.0f - prot);
                    ir *= (1.0f - prot);
                }
                // The total is capped by the configured maximum; 0.01 or less causes no damage.
                double td = Math.min(br + ir, by.TeldeNex.pud.config.ModConfig.radiationMaxDamagePerTick);
                if (td <= 0.01)
                    continue;
                double dr = Math.max(1.0, by.TeldeNex.pud.config.ModConfig.radiationDamageRadius);
                // The source player is not excluded, so a non-plutonium carrier at distance 0
                // takes the full total.
                for (LivingEntity t : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(ppos).inflate(dr),
                        cand -> cand.isAlive() && shouldTakeRadiationDamage(cand))) {
                    double dist = t.distanceTo(pp);
                    // Damage falls off linearly: total 2, radius 4 and distance 3 give 0.5, above
                    // the 0.1 cut-off, so it is then adjusted per entity type.
                    double df = Math.max(0, 1.0 - dist / dr);
                    float bd = (float) (td * df);
                    if (bd > 0.1f) {
                        float fd = applyEntityRadiationConfig(t, bd);
                        if (fd > 0)
                            t.hurt(ModDamageTypes.radiation(sl), fd);
                    }
                }
            }
            // 更新偏移指针
            if (totalPlayers > MAX_PLAYERS_PER_TICK) {
                LEVEL_TICK_PLAYER_OFFSETS.put(sl.dimension(), (startIdx + MAX_PLAYERS_PER_TICK) % totalPlayers);
            } else {
                LEVEL_TICK_PLAYER_OFFSETS.put(sl.dimension(), 0);
            }
        }
    }

    /**
     * Applies the per-type settings: damage 2, resistance 0.25 and multiplier 1.5 give 2*0.75*1.5
     * = 2.25; immune types get 0.
     */
    private static float applyEntityRadiationConfig(LivingEntity e, float d) {
        EntityType<?> t = e.getType();
        // 免疫的实体类型不受辐射
        if (isEntityRadiationImmune(t))
            return 0;
        return d * (1.0f - getEntityRadiationResistance(t)) * getEntityRadiationDamageMultiplier(t);
    }

    /**
     * Combines enchantment and Mekanism gear into a reduction capped at 0.8 and never below 0,
     * cached per player.
     */
    public static float getRadiationGrowthReduction(Player p) {
        UUID id = p.getUUID();
        Float c = GROWTH_REDUCTION_CACHE.get(id);
        if (c != null)
            return c;
        float ench = RadiationEnchantHelper.getGrowthReduction(p);
        int mekPieces = MekanismCompat.countMekanismGearPieces(p);
        // With neither source present 0 is cached, and no random offset is added.
        if (ench <= 0 && mekPieces <= 0) {
            GROWTH_REDUCTION_CACHE.put(id, 0f);
            return 0f;
        }
        boolean fs = MekanismCompat.wearsFullMekanismSet(p);
        // Each Mekanism piece adds 0.08, a full set adds 0.15, or three pieces without a full set
        // add 0.08. Enchantment 0.2 with two pieces gives 0.36 before the offset.
        float r = Math.min(0.8f, ench + mekPieces * 0.08f +
                (fs ? 0.15f : mekPieces >= 3 ? 0.08f : 0f) +
                (new Random(id.hashCode() + 100).nextFloat() - 0.5f) * 0.06f);
        r = Math.max(0, r);
        GROWTH_REDUCTION_CACHE.put(id, r);
        return r;
    }

    /**
     * Like the growth reduction but capped at 0.5 with no random part: four pieces forming a full
     * set without enchantment give 0.2 + 0.1 = 0.3.
     */
    public static float getRadiationDecayBoost(Player p) {
        UUID id = p.getUUID();
        Float c = DECAY_BOOST_CACHE.get(id);
        if (c != null)
            return c;
        float ench = RadiationEnchantHelper.getDecayBoost(p);
        int mekPieces = MekanismCompat.countMekanismGearPieces(p);
        if (ench <= 0 && mekPieces <= 0) {
            DECAY_BOOST_CACHE.put(id, 0f);
            return 0f;
        }
        boolean fs = MekanismCompat.wearsFullMekanismSet(p);
        float r = Math.min(0.5f, ench + mekPieces * 0.05f +
                (fs ? 0.1f : mekPieces >= 3 ? 0.05f : 0f));
        DECAY_BOOST_CACHE.put(id, r);
        return r;
    }

    // ========== Block radiation scanning ==========

    private static double scanBlockRadiation(ServerLevel l, BlockPos p) {
        // With radiation damage disabled both the direct scan and the cached per-player scan
        // return 0.
        if (!by.TeldeNex.pud.config.ModConfig.radiationDamageEnabled)
            return 0;
        double t = 0;
        // The radius is rounded up to whole blocks and the cube has side 2r+1, so radius 3 checks
        // 343 blocks.
        int r = (int) Math.ceil(by.TeldeNex.pud.config.ModConfig.radiationBlockScanRadius);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    mp.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                    Block blk = l.getBlockState(mp).getBlock();
                    // A compat block counts by presence only; its value is tested for being above
                    // 0 but not used as a weight.
                    if (isRadioactiveBlock(blk) || getCompatBlockRadiationValue(blk) > 0) {
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Contribution falls from the full base at the centre to 0 at the radius:
                        // at radius 3, a block at distance 1 adds base times 2/3.
                        if (d <= r)
                            t += by.TeldeNex.pud.config.ModConfig.radiationBaseBlockDamage * (1.0 - d / r);
                    }
                }
        // Chunk radiation from RadiationWorldData adds 5% of its stored value on top of the block
        // sum.
        t += RadiationWorldData.get(l).getChunkRadiation(p) * 0.05;
        return t;
    }

    public static int getCompatBlockRadiationValue(Block block) {
        if (block == null)
            return 0;
        try {
            // Matches blocks of other mods by registry namespace and path; no class from those
            // mods is needed, so an absent mod simply never matches.
            Identifier k = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            if (k == null)
                return 0;
            String ns = k.getNamespace(), p = k.getPath();
            if ("mekanism".equals(ns)) {
                if (p.equals("uranium_ore") || p.equals("deepslate_uranium_ore"))
                    return 4;
                if (p.equals("block_uranium") || p.equals("block_raw_uranium"))
                    return 5;
                if (p.equals("radioactive_waste_barrel"))
                    return 12;
            }
            if ("createnuclear".equals(ns)) {
                if (p.equals("uranium_ore") || p.equals("deepslate_uranium_ore"))
                    return 4;
            }
        } catch (Throwable ignored) {
        }
        // Unknown namespaces, unmatched paths and failed lookups all give 0.
        return 0;
    }

    private static double scanInventoryRadiation(Player p) {
        if (!by.TeldeNex.pud.config.ModConfig.radiationDamageEnabled)
            return 0;
        double t = 0;
        // Visits every slot of the player inventory container.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) {
                // This class's own value is used first, and the compat value only when it is 0 or
                // less.
                int v = getRadiationValue(s.getItem());
                if (v <= 0)
                    v = getCompatRadiationValue(s.getItem());
                if (v > 0)
                    t += v * s.getCount() / 100.0;
            }
        }
        return t;
    }

    /**
     * 扫描玩家附近 3 格内掉落物的辐射值
     *
     * @param p 玩家
     * @return 附近掉落物的总辐射值（受距离衰减，上限 60）
     */
    public static int scanNearbyDroppedRadiation(Player p) {
        if (p == null || p.level().isClientSide())
            return 0;
        if (!by.TeldeNex.pud.config.ModConfig.radiationDamageEnabled)
            return 0;
        try {
            net.minecraft.world.level.Level level = p.level();
            double radius = 3.0;
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                    p.getBoundingBox().inflate(radius),
                    e -> e.isAlive() && !e.getItem().isEmpty());
            int total = 0;
            for (ItemEntity ie : items) {
                ItemStack stack = ie.getItem();
                Item item = stack.getItem();
                int rad = getRadiationValue(item);
                if (rad <= 0)
                    rad = getCompatRadiationValue(item);
                if (rad <= 0)
                    continue;
                double dist = ie.distanceToSqr(p);
                double maxDistSqr = radius * radius;
                // The factor uses centre distance: rad 12 at 1.5 blocks gives 12*0.5 = 6. Items
                // inside the search box but 3 or more blocks away get 0.
                double factor = dist >= maxDistSqr ? 0 : 1.0 - Math.sqrt(dist) / radius;
                // Each item is rounded on its own before summing.
                total += (int) Math.round(rad * factor);
            }
            return Math.min(60, total);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int getCompatRadiationValue(Item item) {
        if (item == null)
            return 0;
        try {
            Identifier k = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
            if (k == null)
                return 0;
            String ns = k.getNamespace(), p = k.getPath();
            // Exact path matches for this namespace; any other path gives 0.
            if ("createnuclear".equals(ns)) {
                return switch (p) {
                    case "raw_uranium" -> 3;
                    case "uranium_powder" -> 4;
                    case "yellowcake" -> 5;
                    case "enriched_yellowcake" -> 8;
                    case "uranium_rod" -> 12;
                    case "uranium_ore", "deepslate_uranium_ore" -> 6;
                    default -> 0;
                };
            }
            // NuclearRadiation 物品：铀/钚/核燃料相关
            if ("nuclear_radiation".equals(ns)) {
                // Any path containing one of these words gives 6; other items of this namespace
                // give 0.
                if (p.startsWith("uranium") || p.contains("uranium")
                        || p.startsWith("plutonium") || p.contains("plutonium")
                        || p.contains("nuclear") || p.contains("fuel")) {
                    return 6;
                }
                return 0;
            }
            // The first matching test wins, so order sets the value: a path containing both
            // "plutonium" and "fuel" gives 10, not 8.
            if ("mekanism".equals(ns)) {
                if (p.contains("raw_uranium") || p.equals("uranium_ore") || p.equals("deepslate_uranium_ore"))
                    return 4;
                if (p.contains("yellow_cake") || p.contains("yellowcake"))
                    return 6;
                if (p.contains("pellet_plutonium") || p.contains("plutonium"))
                    return 10;
                if (p.contains("ingot_uranium") || p.contains("uranium_ingot"))
                    return 5;
                if (p.contains("dust_uranium") || p.contains("uranium_dust"))
                    return 4;
                if (p.contains("waste") || p.contains("spent"))
                    return 12;
                if (p.contains("polonium") || p.contains("americium") || p.contains("californium"))
                    return 14;
                if (p.contains("fuel") || p.contains("fissile"))
                    return 8;
            }
        } catch (Throwable ignored) {
        }
        // Items of other namespaces, unmatched Mekanism paths and failed lookups give 0.
        return 0;
    }

    // 基于玩家的扫描结果缓存（短时间内避免重复扫描）
    // 结构: UUID -> { value, gameTick }
    private static final java.util.Map<java.util.UUID, long[]> BLOCK_RAD_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Each entry holds the scaled scan value and the game time it was taken.
     */
    private static final java.util.Map<java.util.UUID, long[]> INV_RAD_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    // 缓存有效期：10 tick
    private static final int RADIATION_SCAN_TTL_TICKS = 10;
    // 缓存条目超过上限时裁剪过期条目
    private static final int RADIATION_SCAN_CACHE_LIMIT = 2048;

    private static void pruneScanCache(java.util.Map<java.util.UUID, long[]> cache, long now) {
        // Pruning runs only above 2048 entries and then drops entries older than 200 ticks, far
        // beyond the 10 ticks they are reused.
        if (cache.size() <= RADIATION_SCAN_CACHE_LIMIT) return;
        cache.entrySet().removeIf(e -> now - e.getValue()[1] > RADIATION_SCAN_TTL_TICKS * 20L);
    }

    /** 清除指定玩家的扫描缓存 */
    public static void clearRadiationScanCache(java.util.UUID id) {
        // Null is ignored; other ids drop both scan results so the next call rescans.
        if (id == null) return;
        BLOCK_RAD_CACHE.remove(id);
        INV_RAD_CACHE.remove(id);
    }

    /** 方块辐射扫描结果（10 游戏 tick 内复用缓存） */
    public static int scanBlockRadiationForPlayer(Player p) {
        // Off the server this returns 0 and caches nothing.
        if (p.level() instanceof ServerLevel sl) {
            long now = sl.getGameTime();
            java.util.UUID id = p.getUUID();
            long[] cached = BLOCK_RAD_CACHE.get(id);
            // A result is reused for 10 ticks: taken at 500, it is reused through 509 and
            // rescanned at 510.
            if (cached != null && now - cached[1] < RADIATION_SCAN_TTL_TICKS) return (int) cached[0];
            // Scaled by 100 and rounded to an integer: 0.456 becomes 46.
            int v = (int) Math.round(scanBlockRadiation(sl, p.blockPosition()) * 100.0);
            BLOCK_RAD_CACHE.put(id, new long[]{v, now});
            pruneScanCache(BLOCK_RAD_CACHE, now);
            return v;
        }
        return 0;
    }

    public static int scanInventoryRadiationForPlayer(Player p) {
        // Uses the level's game time, so it also works off the server, with its own cache entry.
        long now = p.level().getGameTime();
        java.util.UUID id = p.getUUID();
        long[] cached = INV_RAD_CACHE.get(id);
        if (cached != null && now - cached[1] < RADIATION_SCAN_TTL_TICKS) return (int) cached[0];
        int v = (int) Math.round(scanInventoryRadiation(p) * 100.0);
        INV_RAD_CACHE.put(id, new long[]{v, now});
        pruneScanCache(INV_RAD_CACHE, now);
        return v;
    }

    private static boolean shouldTakeRadiationDamage(LivingEntity e) {
        // Removed or dead entities are never hurt.
        if (e.isRemoved() || !e.isAlive())
            return false;
        // Players are exempt when player damage is off, or in creative, in spectator or as
        // plutonium dragons; every other living entity qualifies.
        if (e instanceof Player p) {
            if (!by.TeldeNex.pud.config.ModConfig.radiationAffectsPlayers)
                return false;
            // 创造模式：不被辐射
            if (p.isCreative())
                return false;
            // 旁观模式：不被辐射
            if (p.isSpectator())
                return false;
            // 钚龙：不被辐射
            if (isPlutoniumDragon(p))
                return false;
        }
        // Non-player entities always qualify here; per-type immunity is applied later in
        // applyEntityRadiationConfig.
        return true;
    }

    /**
     * Checks the species only, not whether the player is currently a dragon; the public overload
     * and tryGrantFlight test isDragon first.
     */
    private static boolean isPlutoniumDragon(DragonStateHandler h) {
        return h.species() != null &&
                h.species().unwrapKey().map(k -> PLUTONIUM_DRAGON_ID.equals(k.identifier())).orElse(false);
    }

    // ==================== 公开API（委托给 RadiationManager）====================

    public static int getRadiationLevel(Player player) {
        // Returns the level kept by RadiationManager; every write of it in this class clamps it to
        // 100.
        return RadiationManager.getRadiationLevel(player);
    }

}
