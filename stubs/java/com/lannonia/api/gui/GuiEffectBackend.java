/* Stand-in for RenderLib's effect backend (not the real library): it runs no effect passes. */
package com.lannonia.api.gui;

public final class GuiEffectBackend {
    private GuiEffectBackend() { }

    public static GuiRenderExecutionStats executionStats() {
        return GuiRenderExecutionStats.EMPTY;
    }
}
