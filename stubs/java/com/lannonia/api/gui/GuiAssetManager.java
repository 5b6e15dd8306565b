/* Stand-in for RenderLib's asset manager (not the real library): it loads no assets, so none is ever pending or failed. */
package com.lannonia.api.gui;

public final class GuiAssetManager {
    private GuiAssetManager() { }

    public static void clear() {
    }

    public static int pendingFirstPublications() {
        return 0;
    }

    public static int failedFirstPublications() {
        return 0;
    }
}
