// Stand-in for Minecraft's GuiGraphicsExtractor: records the fills and the text drawn, so a run can
// print what a screen shows; text outside the scissor area is cut off.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final List<Drawn> drawn = new ArrayList<>();
    private int[] scissor;

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn(x1, y1, null, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        if (scissor == null || (y + 8 > scissor[1] && y < scissor[3])) {
            drawn.add(new Drawn(x, y, text, color));
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.text(), x, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    public void disableScissor() {
        scissor = null;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** A fill has no text. */
    public record Drawn(int x, int y, String text, int color) {
    }
}
