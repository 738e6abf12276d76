// Stand-in for Minecraft's character event.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
