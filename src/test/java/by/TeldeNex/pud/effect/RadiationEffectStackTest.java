package by.TeldeNex.pud.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import by.TeldeNex.pud.DragonTestHost;
import by.TeldeNex.pud.radiation.RadiationHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Issue 4: each RadiationHelper.irradiate raises the radiation effect one amplifier (to 4) and lengthens it by 20 ticks. */
class RadiationEffectStackTest {

    @Test
    void irradiateStacksTheRadiationEffect() {
        DragonTestHost t = new DragonTestHost();
        try {
            LivingEntity zombie = t.zombie("~5 ~ ~");
            RadiationHelper.irradiate(zombie, t.player, 2, 20); // duration: max(60, 20) + 2 x 40
            assertEffect(zombie, 0, 140);
            t.host.tick(10);
            RadiationHelper.irradiate(zombie, t.player, 1, 60); // max(130 left, 100) + 20
            assertEffect(zombie, 1, 150);
            RadiationHelper.irradiate(zombie, t.player, 5, 200); // max(150, 400) + 20
            assertEffect(zombie, 2, 420);
            for (int i = 0; i < 3; i++) RadiationHelper.irradiate(zombie, t.player, 1, 60);
            assertEffect(zombie, 4, 480);
        } finally {
            t.host.stop();
        }
    }

    private static void assertEffect(LivingEntity e, int amplifier, int duration) {
        MobEffectInstance rad = e.getEffect(ModEffects.radiationHolder());
        assertEquals(amplifier + "/" + duration, rad.getAmplifier() + "/" + rad.getDuration());
    }
}
