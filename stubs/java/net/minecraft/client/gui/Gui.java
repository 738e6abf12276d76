// Stand-in for Minecraft's in-game GUI: records the title display.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component title;
    private Component subtitle;
    private int titleStay;

    public void setTitle(Component title) {
        this.title = title;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * fadeIn and fadeOut are dropped here, while Minecraft's Gui keeps all three.
     */
    public void setTimes(int fadeIn, int stay, int fadeOut) {
        this.titleStay = stay;
    }

    public Component getTitle() {
        return title;
    }

    public Component getSubtitle() {
        return subtitle;
    }

    public int getTitleStay() {
        return titleStay;
    }
}
