/*
 * Global loot modifier that adds one combat_suite enchanted book, at level 1 to 3, to the
 * generated loot of each loot table whose id matches one of the configured regular expressions.
 * The codec reads conditions and priority through codecStart, plus an optional tables_to_apply
 * list. The constructor compiles that list once. doApply then checks the queried table id against
 * the compiled patterns before it rolls a level and looks up the enchantment in the level's
 * registries.
 */
package by.TeldeNex.pud.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public class CombatSuiteBookLootModifier extends LootModifier {

    /**
     * When tables_to_apply is omitted, the default matches any table under minecraft:chests/; an
     * empty list means the modifier never fires.
     */
    public static final MapCodec<CombatSuiteBookLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst).and(
            Codec.STRING.listOf().optionalFieldOf("tables_to_apply", List.of("minecraft:chests/.*"))
                    .forGetter(m -> m.tablesToApply)
    ).apply(inst, CombatSuiteBookLootModifier::new));

    private final List<String> tablesToApply;
    private final List<Pattern> patterns;

    public CombatSuiteBookLootModifier(LootItemCondition[] conditionsIn, int priority, List<String> tablesToApply) {
        super(conditionsIn, priority);
        this.tablesToApply = tablesToApply;
        // The patterns are compiled once per instance, so an invalid expression fails with an
        // exception when the modifier is built, not during looting.
        this.patterns = tablesToApply.stream().map(Pattern::compile).toList();
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        Identifier tableId = context.getQueriedLootTableId();
        if (tableId == null) return generatedLoot;
        boolean matched = false;
        for (Pattern p : patterns) {
            // matches() needs the whole id to match: with the default,
            // minecraft:chests/simple_dungeon matches, but an id without the chests/ prefix does
            // not.
            if (p.matcher(tableId.toString()).matches()) {
                matched = true;
                break;
            }
        }
        if (!matched) return generatedLoot;

        int roll = context.getRandom().nextInt(10);
        // roll is 0 to 9, so 0 to 4 gives level 1 (50%), 5 to 7 gives level 2 (30%) and 8 or 9
        // gives level 3 (20%); for example, roll 6 gives level 2.
        int level = roll < 5 ? 1 : (roll < 8 ? 2 : 3);

        // If the enchantment registry or the pu_dragon:combat_suite entry is missing, no book is
        // added and the loot is returned unchanged.
        context.getLevel().registryAccess()
                .lookup(Registries.ENCHANTMENT)
                .flatMap(reg -> reg.get(ResourceKey.create(
                        Registries.ENCHANTMENT,
                        Identifier.fromNamespaceAndPath("pu_dragon", "combat_suite"))))
                .ifPresent(holder -> {
                    ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
                    book.enchant(holder, level);
                    generatedLoot.add(book);
                });

        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
