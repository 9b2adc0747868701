// Stand-in for NeoForge's IConfigSpec: a config layout that can load (read, correct, write back) its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing the defaults when it is missing or needed correcting) and makes its values live. */
    void load(Path file);

    /** Host (the config watcher): whether the file was edited on disk since the spec last read or wrote it. */
    default boolean fileEdited() { return false; }
}
