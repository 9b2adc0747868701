/*
 * Registers JEI information pages for this mod's ore blocks, raw materials, foods, terrain block
 * and radiation-protection enchanted books, so each listed stack shows a sequence of text lines in
 * JEI. JEI finds the class through the @JeiPlugin annotation, reads its id from getPluginUid and
 * then calls registerRecipes, which makes every addItemStackInfo call. Only the book entry needs
 * extra work. radiationProtectionBooks builds its stacks from the client world's registries at the
 * moment registerRecipes runs. It falls back to unenchanted books when no world is loaded or a
 * lookup fails.
 */
package by.TeldeNex.pud.jei;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

@JeiPlugin
@SuppressWarnings("unused")
public class PuDragonJeiPlugin implements IModPlugin {
    /**
     * Fixed id that JEI uses to tell this plugin apart from all others, so it must stay unique and
     * must not change between launches.
     */
    private static final Identifier PLUGIN_UID =
            Identifier.fromNamespaceAndPath("pu_dragon", "jei_plugin");

    @Override
    public Identifier getPluginUid() {
        return PLUGIN_UID;
    }

    /**
     * Runs when JEI collects registrations; every entry is static except the enchanted-book list,
     * which depends on whether a world is loaded at that moment.
     */
    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // ---------------- 方块 ----------------
        registration.addItemStackInfo(new ItemStack(ModBlocks.URANIUM_ORE.get()),
                Component.translatable("gui.pud.text.27"), Component.translatable("gui.pud.text.28"));
        // Each call attaches its components, in argument order, as the lines of the info page for
        // that one stack; the plain entries are translation keys that are resolved when the page
        // is shown.
        registration.addItemStackInfo(new ItemStack(ModBlocks.DEEPSLATE_URANIUM_ORE.get()),
                Component.translatable("gui.pud.text.29"), Component.translatable("gui.pud.text.30"));
        // A literal formatting code followed by append styles only the component it prefixes, so
        // the neighbouring lines keep the default style.
        registration.addItemStackInfo(new ItemStack(ModBlocks.RADIATION_ORE.get()),
                Component.translatable("gui.pud.text.31"), Component.translatable("gui.pud.text.32"),
                Component.literal("§c").append(Component.translatable("gui.pud.text.33")));

