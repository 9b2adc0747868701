package by.TeldeNex.pud.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.neoforged.fml.loading.StandInHost;

/** The client tests' start: the run folder (working directory) without an earlier class's config files, the update check on a closed local port, one player. */
public final class ClientHarness {
    private ClientHarness() {}

    public static StandInHost start(String species) throws IOException {
        Path run = Path.of("").toAbsolutePath();
        for (String d : List.of("config", "serverconfig")) {
            if (!Files.exists(run.resolve(d))) continue;
            try (Stream<Path> files = Files.walk(run.resolve(d))) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        System.setProperty("pud.update.url", "http://127.0.0.1:1/update.json");
        System.setProperty("pud.changelog.url", "http://127.0.0.1:1/CHANGELOG.md");
        StandInHost host = StandInHost.start(new StandInHost.Settings(run, "Dev", 4, species, Map.of()));
        host.tick(2);
        host.output();
        return host;
    }

    /** Whether a line of the text contains the given part. */
    public static boolean shows(List<String> text, String part) {
        return text.stream().anyMatch(l -> l.contains(part));
    }
}
