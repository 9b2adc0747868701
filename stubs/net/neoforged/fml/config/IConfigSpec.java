// Stand-in for NeoForge's IConfigSpec: a config layout that can load (read, correct, write back) its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing the defaults when it is missing or needed correcting) and makes its values live. */
    void load(Path file);
}
