/*
 * Runs /pud commands through host().command as the shared test player and compares the returned
 * lines with text built by t(). It then reads back the state each command touched: radiation,
 * effects, flight, advancements, chunk radiation, config fields, and the TOML and JSON files on
 * disk. The player starts as a plutonium dragon with permission level 4. asHuman wraps the steps
 * that need a human, and clearRadiation resets radiation as a human because a dragon's radiation
 * cannot fall. All tests share one game, so each one puts back the growth, flight, effects and
 * levels it changes.
 */
package by.TeldeNex.pud.command;

import static by.TeldeNex.pud.TestGame.asHuman;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.PuLogger;
import by.TeldeNex.pud.client.RadiationNoiseOverlay;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModDimensions;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Each /pud subcommand group typed as the player at the start, checked against the state it reads and changes. */
class ModCommandsTest {
    /**
     * Brigadier's parse error when no child node accepts the next word. A /pud branch the source
     * may not use is not matched, so a non-operator gets this message rather than a separate
     * permission error.
     */
    private static final String REFUSED = "Incorrect argument for command";
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    private static List<String> cmd(String line) { return host().command(line); }

    /**
     * Resolves a translation key with its arguments and strips every § together with the character
     * after it, so lines compare as plain text.
     */
    private static String t(String key, Object... args) { return Component.translatable(key, args).getString().replaceAll("§.", ""); }

    /**
     * On failure, the message shows the whole output, which tells what the command printed
     * instead.
     */
    private static void has(List<String> out, String line) { assertTrue(out.contains(line), "no '" + line + "' in " + out); }

    /** A plutonium dragon's radiation is never lowered: reset it as a human (it also lengthens the mod's own effects). */
    private static void clearRadiation() { asHuman(() -> RadiationManager.resetRadiation(player())); }

    /**
     * Adds up stack sizes of the item across every inventory slot, so a give that merges into an
     * existing stack still counts as one more.
     */
    private static int count(Item item) {
        int n = 0;
        for (int i = 0; i < player().getInventory().getContainerSize(); i++)
            if (player().getInventory().getItem(i).is(item)) n += player().getInventory().getItem(i).getCount();
        return n;
    }

    /**
     * Parses the server TOML from disk on each call, with try-with-resources closing the reader.
     * What it returns reflects the last save, not the in-memory ModConfig fields.
     */
    private static Config serverToml() throws IOException {
        try (Reader r = Files.newBufferedReader(Path.of("serverconfig/PU Dragon/pu_dragon_server.toml"))) {
            return TomlFormat.instance().createParser().parse(r);
        }
    }

    @Test
    void statsAndInfoShowTheDragonsRadiationAndFlight() {
        RadiationManager.setRadiationLevel(player(), 100); // a plutonium dragon's radiation can only rise
        // Flight is off only while the two commands run, and it is restored before any assertion,
        // so a failed check cannot leave it off.
        FlightData.getData(player()).hasFlight = false;
        List<String> stats = cmd("/pud stats");
        List<String> info = cmd("/pud info");
        FlightData.getData(player()).hasFlight = true;
        clearRadiation();
        has(stats, t("cmd.pud.text.70"));
        has(stats, t("cmd.pud.text.71") + "100 / 100");
        has(stats, t("cmd.pud.text.72") + t("cmd.pud.text.74"));
        has(info, t("cmd.pud.text.32") + t("cmd.pud.text.33"));
        has(info, t("cmd.pud.text.35") + "100 / 100");
        has(info, t("cmd.pud.text.39") + t("cmd.pud.text.41"));
    }

    @Test
    void achievementsAndProgressReadAdvancementsCountersAndGrowth() {
        AdvancementHolder blast = host().server().getAdvancements().get(Pu_Dragon.res("nuclear_blast"));
        // Every remaining criterion of nuclear_blast is awarded so it shows as done; the
        // uranium-ore advancement is left untouched as the not-done case.
        for (String c : player().getAdvancements().getOrStartProgress(blast).getRemainingCriteria()) player().getAdvancements().award(blast, c);
        // A nuke count of 10 matches the goal printed below as 10 / 10.
        player().getPersistentData().putInt("pu_dragon_nuke_count", 10);
        double growth = DragonStateProvider.getData(player()).getGrowth();
        // Growth 0.5 is printed in the progress output as 50% / 100%.
        DragonStateProvider.getData(player()).setGrowth(player(), 0.5);
        List<String> achievements = cmd("/pud achievements");
        List<String> progress = cmd("/pud progress");
        DragonStateProvider.getData(player()).setGrowth(player(), growth); // growth raises skill levels that lengthen effects
        has(achievements, "✔ " + blast.value().display().get().getTitle().getString());
        has(achievements, "✘ " + host().server().getAdvancements().get(Pu_Dragon.res("mine_uranium_ore")).value().display().get().getTitle().getString());
        has(progress, "✔ " + t("cmd.pud.text.49"));
        has(progress, "✘ " + t("cmd.pud.text.45"));
        has(progress, t("cmd.pud.text.56") + "10 / 10" + t("cmd.pud.text.57"));
        has(progress, t("cmd.pud.text.59") + "50% / 100%");
    }

