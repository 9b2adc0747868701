/*
 * Gives a chance of a bonus item drop when a player who is a plutonium dragon kills a monster on
 * the server. onLivingDeath filters the death by level, victim category and killer. It then rolls
 * the 35% chance, asks getRandomEntityDrop for a weighted item stack, and hands it to spawnDrop to
 * place in the world.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.registry.ModItems;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "pu_dragon")
public class EntityDropHandler {
    /**
     * Applied once per qualifying kill before the item roll, so for example a plutonium crystal
     * drops with overall odds of 0.35 × 0.01 = 0.0035.
     */
    private static final double DRAGON_DROP_CHANCE = 0.35;



    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        
        if (event.getEntity() instanceof Player) return;
        
        LivingEntity entity = event.getEntity();
        // Only entity types in the MONSTER category qualify; animals, water creatures and the like
        // never drop.
        if (entity.getType().getCategory() != MobCategory.MONSTER) return;
        
        DamageSource source = event.getSource();
        // The damage source's attributed entity must be a player, and that player must be a
        // plutonium dragon.
        if (!(source.getEntity() instanceof Player killer)) return;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(killer)) return;
        
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (random.nextDouble() < DRAGON_DROP_CHANCE) {
            ItemStack drop = getRandomEntityDrop(random);
            // An empty stack is never spawned.
            if (!drop.isEmpty()) {
                spawnDrop(level, entity, drop);
            }
        }
    }

    private static void spawnDrop(ServerLevel level, LivingEntity entity, ItemStack stack) {
        ItemEntity itemEntity = new ItemEntity(level, entity.getX(), entity.getY() + 0.5, entity.getZ(), stack);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Horizontal velocity falls in [-0.075, 0.075) and upward velocity in [0, 0.1), giving a
        // small random pop.
        itemEntity.setDeltaMovement((r.nextDouble() - 0.5) * 0.15, r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.15);
        level.addFreshEntity(itemEntity);
    }

    private static ItemStack getRandomEntityDrop(ThreadLocalRandom random) {
        // A single roll is checked against cumulative bands, each item taking the gap from the
        // previous bound: crystal 1%, radiation ingot 2%, activator 3%, essence 4%, uranium ingot
        // 5%, shard 7%, raw uranium 13%, carrot 15%, berry 15%, cookie the remaining 35%. For
        // example, a roll of 0.12 gives 1–2 uranium ingots.
        double roll = random.nextDouble();
        if (roll < 0.01) return new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get(), 1);
        if (roll < 0.03) return new ItemStack(ModItems.RADIATION_INGOT.get(), 1);
        if (roll < 0.06) return new ItemStack(ModItems.RADIATION_ACTIVATOR.get(), 1);
        if (roll < 0.10) return new ItemStack(ModItems.RADIATION_ESSENCE.get(), 1);
        // nextInt(n) is exclusive, so 1 + nextInt(2) yields 1 or 2 and 1 + nextInt(3) yields 1 to
        // 3.
        if (roll < 0.15) return new ItemStack(ModItems.URANIUM_INGOT.get(), 1 + random.nextInt(2));
        if (roll < 0.22) return new ItemStack(ModItems.RADIATION_SHARD.get(), 1 + random.nextInt(3));
        if (roll < 0.35) return new ItemStack(ModItems.RAW_URANIUM.get(), 1 + random.nextInt(2));
        if (roll < 0.50) return new ItemStack(ModItems.GLOWING_CARROT.get(), 1);
        if (roll < 0.65) return new ItemStack(ModItems.RADIATION_BERRY.get(), 1 + random.nextInt(2));
        return new ItemStack(ModItems.URANIUM_COOKIE.get(), 1);
    }
}
