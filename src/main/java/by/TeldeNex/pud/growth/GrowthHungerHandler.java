/*
 * Once per second on the server, this compares each player's food level and saturation with the
 * values from the previous pass. While a plutonium dragon at growth stage 1 or higher is below max
 * health, it gives back a stage-scaled share of what was lost. A per-player FoodSample in a shared
 * concurrent map carries the last sample and a fractional food remainder between passes. The
 * sample is reset while the player is not that dragon and dropped on logout. The stage comes from
 * PlutoniumDragonGrowthHandler.getStageLevel, where -1 means not applicable.
 */
package by.TeldeNex.pud.growth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Частично компенсирует потерю сытости во время регенерации
 * пропорционально уровню роста дракона.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class GrowthHungerHandler {

    /**
     * Keyed by player UUID; entries are created on the first sampled tick and removed in onLogout.
     */
    private static final Map<UUID, FoodSample> SAMPLES = new ConcurrentHashMap<>();

    private GrowthHungerHandler() {}

    private static final class FoodSample {
        boolean init = false;
        int  foodLevel;
        float saturation;
        /**
         * Fractional food owed from earlier passes, kept so that small losses add up to whole food
         * points.
         */
        float foodCarry = 0f;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Runs once every 20 ticks, so each drop is measured over that window.
        if (sp.tickCount % 20 != 0) return;

        int stage = PlutoniumDragonGrowthHandler.getStageLevel(sp);
        FoodSample s = SAMPLES.computeIfAbsent(sp.getUUID(), k -> new FoodSample());

        // Clearing init makes the next valid pass only take a sample, so food lost while not a
        // plutonium dragon is never refunded.
        if (stage < 0) {
            s.init = false;
            return;
        }

        FoodData food = sp.getFoodData();
        int curFood = food.getFoodLevel();
        float curSat = food.getSaturationLevel();

        // The first pass after a reset has no previous sample to compare against.
        if (!s.init) {
            s.init = true;
            s.foodLevel = curFood;
            s.saturation = curSat;
            return;
        }

        // Частично возвращаем потерянное при регене.
        boolean healingPhase = sp.getHealth() < sp.getMaxHealth();
        if (healingPhase && stage > 0) {
            // Возврат сытости пропорционально стадии: стадия1=30%, стадия2=50%, стадия3=70%
            float factor = 0.1f + 0.2f * stage;
            // возвращаем часть потраченной saturation
            float satDrop = s.saturation - curSat;
            // Only drops between 0.01 and 3 are touched; for example, saturation 5.0 to 4.0 at
            // stage 2 gives a drop of 1.0 and is set to 4.0 + 1.0 * 0.5 = 4.5.
            if (satDrop > 0.01f && satDrop <= 3f) {
                food.setSaturation(curSat + satDrop * Math.min(1f, factor));
                // Re-read so that the stored sample is what FoodData actually holds after the set.
                curSat = food.getSaturationLevel();
            }
            // возвращаем часть потраченной hunger, накапливая дробный остаток
            int foodDrop = s.foodLevel - curFood;
            // Example at stage 1: each one-point drop adds 0.3; on the fourth such pass the carry
            // reaches 1.2, so one point is given and 0.2 is kept.
            if (foodDrop > 0 && foodDrop <= 2) {
                s.foodCarry += foodDrop * factor;
                if (s.foodCarry >= 1f) {
                    int give = (int) s.foodCarry;
                    s.foodCarry -= give;
                    food.setFoodLevel(Math.min(20, curFood + give));
                    curFood = food.getFoodLevel();
                }
            }
        }
        // Stored on every pass, healing or not, so the next comparison covers only the next 20
        // ticks.
        s.foodLevel = curFood;
        s.saturation = curSat;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SAMPLES.remove(event.getEntity().getUUID());
    }
}
