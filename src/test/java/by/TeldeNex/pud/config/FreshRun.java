package by.TeldeNex.pud.config;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.neoforged.fml.loading.StandInHost;

/** The config and update tests' start: the run folder (the working directory) without the files an earlier class left, local addresses. */
public final class FreshRun {
    private FreshRun() {}

    public static Path dir() { return Path.of("").toAbsolutePath(); }

    /** Deletes config/ and serverconfig/ under the run folder; call it before writing files the start should find. */
    public static void clean() throws IOException {
        for (String d : List.of("config", "serverconfig")) {
            if (!Files.exists(dir().resolve(d))) continue;
            try (Stream<Path> files = Files.walk(dir().resolve(d))) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    public static void write(String path, String text) throws IOException {
        Path p = dir().resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** Serves the given path -> body pairs on 127.0.0.1 at a free port. */
    public static HttpServer serve(Map<String, String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bodies.forEach((path, body) -> server.createContext(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        }));
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** Starts the host with an operator of the given level; the update check and the changelog fetch, unless a test set them, go to a closed local port. */
    public static StandInHost start(int opLevel) {
        if (System.getProperty("pud.update.url") == null) System.setProperty("pud.update.url", "http://127.0.0.1:1/update.json");
        if (System.getProperty("pud.changelog.url") == null) System.setProperty("pud.changelog.url", "http://127.0.0.1:1/CHANGELOG.md");
        StandInHost host = StandInHost.start(new StandInHost.Settings(dir(), "Dev", opLevel, "pu_dragon:plutonium_dragon", Map.of()));
        host.output();
        return host;
    }

    /** Ticks the host (background fetches and the config watcher run meanwhile) until the condition holds, for at most 10 s. */
    public static boolean tickUntil(StandInHost host, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (done.getAsBoolean()) return true;
            host.tick(1);
        }
        return done.getAsBoolean();
    }
}
