// Stand-in for NeoForge's ModConfig: one registered config of a mod: its spec, and where its file lives under the run folder (by type and file name).
package net.neoforged.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() { return spec; }

    /** Server configs live in serverconfig/, the others in config/, under the run folder. */
    public Path getFullPath(Path runDir) { return runDir.resolve(type == Type.SERVER ? "serverconfig" : "config").resolve(fileName); }

    public void load(Path runDir) { spec.load(getFullPath(runDir)); }
}
