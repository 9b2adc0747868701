/*
 * Registers one creative-mode tab under the pu_dragon namespace and fills it with the mod's items
 * plus generated enchanted books. The contents lambda runs whenever the game rebuilds tab
 * contents. It reads item suppliers from ModItems and passes the holder lookup it is handed to two
 * helpers that build books for two mod enchantments. Nothing here resolves until
 * CREATIVE_MODE_TABS has been attached to the mod event bus and registration has run.
 */
package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTab {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "pu_dragon");

    /**
     * The icon is a supplier, so the plutonium crystal stack is built only when the icon is first
     * needed, after items exist. Entries show in the order accepted below: 4 blocks, 4 resources,
     * 4 tools, 6 foods, 7 books and 3 others, 28 in all.
     */
    public static final Supplier<CreativeModeTab> PU_DRAGON_TAB = CREATIVE_MODE_TABS.register("pu_dragon_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.pu_dragon"))
                    .icon(() -> new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get()))
                    .displayItems((params, output) -> {

                        // Блоки
                        output.accept(ModItems.URANIUM_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_URANIUM_ORE_ITEM.get());
                        output.accept(ModItems.RADIATION_ORE_ITEM.get());
                        output.accept(ModItems.RADIATION_DIRT_ITEM.get());

                        // Ресурсы
                        output.accept(ModItems.RAW_URANIUM.get());
                        output.accept(ModItems.URANIUM_INGOT.get());
                        output.accept(ModItems.PLUTONIUM_CRYSTAL.get());
                        output.accept(ModItems.RADIATION_ESSENCE.get());

                        // Инструменты
                        output.accept(ModItems.RADIATION_METER.get());
                        output.accept(ModItems.RADIATION_MONITOR_ITEM.get());
                        output.accept(ModItems.RADIATION_SHARD.get());
                        output.accept(ModItems.RADIATION_INGOT.get());

                        // Еда
                        output.accept(ModItems.GLOWING_CARROT.get());
                        output.accept(ModItems.RADIATION_APPLE.get());
                        output.accept(ModItems.PLUTONIUM_STEW.get());
                        output.accept(ModItems.URANIUM_COOKIE.get());
                        output.accept(ModItems.RADIATION_BERRY.get());
                        output.accept(ModItems.RADIATION_MUSHROOM.get());

                        // Книжки зачарований
                        for (int lv = 1; lv <= 4; lv++)
                            output.accept(radiationProtectionBook(params.holders(), lv));
                        for (int lv = 1; lv <= 3; lv++)
                            output.accept(combatSuiteBook(params.holders(), lv));

                        // Прочее
                        output.accept(ModItems.RADIATION_ACTIVATOR.get());
                        output.accept(ModItems.RADIATION_CHUNK_COMPASS.get());
                        output.accept(ModItems.GUIDE_BOOK.get());
                    }).build());

    /**
     * Builds an enchanted book with combat_suite at the given level. Both the registry lookup and
     * the entry lookup return Optional. If either is missing from the provider, ifPresent does
     * nothing and a bare enchanted book is returned instead of an error.
     */
    private static ItemStack combatSuiteBook(HolderLookup.Provider holders, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        holders
                .lookup(Registries.ENCHANTMENT)
                .flatMap(reg -> reg.get(
                        ResourceKey.create(Registries.ENCHANTMENT,
                                Pu_Dragon.res("combat_suite"))))
                .ifPresent(h -> book.enchant(h, level));
        return book;
    }

    /**
     * Same lookup-then-enchant steps as combatSuiteBook, keyed on radiation_protection. The level
     * is passed to enchant unchanged.
     */
    private static ItemStack radiationProtectionBook(HolderLookup.Provider holders, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        holders
                .lookup(Registries.ENCHANTMENT)
                .flatMap(reg -> reg.get(
                        ResourceKey.create(Registries.ENCHANTMENT,
                                Pu_Dragon.res("radiation_protection"))))
                .ifPresent(h -> book.enchant(h, level));
        return book;
    }
}