    @Test
    void debugQuantumQuantumizesForTheGivenSecondsWithinRange() {
        clearRadiation();
        player().removeEffect(ModEffects.quantumizedHolder());
        // 3601 is one over the argument's limit of 3600, so the parser rejects it before the
        // command runs and no effect is applied.
        assertEquals("Integer must not be more than 3600, found 3601", cmd("/pud debug quantum 3601").get(0));
        assertFalse(player().hasEffect(ModEffects.quantumizedHolder()));
        assertEquals(List.of(t("command.pud.debug.quantum_applied", 5)), cmd("/pud debug quantum 5"));
        // Five seconds at 20 ticks per second is a duration of 100 ticks.
        assertEquals(100, player().getEffect(ModEffects.quantumizedHolder()).getDuration());
        player().removeEffect(ModEffects.quantumizedHolder());
    }

    @Test
    void debugNoiseSendsTheNoisePreviewWithinItsRange() {
        // 101 is over the argument's limit of 100 and is refused at parsing.
        assertEquals("Integer must not be more than 100, found 101", cmd("/pud debug noise 101").get(0));
        TestGame.phase(1); // clear of the once-a-second radiation sync
        assertEquals(List.of(t("command.pud.debug.noise", 70)), cmd("/pud debug noise 70"));
        host().tick(1);
        // The percentage sent reaches the client a tick later as a fraction: 70 becomes strength
        // 0.7.
        assertEquals(0.7f, RadiationNoiseOverlay.getStrength(), 1e-6);
    }

    @Test
    void configSetClampsShowsInListAndGetAndIsSavedToToml() throws IOException {
        // 700 is over the blast radius limit, so the reply shows the clamped 600.0; list, get and
        // the saved TOML must all agree on that value.
        assertEquals(List.of("nuclearBlastRadius" + t("cmd.pud.text.65") + "600.0"), cmd("/pud config nuclearBlastRadius 700"));
        has(cmd("/pud config list"), t("command.pud.cfg.nuclearBlastRadius", 600.0));
        assertEquals(List.of("nuclearBlastRadius = 600.0"), cmd("/pud config nuclearBlastRadius"));
        assertEquals(600.0, serverToml().<Double>get("nuclear_blast.blast_radius"));
        // An unknown key gets one message when it is set and a different one when it is read.
        assertEquals(List.of(t("cmd.pud.text.67") + "noSuchKey"), cmd("/pud config noSuchKey 1"));
        assertEquals(List.of(t("cmd.pud.text.64") + "noSuchKey"), cmd("/pud config noSuchKey"));
    }

    @Test
    void radiationDifficultySetsTheMultipliersAndSurvivesAReloadFromToml() throws IOException {
        // Difficulty 3 sets the growth, damage and protection multipliers to 2.2, 2.0 and 0.7, and
        // is written to the TOML.
        assertEquals(List.of(t("command.pud.difficulty.set", 3)), cmd("/pud config set radiation_difficulty 3"));
        assertEquals(List.of(2.2f, 2.0f, 0.7f), List.of(ModConfig.radiationGrowthMul, ModConfig.radiationDamageMul, ModConfig.radiationProtectionMul));
        assertEquals(3, serverToml().<Integer>get("radiation_damage.radiation_difficulty"));
        ModConfig.radiationDifficulty = 1; // a fresh start's memory, then the file is read again
        ModConfig.applyRadiationDifficulty();
        // The reload must bring 3 back from the file and reapply its multipliers, replacing the 1
        // set in memory just above.
        host().reloadConfigs();
        assertEquals(3, ModConfig.radiationDifficulty);
        assertEquals(2.2f, ModConfig.radiationGrowthMul);
        // 4 is over the limit of 3; the refused command leaves the level at 3.
        assertEquals("Integer must not be more than 3, found 4", cmd("/pud config set radiation_difficulty 4").get(0));
        assertEquals(3, ModConfig.radiationDifficulty);
    }

