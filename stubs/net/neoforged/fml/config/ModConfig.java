// Stand-in for NeoForge's ModConfig: one registered config of a mod: type, spec, file name, and where it lives under the run folder.
package net.neoforged.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    public String getFileName() { return fileName; }

    /** Server configs live in serverconfig/, the others in config/, under the run folder. */
    public Path getFullPath(Path runDir) { return runDir.resolve(type == Type.SERVER ? "serverconfig" : "config").resolve(fileName); }

    public void load(Path runDir) { spec.load(getFullPath(runDir)); }
}
