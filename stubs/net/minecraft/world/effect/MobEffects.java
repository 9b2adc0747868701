// Stand-in for Minecraft's MobEffects: the vanilla effects the mod names, registered in BuiltInRegistries.MOB_EFFECT (minecraft: ids), with their attribute modifiers and periodic ticks.
package net.minecraft.world.effect;

import java.util.function.BiPredicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Holds only the effects listed here; the game registers many more, such as levitation and water
 * breathing.
 */
public class MobEffects {
    public static final Holder<MobEffect> SPEED = modifying("speed", MobEffectCategory.BENEFICIAL, Attributes.MOVEMENT_SPEED, 0.2, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> SLOWNESS = modifying("slowness", MobEffectCategory.HARMFUL, Attributes.MOVEMENT_SPEED, -0.15, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> HASTE = modifying("haste", MobEffectCategory.BENEFICIAL, Attributes.ATTACK_SPEED, 0.1, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> MINING_FATIGUE = modifying("mining_fatigue", MobEffectCategory.HARMFUL, Attributes.ATTACK_SPEED, -0.1, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> STRENGTH = modifying("strength", MobEffectCategory.BENEFICIAL, Attributes.ATTACK_DAMAGE, 3.0, Operation.ADD_VALUE);
    public static final Holder<MobEffect> WEAKNESS = modifying("weakness", MobEffectCategory.HARMFUL, Attributes.ATTACK_DAMAGE, -4.0, Operation.ADD_VALUE);
    public static final Holder<MobEffect> HEALTH_BOOST = modifying("health_boost", MobEffectCategory.BENEFICIAL, Attributes.MAX_HEALTH, 4.0, Operation.ADD_VALUE);
    /**
     * This absorption lasts its full duration; the game's absorption also ticks every tick and
     * ends once the absorption health runs out.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (amplifier + 1)));
        }
    }.addAttributeModifier(Attributes.MAX_ABSORPTION, id("effect.absorption"), 4.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> JUMP_BOOST = plain("jump_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> NAUSEA = plain("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> RESISTANCE = plain("resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = plain("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> INVISIBILITY = plain("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = plain("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = plain("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> GLOWING = plain("glowing", MobEffectCategory.NEUTRAL);
    /**
     * No luck modifier is added here; the game's unluck lowers the luck attribute by 1 per level.
     */
    public static final Holder<MobEffect> UNLUCK = plain("unluck", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = ticking("regeneration", MobEffectCategory.BENEFICIAL, every(50),
            (level, entity, amplifier) -> { if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F); });
    public static final Holder<MobEffect> POISON = ticking("poison", MobEffectCategory.HARMFUL, every(25),
            (level, entity, amplifier) -> { if (entity.getHealth() > 1.0F) entity.hurtServer(level, entity.damageSources().magic(), 1.0F); });
    public static final Holder<MobEffect> WITHER = ticking("wither", MobEffectCategory.HARMFUL, every(40),
            (level, entity, amplifier) -> entity.hurtServer(level, entity.damageSources().wither(), 1.0F));
    public static final Holder<MobEffect> HUNGER = ticking("hunger", MobEffectCategory.HARMFUL, (duration, amplifier) -> true,
            (level, entity, amplifier) -> { if (entity instanceof Player p) p.causeFoodExhaustion(0.005F * (amplifier + 1)); });
    public static final Holder<MobEffect> SATURATION = ticking("saturation", MobEffectCategory.BENEFICIAL, (duration, amplifier) -> duration >= 1,
            (level, entity, amplifier) -> { if (entity instanceof Player p) p.getFoodData().eat(amplifier + 1, 1.0F); });

    /** An effect's tick action (the effect stays on). */
    @FunctionalInterface
    private interface TickAction {
        void apply(ServerLevel level, LivingEntity entity, int amplifier);
    }

    /** Effect colours only matter to drawing, which is not rebuilt, so they are given as 0. */
    private static Holder<MobEffect> plain(String name, MobEffectCategory category) { return register(name, new MobEffect(category, 0)); }

    /** An effect whose only work is one attribute modifier (per level), with the id effect.NAME. */
    private static Holder<MobEffect> modifying(String name, MobEffectCategory category, Holder<Attribute> attribute, double amount, Operation operation) {
        return register(name, new MobEffect(category, 0).addAttributeModifier(attribute, id("effect." + name), amount, operation));
    }

    /** An effect that runs its action on the ticks {@code when} picks (from the remaining duration and the amplifier). */
    private static Holder<MobEffect> ticking(String name, MobEffectCategory category, BiPredicate<Integer, Integer> when, TickAction action) {
        return register(name, new MobEffect(category, 0) {
            @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return when.test(duration, amplifier); }
            @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
                action.apply(level, entity, amplifier);
                return true;
            }
        });
    }

    /** Every {@code base >> amplifier} ticks (each tick once that reaches 0), as the game's periodic effects run. */
    private static BiPredicate<Integer, Integer> every(int base) {
        return (duration, amplifier) -> {
            int k = base >> amplifier;
            return k <= 0 || duration % k == 0;
        };
    }

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), effect);
    }
}