    @Test
    void configSyncReachesTheClientAndSaveAndReloadGoThroughTheFile() throws IOException {
        ModConfig.growthSpeedMultiplier = 50; // out of range: the client's handler clamps what it receives
        assertEquals(List.of(t("gui.pud.text.21")), cmd("/pud config sync"));
        host().tick(1);
        host().output();
        // The 50 sent over the sync is clamped to the top of its range, which is 10.0.
        assertEquals(10.0, ModConfig.growthSpeedMultiplier);

        ModConfig.manaRegenBase = 0.5; // as the settings screen changes it
        assertEquals(List.of(t("gui.pud.text.23")), cmd("/pud config save"));
        assertEquals(0.5, serverToml().<Double>get("dragon_stats.mana_regen_base"));
        // 0.9 is set in memory only, so finding 0.5 after the reload shows the value came from the
        // saved file.
        ModConfig.manaRegenBase = 0.9;
        assertEquals(List.of(t("command.pud.reload.success")), cmd("/pud reload"));
        assertEquals(0.5, ModConfig.manaRegenBase);
    }

    @Test
    void radiationSetGetCheckAndResetAPlayersRadiation() {
        asHuman(() -> {
            assertEquals(List.of(t("cmd.pud.text.166") + "Dev" + t("cmd.pud.text.167") + "40 / 100"), cmd("/pud radiation set Dev 40"));
            assertEquals(List.of("Dev" + t("cmd.pud.text.165") + "40 / 100"), cmd("/pud radiation get"));
            assertEquals(List.of(t("cmd.pud.text.200") + "40 / 100"), cmd("/pud check radiation"));
            List<String> check = cmd("/pud radiation check Dev");
            has(check, t("cmd.pud.text.71") + "40 / 100");
            has(check, t("cmd.pud.text.159") + t("cmd.pud.text.41"));
            assertEquals("Integer must not be more than 100, found 101", cmd("/pud radiation set Dev 101").get(0));
            // An unknown player name fails to resolve, and the level stays at 40.
            assertEquals(List.of("No player was found"), cmd("/pud radiation set Nobody 10"));
            assertEquals(40, RadiationManager.getRadiationLevel(player()));
            cmd("/pud radiation reset Dev");
            // For a human, reset brings radiation down to 0.
            assertEquals(List.of("Dev" + t("cmd.pud.text.165") + "0 / 100"), cmd("/pud radiation get Dev"));
        });
        RadiationManager.setRadiationLevel(player(), 30); // a plutonium dragon's radiation is kept on reset
        cmd("/pud radiation reset Dev");
        assertEquals(30, RadiationManager.getRadiationLevel(player()));
        clearRadiation();
    }

    @Test
    void radiationSetAndResetAnswerWithTheLevelAPlutoniumDragonKeeps() {
        RadiationManager.setRadiationLevel(player(), 30);
        // A plutonium dragon at 30 is set to 10, but the reply reports 30, the level it keeps.
        assertEquals(List.of(t("cmd.pud.text.166") + "Dev" + t("cmd.pud.text.167") + "30 / 100"), cmd("/pud radiation set Dev 10"));
        // Reset answers with two lines: the reset message and the kept level of 30.
        assertEquals(List.of(t("cmd.pud.text.168") + "Dev" + t("cmd.pud.text.169"), "Dev" + t("cmd.pud.text.165") + "30 / 100"), cmd("/pud radiation reset Dev"));
        clearRadiation();
    }

