// Stand-in for Dragon Survival's ClientDragonRenderer: skeleton, members added as the mod calls them.
package by.dragonsurvivalteam.dragonsurvival.client.render;

public class ClientDragonRenderer {
}
