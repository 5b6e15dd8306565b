/* Stand-in for RenderLib's rectangle (not the real library). Design coordinates. */
package com.lannonia.api.gui;

public record GuiRect(float x, float y, float width, float height) {
    boolean contains(double pointX, double pointY) {
        return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
    }
}
