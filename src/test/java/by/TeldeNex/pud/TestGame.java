package by.TeldeNex.pud;

import by.TeldeNex.pud.client.EntranceAnimationHandler;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The stand-in game of a test class, in the run folder (the working directory): declared as
 * {@code @RegisterExtension static final TestGame game = TestGame.plutoniumDragon(...)...;} it starts before the class's tests
 * and stops after them ({@link #start()} with try-with-resources starts one inside a test). The mod keeps static state, so a JVM
 * runs one game at a time; the static helpers below work on it.
 */
public final class TestGame implements BeforeAllCallback, AfterAllCallback, AutoCloseable {
    /**
     * Only one game runs at a time. A later start replaces it for the static helpers.
     */
    private static TestGame current;

    private final String species;
    private final Map<String, Integer> abilities = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private Map<String, String> bodies = Map.of();
    private int opLevel = 4, ticks;
    private boolean pastEntrance;
    private StandInHost host;
    private List<String> login;
    private HttpServer http;
    private Holder<DragonSpecies> dragon;

    private TestGame(String species, String... abilities) {
        this.species = species;
        // Only the last colon followed by digits marks a level. "night_vision:2" gives
        // night_vision at 2, and "pu_dragon:x" keeps its colon at level 0. A repeated name keeps
        // its later level.
        for (String a : abilities) { // "name" (level 0) or "name:level"
            int colon = a.lastIndexOf(':');
            // colon > 0, so a name starting with ':' is never split.
            boolean level = colon > 0 && a.substring(colon + 1).chars().allMatch(Character::isDigit);
            this.abilities.put(level ? a.substring(0, colon) : a, level ? Integer.parseInt(a.substring(colon + 1)) : 0);
        }
    }

    /** Player Dev, an operator, as a plutonium dragon with the named abilities. */
    public static TestGame plutoniumDragon(String... abilities) { return new TestGame("pu_dragon:plutonium_dragon", abilities); }

    /** Player Dev, an operator, of the species ("none": a human). */
    public static TestGame as(String species, String... abilities) { return new TestGame(species, abilities); }

    public TestGame op(int level) { opLevel = level; return this; }

    /** A file the start finds in the run folder, as an earlier session left it. */
    public TestGame file(String path, String text) { files.put(path, text); return this; }

    /** Serves the path -> body pairs on 127.0.0.1 at a free port; /update.json and /CHANGELOG.md become pud.update.url and pud.changelog.url. */
    public TestGame serving(Map<String, String> bodies) { this.bodies = bodies; return this; }

    /** No natural radiation chunks (nor their ore) around the player: the radiation settings file turns their generation off. */
    public TestGame noNaturalRadiation() { return file("config/pu_dragon/radiation_config.json", "{\"generation_enabled\": false}"); }

    /** The other mods the pack holds (pud.mods, e.g. "mekanism,ftbchunks"), present from the start. */
    public TestGame mods(String ids) { System.setProperty("pud.mods", ids); return this; }

    /** Ticks after the joining. */
    public TestGame ticks(int n) { ticks = n; return this; }

    /** Plays the new plutonium dragon's entrance cinematic to its end (it holds the movement keys): ticks, each with the frame whose
     *  Camera.alignWithEntity advances it (CameraMixin). */
    public TestGame pastEntrance() { pastEntrance = true; return this; }

    /**
     * Files and URLs are set before the host starts, so the mod finds them at start, where the
     * update check begins.
     */
    public TestGame start() {
        try {
            for (Map.Entry<String, String> f : files.entrySet()) {
                Path p = Path.of(f.getKey()).toAbsolutePath();
                Files.createDirectories(p.getParent());
                Files.writeString(p, f.getValue());
            }
            // No test reaches the addresses fixed in the mod: unless the runner (the pom) or serving() names one, a closed local port.
            for (String[] url : new String[][] {{"pud.update.url", "/update.json"}, {"pud.changelog.url", "/CHANGELOG.md"}})
                if (System.getProperty(url[0], "").isBlank()) System.setProperty(url[0], "http://127.0.0.1:9" + url[1]);
            if (!bodies.isEmpty()) {
                // Port 0 takes a free port, and backlog 0 leaves the system default.
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                bodies.forEach((path, body) -> http.createContext(path, ex -> {
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    // The length is the UTF-8 byte count, not the char count.
                    ex.sendResponseHeaders(200, b.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(b); }
                }));
                http.start();
                String at = "http://127.0.0.1:" + http.getAddress().getPort();
                if (bodies.containsKey("/update.json")) System.setProperty("pud.update.url", at + "/update.json");
                if (bodies.containsKey("/CHANGELOG.md")) System.setProperty("pud.changelog.url", at + "/CHANGELOG.md");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set before the host starts, so helpers called during start reach this game.
        current = this;
        host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", opLevel, species, abilities, 0));
        // Kept so setPlutoniumDragon and asHuman can give the species back after a human spell.
        dragon = DragonStateProvider.getData(host.player()).species();
        host.tick(ticks);
        // Capped at 400 ticks, so a cinematic that never ends cannot hang the run.
        if (pastEntrance) for (int i = 0; i < 400 && EntranceAnimationHandler.isActive(); i++) host.tick(1);
        // Draining the output here leaves each test to see only its own output.
        login = host.output();
        return this;
    }

    @Override
    public void close() {
        // Either may be null if start failed early or serving() was not used.
        if (host != null) host.stop();
        if (http != null) http.stop(0);
    }

    @Override public void beforeAll(ExtensionContext context) { start(); }

    @Override public void afterAll(ExtensionContext context) { close(); }

    // ---- the running game ----

    public static StandInHost host() { return current.host; }

    public static ServerPlayer player() { return current.host.player(); }

    /** What the player was shown at the start (its login and the ticks after it). */
    public static List<String> login() { return current.login; }

    /** The player's level. */
    public static ServerLevel level() { return player().level(); }

    /** The player's radiation level (what /pud radiation get reports). */
    public static int radiation() { return RadiationManager.getRadiationLevel(player()); }

    /** The local server of {@link #serving}. */
    public static HttpServer http() { return current.http; }

    /** Ticks (at most max) until the condition holds; whether it does. */
    public static boolean tickUntil(int max, BooleanSupplier done) {
        // The condition is tested before each tick, so one already true costs no tick. max 0 only
        // reports.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) host().tick(1);
        return done.getAsBoolean();
    }

    /** Ticks until the condition holds, for at most 30 s, while another thread works (a fetch, the config watcher); whether it does. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // One tick every 20 ms of wall time, up to 30 s. The result is checked again after the
        // loop.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) host().tick(1);
        return done.getAsBoolean();
    }

    /** Ticks until the player's tick count is {@code phase} modulo 20 (the once-a-second player jobs run at phase 0). */
    public static void phase(int phase) {
        while (player().tickCount % 20 != phase) host().tick(1);
    }

    /** /summon at the place (relative to the player with ~); the new mob. */
    public static LivingEntity summon(String type, String at) {
        Set<Entity> before = new HashSet<>();
        // The new mob is found by comparing entity sets. If the summon adds several, whichever the
        // level lists first is returned. A non-living one fails the cast.
        level().getAllEntities().forEach(before::add);
        host().command("/summon " + type + " " + at);
        for (Entity e : level().getAllEntities()) if (!before.contains(e)) return (LivingEntity) e;
        throw new AssertionError("No " + type + " was summoned");
    }

    /** The entities of a type (e.g. pu_dragon:shield) in the player's level, oldest first. */
    public static List<Entity> entities(String type) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level().getAllEntities()) if (e.getType().toString().equals(type)) out.add(e);
        return out;
    }

    /** Those of them within r blocks of the player. */
    public static List<Entity> near(String type, double r) {
        List<Entity> out = entities(type);
        // distanceTo is the 3D distance, so height counts.
        out.removeIf(e -> e.distanceTo(player()) > r);
        return out;
    }

    /** Removes every entity but the players from the player's level. */
    public static void clearMobs() {
        // Players stay. Everything else is discarded without dying.
        for (Entity e : level().getAllEntities()) if (!(e instanceof Player)) e.discard();
    }

    /** A second player joins the player's level at x, z, in the game mode. */
    public static ServerPlayer join(String name, double x, double z, GameType mode) {
        // The UUID is built as an offline-mode server builds it from the name.
        ServerPlayer p = new ServerPlayer(host().server(), level(), new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        p.setPos(x, 64, z);
        p.setGameMode(mode);
        // Position and mode are set first, so the player joins there.
        host().server().getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** Puts the player on the ground at x, z (the flat world's surface), looking along +z. */
    public static void standAt(double x, double z) {
        player().teleportTo(x, 64, z);
        player().setYRot(0);
        player().setXRot(0);
    }

    public static boolean is(int x, int y, int z, Block block) { return level().getBlockState(new BlockPos(x, y, z)).is(block); }

    /** Dragon Survival's species change: a human, or the plutonium dragon again with its abilities back at level 0. */
    public static void setPlutoniumDragon(boolean dragon) {
        // A null species makes a human. Every ability, not just the named ones, drops to level 0.
        DragonStateProvider.getData(player()).setSpecies(player(), dragon ? current.dragon : null);
        MagicData.getData(player()).getAbilities().values().forEach(a -> a.setLevel(0));
    }

    /** Runs the body with the player made a human (Dragon Survival's species change), then gives the species back. */
    public static void asHuman(Runnable body) {
        DragonStateProvider.getData(player()).setSpecies(player(), null);
        try {
            body.run();
        } finally {
            // Given back in finally, so a failing body does not leave the player human.
            DragonStateProvider.getData(player()).setSpecies(player(), current.dragon);
        }
    }

    /** The player's Dragon Survival instance of a pu_dragon ability (its level and cooldown, as Dragon Survival keeps them). */
    public static DragonAbilityInstance ability(String name) { return MagicData.getData(player()).getAbility(DragonAbilities.key(Pu_Dragon.res(name))); }

    public static void abilityLevel(String name, int level) { ability(name).setLevel(level); }

    public static boolean advancementDone(String id) {
        return player().getAdvancements().getOrStartProgress(host().server().getAdvancements().get(Pu_Dragon.res(id))).isDone();
    }

    /** Closes the open screens with Escape, ticks once and drops what the player was shown. */
    public static void closeScreens() {
        while (host().minecraft().screen != null) host().press("escape");
        // Escape is pressed until no screen is open. The tick then settles it, and the output is
        // dropped.
        host().tick(1);
        host().output();
    }

    /** Whether a line of the text contains the part. */
    public static boolean shows(List<String> text, String part) { return text.stream().anyMatch(l -> l.contains(part)); }
}
