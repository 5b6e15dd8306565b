/* Stand-in for RenderLib's render execution statistics (not the real library). */
package com.lannonia.api.gui;

public record GuiRenderExecutionStats(int effectPasses) {
    public static final GuiRenderExecutionStats EMPTY = new GuiRenderExecutionStats(0);
}