        // ---------------- 原材料 ----------------
        registration.addItemStackInfo(new ItemStack(ModItems.RAW_URANIUM.get()),
                Component.translatable("gui.pud.text.34"), Component.translatable("gui.pud.text.35"));
        registration.addItemStackInfo(new ItemStack(ModItems.URANIUM_INGOT.get()),
                Component.translatable("gui.pud.text.36"), Component.translatable("gui.pud.text.37"));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_SHARD.get()),
                Component.translatable("gui.pud.text.38"), Component.translatable("gui.pud.text.39"),
                Component.literal("§c").append(Component.translatable("gui.pud.text.40")));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_INGOT.get()),
                Component.translatable("gui.pud.text.41"), Component.translatable("gui.pud.text.42"));
        // Longer entries mix plain and color-prefixed lines, and the order of the arguments is the
        // order the lines appear on the page.
        registration.addItemStackInfo(new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get()),
                Component.translatable("gui.pud.text.43"),
                Component.literal("§b").append(Component.translatable("gui.pud.text.44")),
                Component.translatable("gui.pud.text.45"), Component.translatable("gui.pud.text.46"),
                Component.translatable("gui.pud.text.47"),
                Component.literal("§d").append(Component.translatable("gui.pud.text.48")));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_ACTIVATOR.get()),
                Component.translatable("gui.pud.text.49"),
                Component.literal("§b").append(Component.translatable("gui.pud.text.50")),
                Component.translatable("gui.pud.text.51"), Component.translatable("gui.pud.text.52"),
                Component.translatable("gui.pud.text.53"),
                Component.literal("§c").append(Component.translatable("gui.pud.text.54")));

        // ---------------- 食物 ----------------
        registration.addItemStackInfo(new ItemStack(ModItems.GLOWING_CARROT.get()),
                Component.translatable("gui.pud.text.55"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.56")));
        // Key text.58 is shared by this entry, the plutonium stew and the radiation essence, so
        // changing that one translation changes all three pages.
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_APPLE.get()),
                Component.translatable("gui.pud.text.57"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.58")),
                Component.translatable("gui.pud.text.59"), Component.translatable("gui.pud.text.60"));
        registration.addItemStackInfo(new ItemStack(ModItems.PLUTONIUM_STEW.get()),
                Component.translatable("gui.pud.text.61"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.58")),
                Component.translatable("gui.pud.text.62"), Component.translatable("gui.pud.text.63"),
                Component.translatable("gui.pud.text.64"),
                Component.literal("§d").append(Component.translatable("gui.pud.text.65")));
        registration.addItemStackInfo(new ItemStack(ModItems.URANIUM_COOKIE.get()),
                Component.translatable("gui.pud.text.66"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.67")));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_ESSENCE.get()),
                Component.translatable("gui.pud.text.68"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.58")),
                Component.translatable("gui.pud.text.69"), Component.translatable("gui.pud.text.70"),
                Component.literal("§5").append(Component.translatable("gui.pud.text.71")));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_BERRY.get()),
                Component.translatable("gui.pud.text.72"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.73")));
        registration.addItemStackInfo(new ItemStack(ModItems.RADIATION_MUSHROOM.get()),
                Component.translatable("gui.pud.text.74"),
                Component.literal("§e").append(Component.translatable("gui.pud.text.75")));

        // ---------------- 方块 / 地形 ----------------
        registration.addItemStackInfo(new ItemStack(ModBlocks.RADIATION_DIRT.get()),
                Component.translatable("gui.pud.text.82"),
                Component.literal("§c").append(Component.translatable("gui.pud.text.83")));

        // ---------------- 附魔书（辐射防护） ----------------
        registration.addItemStackInfo(radiationProtectionBooks(),
                Component.translatable("gui.pud.text.84"),
                Component.literal("§b").append(Component.translatable("gui.pud.text.85")),
                Component.translatable("gui.pud.text.86"),
                Component.translatable("gui.pud.text.87"),
                Component.translatable("gui.pud.text.88"));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
    }

    /**
     * 为 JEI 显示构造 1~4 级"辐射防护"附魔书 ItemStack 列表，末尾再附加一本无附魔的附魔书。
     */
    private static List<ItemStack> radiationProtectionBooks() {
        // The result holds five stacks: the first four get levels 1 to 4 when the lookup succeeds,
        // and the fifth is always a plain enchanted book; the caller passes the whole list so JEI
        // shows the same info page for every one of them.
        List<ItemStack> books = new ArrayList<>();
        // Stays null when no world is loaded, for example when JEI registers before a world is
        // joined, or when reaching the client throws; in that case every book is left unenchanted.
        RegistryAccess reg = null;
        try {
            // 优先使用正在游玩的世界注册表，保证 data-driven 附魔能正确解析
            Minecraft mc = Minecraft.getInstance();
            // The enchantment is data-driven, so it can only be resolved through a loaded world's
            // registry access.
            if (mc.level != null) {
                reg = mc.level.registryAccess();
            }
        } catch (Throwable ignored) {
            // 兜底：不持有世界注册表则只显示无附魔占位符
        }
        // lv runs from 1 to 4, which gives four stacks with one enchantment level each.
        for (int lv = 1; lv <= 4; lv++) {
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
            try {
                if (reg != null) {
                    // lookupOrThrow throws if the enchantment registry is absent, and get returns
                    // empty if the id from Pu_Dragon.res is not registered; in either case the
                    // book stays unenchanted but is still added, so the list length stays five.
                    java.util.Optional<Holder.Reference<Enchantment>> opt =
                            reg.lookupOrThrow(Registries.ENCHANTMENT)
                                    .get(Pu_Dragon.res("radiation_protection"));
                    if (opt.isPresent()) {
                        book.enchant(opt.get(), lv);
                    }
                }
            } catch (Throwable ignored) {
                // 附魔解析失败时保留无附魔占位符
            }
            books.add(book);
        }
        // Appended after the loop as a fifth stack that never carries the enchantment, whatever
        // the lookups returned.
        books.add(new ItemStack(Items.ENCHANTED_BOOK));
        return books;
    }

}
