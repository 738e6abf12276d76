// Stand-in for Minecraft's key event; key holds the GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
}
