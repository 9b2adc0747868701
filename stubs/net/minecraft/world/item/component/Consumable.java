// Stand-in for Minecraft's Consumable: eating time and on-consume effects; consuming feeds a player from the stack's food, applies the effects (server side) and uses up one item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

public record Consumable(float consumeSeconds, List<ConsumeEffect> onConsumeEffects) {
    public static Builder builder() { return new Builder(); }

    public int consumeTicks() { return (int) (consumeSeconds * 20.0F); }

    public InteractionResult startConsuming(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player && !player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
        if (consumeTicks() > 0) {
            entity.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        entity.setItemInHand(hand, onConsume(entity.level(), entity, stack));
        return InteractionResult.CONSUME;
    }

    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        // No eating sound, particles or statistics come from consuming here, though the game's
        // onConsume produces them.
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
        if (!level.isClientSide()) for (ConsumeEffect effect : onConsumeEffects) effect.apply(level, stack, entity);
        stack.consume(1, entity);
        return stack;
    }

    /** Eating takes the game's default 1.6 seconds. */
    public static class Builder {
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder onConsume(ConsumeEffect effect) { effects.add(effect); return this; }

        public Consumable build() { return new Consumable(1.6F, List.copyOf(effects)); }
    }
}
