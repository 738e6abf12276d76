// Stand-in for the game client: the screen, the title display and the sounds played, the player's
// level, and an input that clicks, drags, scrolls and types on the open screen as a player does.
// Screens are 854x480.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    public static final int SCREEN_WIDTH = 854;
    public static final int SCREEN_HEIGHT = 480;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private IntegratedServer singleplayerServer;
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private int mouseX;
    private int mouseY;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Null only clears the screen here, and the old screen's removed() is never called; Minecraft
     * opens the title screen for null when no level is loaded.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        screen.mouseClicked(event, false);
        if (screen != null) {
            screen.mouseReleased(event);
        }
    }

    /** The open screen's first active, visible child whose message starts with the text. */
    public AbstractWidget widget(String message) {
        return screen.children().stream()
            .filter(child -> child instanceof AbstractWidget widget && widget.active && widget.visible
                && widget.getMessage().getString().startsWith(message))
            .map(AbstractWidget.class::cast)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No widget shows " + message));
    }

    /** Clicks the middle of the open screen's widget whose message starts with the text. */
    public void click(String message) {
        AbstractWidget widget = widget(message);
        click(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
    }

    public void drag(int fromX, int fromY, int toX, int toY) {
        mouseX = toX;
        mouseY = toY;
        screen.mouseClicked(new MouseButtonEvent(fromX, fromY, 0), false);
        MouseButtonEvent event = new MouseButtonEvent(toX, toY, 0);
        screen.mouseDragged(event, toX - fromX, toY - fromY);
        screen.mouseReleased(event);
    }

    public void scroll(int x, int y, double amount) {
        screen.mouseScrolled(x, y, 0.0D, amount);
    }

    public void type(String text) {
        text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint, 0)));
    }

    public void pressKey(int key) {
        screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    /** Draws the open screen once, with the mouse where it was last. */
    public GuiGraphicsExtractor extractScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }
}
