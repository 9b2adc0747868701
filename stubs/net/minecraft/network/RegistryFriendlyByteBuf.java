// Stand-in for Minecraft's RegistryFriendlyByteBuf: the payload buffer; one process, so no registry ids are remapped.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
