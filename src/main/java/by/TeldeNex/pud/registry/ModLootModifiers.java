/*
 * Registers the codec that lets global loot modifier data refer to CombatSuiteBookLootModifier by
 * the id combat_suite_book.
 */
package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.loot.CombatSuiteBookLootModifier;

import com.mojang.serialization.MapCodec;

import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "pu_dragon");

    static {
        // This entry is queued from the static initialiser, so it exists once this class loads,
        // and the returned holder is discarded.
        LOOT_MODIFIERS.register("combat_suite_book", () -> CombatSuiteBookLootModifier.CODEC);
    }
}