    @Test
    void radiationInfoAndDecayChunksWorkOnTheLevelsChunkData() {
        RadiationWorldData data = RadiationWorldData.get((ServerLevel) player().level());
        // Every chunk entry is removed first, working from a copy of the key set so removal never
        // iterates the map it is changing.
        new ArrayList<>(data.getAllChunkData().keySet()).forEach(data::removeChunkRadiationByKey);
        // Three chunks at levels 40, 1 and 100, so info reports a count of 3, a range of 1 ~ 100
        // and a total of 141.
        data.setChunkRadiation(new BlockPos(0, 64, 0), 40);
        data.setChunkRadiation(new BlockPos(160, 64, 160), 1);
        data.setChunkRadiation(new BlockPos(-48, 64, 32), 100);
        List<String> info = cmd("/pud radiation info");
        has(info, t("cmd.pud.text.183") + 3);
        has(info, t("cmd.pud.text.184") + "1 ~ 100");
        has(info, t("cmd.pud.text.185") + 141);
        // One decay pass removes one chunk and lowers two: 40 drops to 36 and 100 to 90, a tenth
        // each, while the chunk at level 1 is gone.
        assertEquals(List.of(t("cmd.pud.text.187") + 1 + t("cmd.pud.text.188") + 2 + t("cmd.pud.text.189")), cmd("/pud radiation decay_chunks"));
        assertEquals(36, data.getChunkRadiation(new BlockPos(0, 64, 0)));
        assertEquals(90, data.getChunkRadiation(new BlockPos(-48, 64, 32)));
        assertFalse(data.hasChunkRadiation(new BlockPos(160, 64, 160)));
    }

    @Test
    void radiationConfigSetGetSavesToJsonAndResets() throws IOException {
        // Setting the value writes it to radiation_config.json, and list prints it with four
        // decimals.
        assertEquals(List.of("chunk_decay_rate" + t("cmd.pud.text.65") + "0.5" + t("cmd.pud.text.66")), cmd("/pud radiation config chunk_decay_rate 0.5"));
        assertEquals(List.of("chunk_decay_rate = 0.5"), cmd("/pud radiation config chunk_decay_rate"));
        assertTrue(Files.readString(Path.of("config/pu_dragon/radiation_config.json")).contains("\"chunk_decay_rate\": 0.5"));
        has(cmd("/pud radiation config list"), "  chunk_decay_rate = 0.5000");
        // Reset brings chunk_decay_rate back to 0.95, so later tests see the default.
        assertEquals(List.of(t("cmd.pud.radcfg.reset_done")), cmd("/pud radiation config reset"));
        assertEquals(List.of("chunk_decay_rate = 0.95"), cmd("/pud radiation config chunk_decay_rate"));
        assertEquals(List.of(t("cmd.pud.text.64") + "nosuch"), cmd("/pud radiation config nosuch"));
    }

    @Test
    void teleportGoesToTheRadiationWorldSurfaceAndBack() {
        ServerLevel rad = host().server().getLevel(ModDimensions.RADIATION_LEVEL);
        has(cmd("/pud teleport"), t("command.pud.teleport.success", t("cmd.pud.text.79"))); // after the advancement it earns
        assertEquals(rad, player().level());
        // Both trips land at column 0, 0, on its motion-blocking height plus 0.5.
        assertEquals(rad.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 0.5, player().getY());
        has(cmd("/pud teleport overworld"), t("command.pud.teleport.success", t("cmd.pud.text.81")));
        ServerLevel over = host().server().getLevel(Level.OVERWORLD);
        assertEquals(over, player().level());
        assertEquals(over.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 0.5, player().getY());
        assertEquals(0.5, player().getX());
    }

    @Test
    void givePutsOneItemInTheInventoryAndRefusesAnUnknownItem() {
        Item ingot = BuiltInRegistries.ITEM.getValue(Pu_Dragon.res("uranium_ingot"));
        int before = count(ingot);
        // The give adds exactly one ingot.
        assertEquals(List.of(t("command.pud.give.success", new ItemStack(ingot).getHoverName().getString(), "Dev")), cmd("/pud give Dev pu_dragon:uranium_ingot"));
        assertEquals(before + 1, count(ingot));
        // An unknown item id fails at parsing and leaves the count unchanged.
        assertEquals("Unknown item 'pu_dragon:nosuchitem'", cmd("/pud give Dev pu_dragon:nosuchitem").get(0));
        assertEquals(before + 1, count(ingot));
    }

