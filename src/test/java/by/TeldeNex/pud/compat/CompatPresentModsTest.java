/*
 * Runs the dragon mod in one shared test game with five other mods loaded, and checks each
 * mod-present path through chat commands, ticks and direct calls into those mods' APIs. The
 * extension is static, so every test works on the same player, world and radiation data. The
 * method after each test strips gear and inventory, ends effects, restores health, resets Dev's
 * radiation and moves the player back to the start. Order matters only at the ends: the team lock
 * test runs first, the tests with no @Order take JUnit's default middle place, and the Mekanism
 * chunk test and the nuke run last because they leave high radiation and a crater behind.
 */
package by.TeldeNex.pud.compat;

import static by.TeldeNex.pud.TestGame.asHuman;
import static by.TeldeNex.pud.TestGame.clearMobs;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.login;
import static by.TeldeNex.pud.TestGame.phase;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.radiation;
import static by.TeldeNex.pud.TestGame.shows;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import igentuman.nr.api.RadiationProfile;
import igentuman.nr.api.binding.Bindings;
import igentuman.nr.api.isotope.IsotopeStack;
import igentuman.nr.radiation.storage.NRAttachments;
import java.util.List;
import mekanism.api.radiation.IRadiationManager;
import mekanism.api.radiation.IRadiationSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With the other mods in the pack (pud.mods): each compat module's job on its mod-present path. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompatPresentModsTest {
    /**
     * Natural radiation is off, which the Mekanism test relies on when it takes Mekanism's
     * radiation as the only source of the dragon's gain.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("plutonium_projectile:1")
            .mods("createnuclear,mekanism,nuclear_radiation,ftbchunks,ftbteams").noNaturalRadiation().ticks(2).pastEntrance();

    @AfterEach
    void clean() {
        clearMobs();
        // Equipment slots and inventory slots are emptied separately, because tests fill both:
        // armor commands fill the slots, and added stacks land in the inventory.
        for (EquipmentSlot slot : EquipmentSlot.values()) player().setItemSlot(slot, ItemStack.EMPTY);
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) player().getInventory().setItem(i, ItemStack.EMPTY);
        player().removeAllEffects();
        player().setHealth(player().getMaxHealth());
        // The reset runs by player name, so it reaches Dev whether a test left them as a human or
        // as a dragon.
        host().command("/pud radiation reset Dev");
        standAt(0.5, 0.5);
        // In the stub LivingEntity a hit opens a 20-tick invulnerability window, so 25 ticks
        // outlast it and the next test's first damage lands in full.
        host().tick(25);
        host().output();
    }

    @Test
    void theLoginSaysWhichNuclearModsAreSupported() {
        // containsAll lets these two lines sit anywhere among the other login lines, and the whole
        // list goes into the failure message.
        assertTrue(login().containsAll(List.of("Create Nuclear support is active", "Nuclear Radiation support is active")), login().toString());
    }

    @Test
    void theOtherModsProtectiveGearAddsToAHumansRadiationProtection() {
        // The three pieces of gear come from different mods, so each counts toward protection in
        // its own way: 0.45 × 0.75 × 0.75 = 0.253 leaves 74.7%.
        asHuman(() -> {
            host().command("/item replace entity @s armor.head with createnuclear:white_anti_radiation_helmet");
            host().command("/item replace entity @s armor.chest with createnuclear:red_anti_radiation_chestplate");
            host().command("/item replace entity @s armor.legs with nuclear_radiation:hazmat_leggings");
            host().command("/item replace entity @s armor.feet with mekanism:hazmat_boots");
            host().tick(200); // the protection is cached for 200 ticks
            // 1 - (1 - 0.55 for two Create Nuclear pieces) x (1 - 0.25 for one hazmat piece) x (1 - 0.25 for one Mekanism piece)
            assertTrue(shows(host().command("/pud radiation check"), "Radiation protection: 74.7%"));
        });
    }

    @Test
    void theOtherModsRadioactiveItemsAndBlocksIrradiateAHuman() {
        assertTrue(PlutoniumDragonEvents.isRadioactiveItem(item("createnuclear:uranium_rod"))); // registered at server start
        asHuman(() -> {
            player().getInventory().add(new ItemStack(item("mekanism:pellet_plutonium"), 10));
            // ~1 ~ ~ puts the barrel one block east of the player, so it sits close enough to
            // count as a nearby block.
            host().command("/setblock ~1 ~ ~ mekanism:radioactive_waste_barrel");
            host().tick(20);
            List<String> check = host().command("/pud radiation check");
            // For blocks the test only checks that the reading is not zero; it checks no exact
            // value.
            assertTrue(shows(check, "Items: 1.00") && !shows(check, "Blocks: 0.00"), check.toString()); // 10 x 10 / 100
            // The barrel is taken away here because the clean-up after each test resets the player
            // but not the blocks.
            host().command("/setblock ~1 ~ ~ minecraft:air");
        });
    }

    @Test
    void aPlutoniumDragonEatsTheOtherModsRadioactiveItems() {
        // Eating one takes 32 ticks (it has no use time of its own); from phase 1 they hold one radiation interval, in which
        // the item held adds 1.
        player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item("nuclear_radiation:uranium_ingot"))); // by the nuclear_radiation:uranium* prefix
        // Each bite is measured from a reading taken just before it, so the gains of earlier bites
        // stay out of the expected sum.
        phase(1);
        int before = radiation();
        host().use();
        // The uranium ingot is worth 6, plus the 1 that the held item adds during the one
        // radiation interval the 32-tick bite spans.
        assertEquals(before + 6 + 1, radiation());
        assertTrue(shows(host().output(), "+6 radiation energy"));
        player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item("mekanism:pellet_polonium")));
        phase(1);
        before = radiation();
        host().use();
        assertEquals(before + 14 + 1, radiation());
        assertTrue(player().getMainHandItem().isEmpty()); // eaten
        // The barrel is the same block item the earlier test placed, and here it shows the
        // difference between a plain use and a use while sneaking.
        player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item("mekanism:radioactive_waste_barrel")));
        host().use(); // a block item is kept for placing
        assertEquals(1, player().getMainHandItem().getCount());
        phase(1);
        before = radiation();
        host().key("sneak+use"); // and eaten while sneaking
        assertEquals(before + 14 + 1, radiation());
        assertTrue(player().getMainHandItem().isEmpty());
    }

    @Test
    void radiationDamageOfTheOtherModsIsLoweredByTheProtectionEnchantment() {
        asHuman(() -> {
            host().command("/item replace entity @s armor.head with nuclear_radiation:hazmat_helmet[enchantments={\"pu_dragon:radiation_protection\":4}]"); // protection 0.6
            player().setHealth(20);
            host().command("/damage @s 10 minecraft:magic");
            // 20 − 10 = 10: the full 10 points land, so protection 4 does nothing without the
            // effect.
            assertEquals(10, player().getHealth(), 1e-4); // magic damage without Create Nuclear's radiation is not lowered
            // The effect lasts 60 seconds, so it stays active through the whole loop below.
            host().command("/effect give @s createnuclear:radiation 60");
            // Magic and lung cancer use 0.85: 10 × (1 − 0.51) = 4.9; Mekanism's radiation uses
            // 0.9: 10 × (1 − 0.54) = 4.6.
            for (String[] hit : new String[][] {{"minecraft:magic", "4.9"}, {"mekanism:radiation", "4.6"}, {"nuclear_radiation:lung_cancer", "4.9"}}) {
                player().setHealth(20);
                // Health is refilled and 25 ticks pass before each hit, so the invulnerability
                // window of the last hit has closed and each row is measured from 20.
                host().tick(25);
                host().command("/damage @s 10 " + hit[0]);
                assertEquals(20 - Float.parseFloat(hit[1]), player().getHealth(), 1e-4, hit[0]); // 10 x (1 - 0.6 x 0.85 or 0.9)
            }
        });
    }

    @Test
    void aPlutoniumDragonShedsCreateNuclearRadiation() {
        // The same effect lands on a human, so the refusal on the next line comes from the dragon
        // form and not from the effect itself.
        asHuman(() -> host().command("/effect give @s createnuclear:radiation 60"));
        assertTrue(shows(host().command("/effect give @s createnuclear:radiation 60"), "Unable to apply this effect")); // a dragon takes none
        float health = player().getHealth();
        host().command("/damage @s 10 minecraft:magic");
        assertEquals(health, player().getHealth()); // its magic damage does not hurt a dragon
        player().setRemainingFireTicks(100);
        // After 20 ticks the 100 fire ticks are at 0 and not at 80, so the fire was cleared and
        // did not just count down; the effect given while human is gone too.
        host().tick(20);
        assertFalse(player().hasEffect(BuiltInRegistries.MOB_EFFECT.get(Identifier.parse("createnuclear:radiation")).orElseThrow()));
        assertEquals(0, player().getRemainingFireTicks());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1) // late: it leaves the dragon's radiation high
    void mekanismGetsTheChunkRadiationAsSourcesAndItsRadiationReachesAHuman() {
        // 1000 / 16 = 62.5, rounded down to chunk 62 on both axes.
        BlockPos centre = new BlockPos(1000, 64, 1000); // chunk 62, 62
        RadiationWorldData.get(level()).setChunkRadiation(centre, 100);
        assertTrue(tickUntil(101, () -> !IRadiationManager.INSTANCE.getRadiationSources(level(), 62, 62).isEmpty())); // pushed every 100 ticks
        List<IRadiationSource> sources = IRadiationManager.INSTANCE.getRadiationSources(level(), 62, 62);
        assertEquals(centre, sources.get(0).getPosition());
        assertEquals(0.2, sources.get(0).getMagnitude(), 1e-9); // 100 x 0.002

        RadiationWorldData.get(level()).setChunkRadiation(centre, 0); // Mekanism's source stays until the next push
        standAt(1000.5, 1000.5);
        asHuman(() -> {
            host().command("/pud radiation set Dev 0");
            // 40 ticks give the dragon time to take in Mekanism's radiation after its own reading
            // was set to 0.
            host().tick(40);
            assertTrue(radiation() > 0); // Mekanism's radiation here is the only source
        });
        // With the chunk at 0, the next push within 100 ticks empties Mekanism's sources, so the
        // nuke test after this one finds none there.
        assertTrue(tickUntil(100, () -> IRadiationManager.INSTANCE.getRadiationSources(level(), 62, 62).isEmpty()));
    }

    @Test
    void nuclearRadiationGetsTheModsIsotopesAndADragonsAmbientDoseIsZeroed() {
        // The mod's own uranium ingot and portal frame are registered with Nuclear Radiation as
        // radiation profiles; only the first isotope stack of each is checked.
        IsotopeStack ingot = ((RadiationProfile) Bindings.getItem(Pu_Dragon.res("uranium_ingot"))).getStacks().get(0);
        assertEquals("u_238", ingot.getIsotope().getId());
        assertEquals(800.0, ingot.getAmount());
        assertEquals(150.0, ((RadiationProfile) Bindings.getBlock(Pu_Dragon.res("radiation_portal_frame"))).getStacks().get(0).getAmount());

        player().getData(NRAttachments.ENTITY_RADIATION).setSvPerHourAmbient(2.5); // as Nuclear Radiation's own tick would
        host().tick(20);
        // 20 ticks are enough for the 2.5 Sv/h ambient dose to be set back to 0.0 on the dragon.
        assertEquals(0.0, player().getData(NRAttachments.ENTITY_RADIATION).getSvPerHourAmbient());
        assertTrue(shows(host().command("/effect give @s nuclear_radiation:lung_pollution 60"), "Unable to apply this effect"));
    }

    @Test
    @Order(1)
    void aTeammateIsToldOfALock() {
        // Mate stands 6 blocks north of Dev in creative, and the zombie is summoned 12 blocks
        // south, so only the zombie is in front of the cast.
        ServerPlayer mate = join("Mate", 0.5, -6.5, GameType.CREATIVE);
        host().command("/ftbteams join blue");
        host().command("/ftbteams join blue Mate");
        summon("minecraft:zombie", "~ ~ ~12");
        host().cast("plutonium_projectile", 10);
        // The test waits up to 60 ticks for Mate to receive a line that starts with "Dev locked on
        // ", which shows that the lock message reaches a teammate.
        assertTrue(tickUntil(60, () -> mate.receivedMessages().stream().map(m -> m.text().getString()).anyMatch(t -> t.startsWith("Dev locked on "))));
        // The projectile effect tag and the team membership are dropped here, so later tests start
        // without either.
        host().command("/tag @s remove pu_dragon_projectile_fx");
        host().command("/ftbteams leave");
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: the blast's aftermath
    void aChunkClaimedByAnotherTeamSurvivesTheBlast() {
        // 2000 / 16 = 125, so the claim covers x 2000 to 2015 and z 0 to 15.
        standAt(2000.5, 0.5); // chunk 125, 0: x 2000..2015, z 0..15
        host().command("/ftbteams join red");
        host().command("/ftbchunks claim");
        host().command("/ftbteams leave"); // the claim is red's, and Dev is in no team now
        host().command("/pud nuke");
        // x 1997 is three blocks west of the claim's edge at 2000, while x 2003, z 3 lies inside
        // the claim; both checks read height 63.
        assertTrue(tickUntil(200, () -> level().getBlockState(new BlockPos(1997, 63, 0)).isAir())); // the crater took the ground outside the claim
        assertTrue(level().getBlockState(new BlockPos(2003, 63, 3)).is(Blocks.GRASS_BLOCK));
    }

    private static net.minecraft.world.item.Item item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }
}
