// Stand-in for NeoForge's IModInfo: a mod's metadata from its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.util.Map;

public interface IModInfo {
    String getModId();
    String getVersion();
    String getDisplayName();
    String getDescription();
    /** The [modproperties] table plus top-level keys such as "authors". */
    Map<String, Object> getModProperties();
}