    @Test
    void toggleSwitchesOverloadAndFlight() {
        // Radiation is cleared and any overload removed first, so the first toggle turns overload
        // on.
        clearRadiation();
        player().removeEffect(ModEffects.overloadHolder());
        assertEquals(List.of(t("gui.pud.text.12")), cmd("/pud toggle overload"));
        // The effect lasts 6000 ticks, which is five minutes at 20 ticks per second.
        assertEquals(6000, player().getEffect(ModEffects.overloadHolder()).getDuration());
        assertEquals(List.of(t("gui.pud.text.11")), cmd("/pud toggle overload"));
        assertFalse(player().hasEffect(ModEffects.overloadHolder()));

        FlightData fd = FlightData.getData(player());
        fd.hasFlight = false;
        assertEquals(List.of(t("command.pud.toggle.flight.protected")), cmd("/pud toggle flight"));
        assertTrue(fd.hasFlight); // a plutonium dragon's flight can only be turned on
        asHuman(() -> {
            // As a human, the same command turns flight off.
            assertEquals(List.of(t("command.pud.toggle.flight", "disabled")), cmd("/pud toggle flight"));
            assertFalse(fd.hasFlight);
        });
        // Flight is turned back on for the dragon that later tests expect.
        fd.hasFlight = true;
        // With no domain active, the toggle answers with its none message.
        assertEquals(List.of(t("command.pud.toggle.domain.none")), cmd("/pud toggle domain"));
        assertEquals(List.of(t("command.pud.toggle.unknown", "bogus")), cmd("/pud toggle bogus"));
    }

    @Test
    void nukeMarksAPlutoniumDragonForTheBlastAndRefusesAHumanEachTime() {
        asHuman(() -> {
            // The human is refused twice, a tick apart: a refusal starts no cooldown and sets no
            // blast tag.
            for (int i = 0; i < 2; i++) {
                assertEquals(List.of(t("message.pud.not_plutonium_dragon")), cmd("/pud nuke"));
                host().tick(1);
            }
            assertFalse(player().entityTags().contains("pu_dragon_nuclear_blast"));
        });
        assertEquals(List.of(t("command.pud.nuke.success")), cmd("/pud nuke"));
        assertTrue(player().entityTags().contains("pu_dragon_nuclear_blast"));
        asHuman(() -> host().tick(1)); // the tag is taken and the cooldown begins; the blast itself is the skill's job
        // A second /pud nuke during the cooldown gets the cooling message on the action bar, and
        // no new tag is set.
        assertEquals(List.of("[overlay] " + t("message.pud.nuclear_blast.cooling", 30)), cmd("/pud nuke"));
        assertFalse(player().entityTags().contains("pu_dragon_nuclear_blast"));
    }

    @Test
    void logSetListAndResetChangeTheSubsystemLevels() {
        // Level 4 is printed as ERROR; the second line of log list holds the subsystem's setting.
        assertEquals(List.of("RADIATION" + t("cmd.pud.text.193") + "ERROR"), cmd("/pud log set radiation 4"));
        assertEquals(4, PuLogger.getLevelFor(PuLogger.RADIATION));
        assertTrue(cmd("/pud log list").get(1).contains("RADIATION: ERROR"));
        assertEquals(List.of(t("cmd.pud.text.192") + "BOGUS"), cmd("/pud log set bogus 2"));
        // 5 is over the argument's limit of 4 and is refused at parsing.
        assertEquals("Integer must not be more than 4, found 5", cmd("/pud log set core 5").get(0));
        assertEquals(List.of(t("gui.pud.text.17")), cmd("/pud log reset"));
        // Reset puts RADIATION back to level 1.
        assertEquals(1, PuLogger.getLevelFor(PuLogger.RADIATION));
    }

    @Test
    void aNonOperatorIsRefusedTheOperatorBranchesButMayCheckRadiation() {
        // Permission 0 is restored to 4 in finally, so a failed assertion cannot leave the shared
        // player without operator rights.
        player().setPermissionLevel(0);
        try {
            // Each operator branch must fail at parsing; the branch text is passed as the
            // assertion message to name a failing case.
            for (String c : List.of("debug quantum", "log list", "update status", "config list", "reload", "teleport", "give Dev minecraft:stone",
                    "toggle overload", "nuke", "radiation get", "radiation set Dev 50", "radiation reset Dev", "radiation info",
                    "radiation decay_chunks", "radiation config list"))
                assertEquals(REFUSED, cmd("/pud " + c).get(0), c);
            // The refused toggle and debug commands must have applied no effect.
            assertFalse(player().hasEffect(ModEffects.overloadHolder()));
            assertNull(player().getEffect(ModEffects.quantumizedHolder()));
            // The check branch stays open to a non-operator and prints the current level.
            has(cmd("/pud radiation check Dev"), t("cmd.pud.text.71") + RadiationManager.getRadiationLevel(player()) + " / 100");
        } finally {
            player().setPermissionLevel(4);
        }
    }
}
