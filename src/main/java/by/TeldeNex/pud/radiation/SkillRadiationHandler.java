/*
 * When a player who is a plutonium dragon damages a living entity with dragon breath or true
 * damage, the target is irradiated through RadiationHelper at a strength taken from the caster's
 * radiation_breath level. onLivingDamage runs its checks in order (server side, player source,
 * species, damage type) and only then reads the ability level and irradiates.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Обработчик скиллов, связанных с радиацией.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class SkillRadiationHandler {

    private SkillRadiationHandler() {}

    /**
     * Урон от дыхания дракона или true_damage плутониевого дракона облучает цель;
     * сила зависит от уровня "radiation_breath".
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!((Object) event.getEntity() instanceof LivingEntity target)) return;
        // Client-side damage events stop here, so irradiation only happens on the server.
        if (target.level().isClientSide()) return;

        // урон наносит игрок (через скилл/дыхание/true_damage)
        if (!(event.getSource().getEntity() instanceof ServerPlayer caster)) return;

        // Только плутониевый дракон.
        if (!isPlutoniumDragon(caster)) return;
        // The damage type is checked after the species, so other sources of damage from a
        // plutonium dragon do not irradiate.
        if (!isRadiationLinked(event)) return;

        int level = SkillEffectHandler.getAbilityLevel(caster, "radiation_breath");
        // Any level below 1 becomes 1, so level 0 still irradiates at strength 1, while level 3
        // passes 3; the 200 is the same for every hit.
        RadiationHelper.irradiate(target, caster, Math.max(1, level), 200);
    }

    /**
     * Урон типа dragonsurvival:dragon_breath или pu_dragon:true_damage.
     */
    private static boolean isRadiationLinked(LivingDamageEvent.Pre event) {
        // A damage type that has no registry key counts as unlinked.
        ResourceKey<DamageType> key = event.getSource().typeHolder().unwrapKey().orElse(null);
        if (key == null) return false;
        Identifier rl = key.identifier();

        // The namespace and the path must both match one of the two pairs.
        return ("dragonsurvival".equals(rl.getNamespace()) && "dragon_breath".equals(rl.getPath()))
                || ("pu_dragon".equals(rl.getNamespace()) && "true_damage".equals(rl.getPath()));
    }

    /** Игрок — дракон вида plutonium_dragon. */
    private static boolean isPlutoniumDragon(ServerPlayer player) {
        // The result is false when the player has no dragon state, is not a dragon, or has no
        // species.
        return DragonStateProvider.getOptional(player)
                .map(h -> h.isDragon() && h.species() != null
                        && h.species().unwrapKey()
                                .map(k -> Pu_Dragon.res("plutonium_dragon").equals(k.identifier()))
                                .orElse(false))
                .orElse(false);
    }
}
