package by.TeldeNex.pud.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * <h1>菜单注册表 (Modded Menu Registry)</h1>
 * <p>项目中所有菜单类型 (Menu Types) 的延迟注册入口。</p>
 */
@SuppressWarnings("unused")
public class ModMenus {
    /** 菜单类型的延迟注册器 */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "pu_dragon");
}
