package by.TeldeNex.pud.item;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.PuDragonAchievementHandler;
import by.TeldeNex.pud.radiation.RadiationManager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Radioactive food items.
 * 
 * They:
 * 1. Restore hunger (like normal food)
 * 2. Give Plutonium Dragons radiation energy and buffs
 * 3. Remove beneficial effects if player is not Plutonium Dragon
 * 4. Apply horrible effects (radiation, nausea, hunger) and increase radiation level
 */
public class RadiationFoodItem extends Item {
    public RadiationFoodItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true; // Always show enchantment glint
    }

    /**
     * Called when item is fully consumed (after eating animation).
     * Must call super to restore hunger.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Read before super, which uses up the stack: an emptied stack reads as air.
        Item eaten = stack.getItem();
        // Call super first to restore hunger and play eating effects
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);

        // Apply radiation effects only on server side
        if (!level.isClientSide() && livingEntity instanceof ServerPlayer player) {
            if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
                // PUD players gain energy from radioactive food (beneficial)
                Identifier itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(eaten);
                if (itemId != null) {
                    PuDragonAchievementHandler.onRadiationFoodEaten(player, itemId.getPath());
                }

                int energyValue = PlutoniumDragonEvents.getRadiationValue(eaten);
                if (energyValue > 0) {
                    int currentRad3 = RadiationManager.getRadiationLevel(player);
                    // Energy is half the value plus one. For example, 7 gives 4.
                    int addRad3 = Math.max(1, (energyValue / 2) + 1);
                    // The cap of 100 means no change when the pool is already full.
                    if (currentRad3 < 100) {
                        RadiationManager.setRadiationLevel(player, Math.min(100, currentRad3 + addRad3));
                    }

                    int duration = Math.min(Math.max(energyValue * 10, 100), 1200); // 5s - 60s
                    int amplifier = Math.min(energyValue / 6, 3); // Amplifier 0-3

                    // Resistance (damage reduction) - primary benefit
                    // Lower tier = Resistance I, Higher tier = Resistance II-III
                    player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, Math.max(0, amplifier - 1)));

                    // Absorption (extra health) for higher tiers
                    if (amplifier >= 2) {
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration * 2, amplifier - 2));
                    }

                    // Strength for highest tier
                    if (amplifier >= 3) {
                        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, duration, amplifier - 3));
                    }

                    // The message reports the nominal gain, even when the cap absorbed part of it.
                    player.sendOverlayMessage(Component.translatable("message.pud.food.energy", addRad3));
                }
                return result;
            } else {
                // Non-PUD players face horrible consequences
                int radiationValue = PlutoniumDragonEvents.getRadiationValue(eaten);
                if (radiationValue > 0) {

                    // Remove ALL beneficial effects for non-Plutonium players
                    player.removeEffect(MobEffects.STRENGTH);
                    player.removeEffect(MobEffects.RESISTANCE);
                    player.removeEffect(MobEffects.REGENERATION);
                    player.removeEffect(MobEffects.NIGHT_VISION);
                    player.removeEffect(MobEffects.HASTE);
                    player.removeEffect(MobEffects.SPEED);
                    player.removeEffect(MobEffects.GLOWING);
                    player.removeEffect(MobEffects.NAUSEA);

                    // Duration based on radiation value (more radiation = longer effects)
                    int duration = Math.min(radiationValue * 120, 6000); // 6-300 seconds (up to 5
                                                                         // minutes!)
                    int amplifier = Math.min(radiationValue / 4, 3); // 0-3 amplifier

                    // Radiation effect - always applied
                    player.addEffect(new MobEffectInstance(ModEffects.radiationHolder(), duration, amplifier));

                    // Increase radiation level
                    int currentRad = RadiationManager.getRadiationLevel(player);
                    // The increase is clamped to the room left below 100. It is zero or negative
                    // when the pool is already at or above 100, and the guard below then skips the
                    // write.
                    int increase = Math.min(radiationValue * 2, 100 - currentRad);
                    if (increase > 0) {
                        RadiationManager.setRadiationLevel(player, currentRad + increase);
                    }

                    // Stronger food adds nausea and hunger
                    if (radiationValue >= 5) {
                        // Nausea is removed above and then re-added here for values of 5 or more,
                        // so the order of the two steps matters.
                        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, Math.min(radiationValue * 100, 3000), 0));
                    }
                    if (radiationValue >= 10) {
                        // Only values of 10 or more add Hunger, reusing the Radiation effect's
                        // amplifier.
                        player.addEffect(new MobEffectInstance(MobEffects.HUNGER, Math.min(radiationValue * 100, 4000), amplifier));
                    }

                    // Warning message
                    player.sendOverlayMessage(Component.literal(Component.translatable("cmd.pud.text.201").getString() + radiationValue));
                }
            }
        }
        return result;
    }
}
