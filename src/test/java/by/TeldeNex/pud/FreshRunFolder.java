package by.TeldeNex.pud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Before each test class (registered for all through META-INF/services and junit-platform.properties): deletes the config/ and
 * serverconfig/ folders an earlier class left in the shared run folder (the working directory), so every class starts from none.
 */
public final class FreshRunFolder implements BeforeAllCallback {
    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        for (String d : List.of("config", "serverconfig")) {
            // Resolved against the working directory, which is the shared run folder.
            Path dir = Path.of(d).toAbsolutePath();
            // A missing folder is the normal state for the first class.
            if (!Files.exists(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their folder, since Files.delete fails on
                // a folder that is not empty.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }
}
