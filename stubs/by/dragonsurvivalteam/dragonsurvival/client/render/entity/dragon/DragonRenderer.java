// Stand-in for Dragon Survival's DragonRenderer: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.client.render.entity.dragon;

public class DragonRenderer {
}
