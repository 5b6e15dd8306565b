/* Stand-in for the Minecraft client's mouse button event (not the game). Coordinates are GUI ones. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
