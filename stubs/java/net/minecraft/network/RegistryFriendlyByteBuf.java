// Stand-in for Minecraft's RegistryFriendlyByteBuf, the buffer of play payloads.
package net.minecraft.network;

/**
 * Holds no registry access, unlike Minecraft's.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
