/* Stand-in for the Minecraft client's mouse handler (not the game). */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** The pointer position in window coordinates, and scaled to the GUI. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(Window window) {
        return xpos() * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos() * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
