package by.TeldeNex.pud.item;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.radiation.RadiationManager;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Enhanced Plutonium food item for Plutonium Dragons who need energy.
 * Works like regular food - just eat and get effects!
 * 
 * Effects when eaten by Plutonium Dragon:
 * - Gives resistance effects based on the food's radiation value
 * - Provides energy bonus
 * 
 * Effects when eaten by other players:
 * - Removes beneficial effects
 * - Causes hunger and weakness
 * - Increases radiation level
 */
public class RadiationEdibleItem extends Item {
    public RadiationEdibleItem(Properties properties, FoodProperties food) {
        super(properties.food(food));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    // Called when item is fully consumed
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Read before super, which uses up the stack: an emptied stack reads as air.
        Item eaten = stack.getItem();
        // Call super first to ensure hunger is restored
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);

        // The base call runs first so hunger restoration and stack shrinking happen even when
        // nothing below applies.
        if (!level.isClientSide() && livingEntity instanceof ServerPlayer player) {
            int radValue = PlutoniumDragonEvents.getRadiationValue(eaten);

            if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
                // === BENEFICIAL EFFECTS FOR PLUTONIUM DRAGON ===

                // Achievement: Radioactive Empowerment
                String itemKey = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(eaten) != null ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(eaten).getPath()
                        : "";
                if (!itemKey.isEmpty()) {
                    by.TeldeNex.pud.handler.PuDragonAchievementHandler.onRadiationFoodEaten(player, itemKey);
                }

                // Radiation acts as energy for the dragon
                if (radValue > 0) {
                    int rad = RadiationManager.getRadiationLevel(player);
                    // Energy is at least 1, although this branch already requires radValue > 0.
                    int energyGain = Math.max(1, radValue);
                    // The pool is capped at 100. At 95 with a gain of 10, the level becomes 100;
                    // at 100 it is left untouched.
                    if (rad < 100) {
                        RadiationManager.setRadiationLevel(player, Math.min(100, rad + energyGain));
                    }
                    player.sendOverlayMessage(Component.translatable("message.pud.food.energy", energyGain));
                }

                // The duration is clamped to 100..1200 ticks. For example, radValue 3 gives 100
                // and radValue 50 gives 500.
                int duration = Math.min(Math.max(radValue * 10, 100), 1200);
                int amplifier = Math.min(radValue / 6, 3);

                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, Math.max(0, amplifier - 1)));
                if (amplifier >= 2) {
                    // Absorption lasts twice the base duration.
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration * 2, amplifier - 2));
                }
                if (amplifier >= 3) {
                    player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, duration, amplifier - 3));
                }

                // The dragon branch returns early so the non-dragon penalties can never apply.
                return result;
            } else {
                // === HARMFUL EFFECTS FOR OTHER PLAYERS ===
                if (radValue > 0) {
                    // Remove beneficial effects for non-Plutonium players
                    player.removeEffect(MobEffects.STRENGTH);
                    player.removeEffect(MobEffects.RESISTANCE);
                    player.removeEffect(MobEffects.REGENERATION);
                    player.removeEffect(MobEffects.NIGHT_VISION);
                    player.removeEffect(MobEffects.HASTE);
                    player.removeEffect(MobEffects.SPEED);
                    player.removeEffect(MobEffects.GLOWING);
                    player.removeEffect(MobEffects.NAUSEA);

                    // Add negative effects
                    int duration = Math.min(radValue * 120, 6000);
                    int amplifier = Math.min(radValue / 4, 3);

                    player.addEffect(new MobEffectInstance(MobEffects.HUNGER, duration, amplifier));
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, amplifier));

                    int rad = RadiationManager.getRadiationLevel(player);
                    // Adds a quarter of radValue, but at least 1, capped at 100. For example, 10
                    // at level 98 gives 100.
                    RadiationManager.setRadiationLevel(player, Math.min(100, rad + Math.max(1, radValue / 4)));
                }
            }
        }
        return result;
    }

    // Radioactive food tooltip
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> consumer, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltipDisplay, consumer, flag);
        // These tooltip lines are added on every stack, whoever holds it.
        consumer.accept(Component.translatable("item.pud.tooltip.radioactive_food"));
        consumer.accept(Component.translatable("item.pud.tooltip.radioactive_food.desc"));
    }
}
