package by.TeldeNex.pud.radiation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;

/** The stand-in game for the radiation tests: one host per test class (each class has its own JVM and run folder). */
final class RadiationHost {
    final StandInHost host;

    private RadiationHost(StandInHost host) { this.host = host; }

    /** Starts the game in the test's run folder with an operator player of the given species ("none": a human). */
    static RadiationHost start(String species, Map<String, Integer> abilities) {
        StandInHost h = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 4, species, abilities));
        h.output();
        return new RadiationHost(h);
    }

    ServerPlayer player() { return host.player(); }

    List<String> run(String line) { return host.command(line); }

    void tick(int n) { host.tick(n); }

    /** Ticks until the player's tick count is {@code phase} modulo 20 (the 20-tick player jobs run at phase 0). */
    void phase(int phase) {
        while (player().tickCount % 20 != phase) tick(1);
    }

    /** Ticks (at most max) until the condition holds; false if it never did. */
    boolean tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
        return done.getAsBoolean();
    }

    /** The level /pud radiation get reports for the player. */
    int level() {
        List<String> out = run("/pud radiation get");
        String last = out.get(out.size() - 1);
        return Integer.parseInt(last.replaceAll(".*?(\\d+) / 100$", "$1"));
    }

    static void write(String path, String text) {
        try {
            Path p = Path.of(path);
            Files.createDirectories(p.getParent());
            Files.writeString(p, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
