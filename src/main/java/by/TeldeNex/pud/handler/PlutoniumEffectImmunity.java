/*
 * Grants protection to players recognised as plutonium dragons by PlutoniumDragonEvents. Effect
 * protection works at the Applicable stage: radiation-type effects from two radiation mods are
 * always blocked, and a set of vanilla negative effects is blocked only while the player's chunk
 * radiation is above zero. Damage protection works at LivingDamageEvent.Pre: lava and fire damage
 * are zeroed, and magic damage is zeroed only while the createnuclear radiation effect is active.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 钚-239 辐射效果免疫处理器
 *
 * 1. nuclear_radiation / createnuclear 的辐射类效果在 Applicable 时阻止应用
 * 2. 处于辐射区时，原版负面效果（虚弱、失明、缓慢等）在 Applicable 时阻止应用
 * 3. 免疫热伤害，以及带有 createnuclear:radiation 效果时的魔法伤害
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class PlutoniumEffectImmunity {

    private PlutoniumEffectImmunity() {}

    /**
     * Matches by substring. Any nuclear_radiation path containing "lung", "radiation" or
     * "pollution" matches, and so does any createnuclear path containing "radiation".
     */
    private static boolean isLinkedRadiationDebuff(Identifier id) {
        if (id == null) return false;
        String ns = id.getNamespace();
        String path = id.getPath();
        if (ns.equals("nuclear_radiation") &&
            (path.contains("lung") || path.contains("radiation") || path.contains("pollution"))) return true;
        if (ns.equals("createnuclear") && path.contains("radiation")) return true;
        return false;
    }

    /**
     * Plain identity check against the vanilla holders. The amplifier and duration of the effect
     * are not considered.
     */
    private static boolean isRadiationPenaltyEffect(Holder<net.minecraft.world.effect.MobEffect> holder) {
        return holder.is(MobEffects.WEAKNESS)
                || holder.is(MobEffects.UNLUCK)
                || holder.is(MobEffects.MINING_FATIGUE)
                || holder.is(MobEffects.SLOWNESS)
                || holder.is(MobEffects.BLINDNESS)
                || holder.is(MobEffects.NAUSEA)
                || holder.is(MobEffects.WITHER)
                || holder.is(MobEffects.HUNGER)
                || holder.is(MobEffects.POISON);
    }

    @SubscribeEvent
    public static void onEffectApplicable(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        var entity = event.getEntity();
        if (!(entity instanceof Player player)) return;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return;

        var instance = event.getEffectInstance();
        if (instance == null) return;
        var holder = instance.getEffect();

        // Effects without a registry key cannot be matched by identifier and are treated as not
        // linked.
        boolean linkedDebuff = holder.unwrapKey()
                .map(k -> isLinkedRadiationDebuff(k.identifier()))
                .orElse(false);
        boolean vanillaPenalty = isRadiationPenaltyEffect(holder);

        // Linked radiation debuffs are blocked wherever the player is, before the zone check is
        // reached.
        if (linkedDebuff) {
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }

        // 辐射区内阻止原版负面效果
        if (vanillaPenalty) {
            // The chunk lookup runs only for effects in the penalty list, so other effects never
            // query radiation data.
            if (isPlayerInAnyRadiationZone(player)) {
                event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        }
    }

    private static boolean isPlayerInAnyRadiationZone(Player player) {
        try {
            // Any radiation level above zero counts as being in a zone. A failed lookup counts as
            // no zone, which lets the effect apply.
            return RadiationChunkHandler.getChunkRadiationForPlayer(player) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 热损伤免疫 — LivingDamageEvent.Pre 层面:
     * 1. 免疫 LAVA + ON_FIRE + IN_FIRE 三类热伤害
     * 2. 免疫 Create Nuclear 辐射造成的魔法伤害
     */
    @SubscribeEvent
    public static void onLivingDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return;

        try {
            // 免疫所有热伤害（岩浆/火焰/着火）
            if (event.getSource().is(DamageTypes.LAVA) || event.getSource().is(DamageTypes.ON_FIRE)
                    || event.getSource().is(DamageTypes.IN_FIRE)) {
                // Setting the new damage to 0 keeps the event alive while the player takes no
                // damage.
                event.setNewDamage(0);
                return;
            }

            // 免疫 Create Nuclear 辐射伤害（魔法类型）
            if (event.getSource().is(DamageTypes.MAGIC)) {
                // Magic damage from any source is zeroed while the createnuclear:radiation effect
                // is present. Without that effect, magic damage passes through unchanged.
                boolean hasCnRad = false;
                var cnRadId = Identifier.fromNamespaceAndPath("createnuclear", "radiation");
                for (var inst : player.getActiveEffects()) {
                    var opt = inst.getEffect().unwrapKey();
                    if (opt.isPresent() && cnRadId.equals(opt.get().identifier())) {
                        hasCnRad = true;
                        break;
                    }
                }
                if (hasCnRad) {
                    event.setNewDamage(0);
                }
            }
        } catch (Throwable ignored) {}
    }

}
