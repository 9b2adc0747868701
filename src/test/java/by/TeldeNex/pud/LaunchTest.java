/*
 * The tests start the game once through the TestGame extension and reach it through the static
 * host() and player() helpers. They check that the loader registered exactly the subscriber
 * classes found in the build, that every deferred register entry resolves, and that two commands
 * give the expected output. The help test lowers the player's permission level and restores it in
 * a finally block, so the other tests keep level 4.
 */
package by.TeldeNex.pud;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The start: the mod loads through the stand-in's loader, the server runs with one player, and /pud answers. */
class LaunchTest {
    /**
     * Because the field is static, JUnit registers the extension at class level, and all tests
     * here share one game.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    @Test
    void everyEventBusSubscriberInTheBuildIsRegistered() throws Exception {
        // The location of Launch's code source must be a directory of class files, since the
        // subfolders are resolved and walked.
        Path classes = Path.of(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> expected = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes.resolve("by/TeldeNex/pud"))) {
            // the mixins are woven into their targets, no classes of their own
            for (Path f : files.filter(p -> p.toString().endsWith(".class") && !p.startsWith(classes.resolve("by/TeldeNex/pud/mixin"))).toList()) {
                String rel = classes.relativize(f).toString().replace('\\', '/');
                // Turns "by/TeldeNex/pud/A$B.class" into "by.TeldeNex.pud.A$B", the binary name
                // Class.forName takes, so nested classes are checked too.
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                // Passing false for initialize checks the annotation without running any static
                // initializer.
                if (Class.forName(name, false, LaunchTest.class.getClassLoader()).isAnnotationPresent(EventBusSubscriber.class)) expected.add(name);
            }
        }
        Set<String> registered = host().loader().subscribers().stream().map(Class::getName).collect(Collectors.toCollection(TreeSet::new));
        // Rules out a pass where both sets are empty.
        assertFalse(expected.isEmpty());
        // Set equality fails both on a missing registration and on an extra one.
        assertEquals(expected, registered);
    }

    @Test
    void everyDeferredRegisterEntryAnswersGet() throws IllegalAccessException {
        int registers = 0, entries = 0;
        for (Class<?> c : host().loader().modClasses()) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields are read, because f.get(null) below has no instance to read
                // from.
                if (!Modifier.isStatic(f.getModifiers()) || !DeferredRegister.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                registers++;
                for (DeferredHolder<?, ?> h : ((DeferredRegister<?>) f.get(null)).getEntries()) {
                    // The id is the failure message, so it names the entry that did not resolve.
                    assertNotNull(h.get(), h.getId().toString());
                    entries++;
                }
            }
        }
        assertTrue(registers > 0 && entries > 0, registers + " registers, " + entries + " entries");
    }

    @Test
    @SuppressWarnings("unchecked")
    void versionPrintsTheVersionFromModsToml() throws IOException {
        String version;
        try (InputStream in = LaunchTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            Config toml = TomlFormat.instance().createParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Reads the version of the first mods entry in the TOML.
            version = ((List<Config>) toml.get("mods")).get(0).get("version");
        }
        List<String> out = host().command("/pud version");
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" " + version)), out.toString());
    }

    @Test
    void helpShowsTheOperatorLinesOnlyToOperators() {
        // Strips each § formatting code (the § sign plus one following character) from the
        // translated header, so "§eX" compares as "X".
        String adminHeader = Component.translatable("cmd.pud.text.8").getString().replaceAll("§.", "");
        List<String> asOperator = host().command("/pud help");
        // The finally block puts level 4 back even if the command throws.
        player().setPermissionLevel(0);
        List<String> asPlayer;
        try {
            asPlayer = host().command("/pud help");
        } finally {
            player().setPermissionLevel(4);
        }
        assertTrue(asOperator.contains(adminHeader), asOperator.toString());
        // Matches dotted lowercase keys such as "cmd.pud.text.8", catching lines that were never
        // translated.
        assertTrue(asOperator.stream().noneMatch(l -> l.matches("[a-z_]+(\\.[a-z0-9_]+)+")), "English text, not keys: " + asOperator);
        assertFalse(asPlayer.contains(adminHeader), asPlayer.toString());
        assertTrue(asOperator.size() > asPlayer.size());
        // The operator output must begin with exactly the player's lines, so the operator lines
        // come after them.
        assertEquals(asPlayer, asOperator.subList(0, asPlayer.size()));
    }
}
