/*
 * Buffs a player with five amplifier-scaled attribute bonuses while the effect lasts. Each is a
 * transient ADD_MULTIPLIED_BASE modifier with a fixed id, refreshed every 20 ticks by removing and
 * re-adding it. A player who is a dragon of a species other than "plutonium_dragon" has the
 * bonuses stripped on every tick. removeModifiers is public so the same ids can be cleared from
 * outside.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 过载-增幅（友方）：受益 Buff。
 * 根据放大器提升移速、近战伤害、飞行能力与龙技能伤害。
 *
 * 属性修改器在 applyEffectTick 中每 20 tick 刷新一次，确保 modifier 一定在效果存在期间生效。
 */
public class OverloadAllyEffect extends MobEffect {

    // 修改器标识：每次刷新先移除再添加
    private static final Identifier MOD_SPEED   = Pu_Dragon.res("ovl_ally_spd");
    /**
     * Each attribute gets its own fixed id so a refresh replaces its previous modifier instead of
     * stacking.
     */
    private static final Identifier MOD_ATK     = Pu_Dragon.res("ovl_ally_atk");
    private static final Identifier MOD_FLIGHT  = Pu_Dragon.res("ovl_ally_flt");
    private static final Identifier MOD_FLYING  = Pu_Dragon.res("ovl_ally_fly");
    private static final Identifier MOD_ABILITY = Pu_Dragon.res("ovl_ally_ablt");

    public OverloadAllyEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFFFB300);
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        // Non-players are ignored but keep the effect.
        if (!(entity instanceof ServerPlayer player)) return true;
        // 防禦性檢查：若玩家當前已不是同族（罕見場景），立即移除修改器
        if (isForeignDragon(player)) {
            removeModifiers(player);
            return true;
        }
        // 每 20 tick 刷新一次修改器，确保 effect 存在期间属性确被修改
        if (player.tickCount % 20 == 0) {
            // ADD_MULTIPLIED_BASE adds this fraction of the base value. Amplifier 0 gives +12%
            // speed, +15% attack, +12% flight, +15% ability damage; amplifier 2 gives +24%, +29%,
            // +24%, +25%.
            double speed      = 0.12 + 0.06 * amplifier;
            double attack     = 0.15 + 0.07 * amplifier;
            double flight     = 0.12 + 0.06 * amplifier;
            double abilityDmg = 0.15 + 0.05 * amplifier;
            addMod(player, Attributes.MOVEMENT_SPEED,       MOD_SPEED,   speed);
            addMod(player, Attributes.ATTACK_DAMAGE,        MOD_ATK,     attack);
            addMod(player, Attributes.FLYING_SPEED,         MOD_FLYING,  flight);
            // The dragon flight speed attribute reuses the flight value under its own id, guarded
            // because the player may lack it.
            AttributeInstance flightAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (flightAttr != null) {
                flightAttr.removeModifier(MOD_FLIGHT);
                flightAttr.addTransientModifier(new AttributeModifier(MOD_FLIGHT, flight, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            addMod(player, DSAttributes.DRAGON_ABILITY_DAMAGE,       MOD_ABILITY, abilityDmg);
        }
        // 低开销视觉提示
        if (player.tickCount % 30 == 0 && ModConfig.effectReflectFx) {
            ServerLevel sl = player.level();
            sl.sendParticles(ParticleTypes.FLAME,
                player.getX() + (sl.getRandom().nextDouble() - 0.5) * 1.2,
                player.getY() + sl.getRandom().nextDouble() * 1.8,
                player.getZ() + (sl.getRandom().nextDouble() - 0.5) * 1.2,
                2, 0.0, 0.02, 0.0, 0.0);
        }
        return true;
    }

    /** 移除本效果添加的全部修改器 */
    public static void removeModifiers(ServerPlayer player) {
        removeMod(player, Attributes.MOVEMENT_SPEED,       MOD_SPEED);
        removeMod(player, Attributes.ATTACK_DAMAGE,        MOD_ATK);
        removeMod(player, Attributes.FLYING_SPEED,         MOD_FLYING);
        AttributeInstance flightAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
        if (flightAttr != null) {
            flightAttr.removeModifier(MOD_FLIGHT);
        }
        removeMod(player, DSAttributes.DRAGON_ABILITY_DAMAGE,       MOD_ABILITY);
    }

    private static void addMod(ServerPlayer p, Holder<Attribute> attr, Identifier id, double val) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        // Removal comes first because AttributeInstance rejects adding a modifier whose id is
        // already present.
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, val, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static void removeMod(ServerPlayer p, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // 每 tick 都进入 applyEffectTick，便于 tickCount 驱动修改器刷新与节奏效果
        return true;
    }

    /**
     * True only for a dragon whose species key is not "plutonium_dragon". Non-dragons, a null
     * species and any thrown error count as not foreign, so those players keep the buff.
     */
    private static boolean isForeignDragon(ServerPlayer player) {
        try {
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            // A species with no registry key maps to null, which fails the equality check and so
            // counts as foreign.
            return opt.filter(h -> h.isDragon() && h.species() != null &&
                !Pu_Dragon.res("plutonium_dragon").equals(h.species().unwrapKey().map(k -> k.identifier()).orElse(null)))
                .isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
