package com.lannonia.testkit;

import net.minecraft.client.Minecraft;

/** Public entry point forwarding post-render callbacks to the test client. */
public final class UiCaptureAccess {

    private UiCaptureAccess() { }

    /**
     * Public entry point, since RenderLibUiTestClient.afterRender is package-private.
     */
    public static void afterRender(Minecraft client) {
        RenderLibUiTestClient.afterRender(client);
    }
}
