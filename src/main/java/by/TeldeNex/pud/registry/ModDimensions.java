/*
 * Holds two lookup keys that share the id radiation_world, one in the dimension-type registry and
 * one in the dimension (level) registry. Creating a ResourceKey registers nothing; it only names
 * an entry looked up elsewhere.
 */
package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ModDimensions {

    public static final ResourceKey<DimensionType> RADIATION_DIMENSION_TYPE =
            ResourceKey.create(Registries.DIMENSION_TYPE, Pu_Dragon.res("radiation_world"));

    public static final ResourceKey<Level> RADIATION_LEVEL =
            ResourceKey.create(Registries.DIMENSION, Pu_Dragon.res("radiation_world"));
}
