/* Stand-in for RenderLib's layout fragment (not the real library). */
package com.lannonia.api.gui.layout;

import com.lannonia.api.gui.GuiRect;

/** One arranged box of a component. */
public record GuiLayoutFragment(GuiRect borderBox) {
}
