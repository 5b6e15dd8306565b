/* Stand-in for Minecraft's render target (not the game's renderer): the pixels a frame drew. */
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** The main framebuffer. */
public class RenderTarget {
    public int width;
    public int height;
    public BufferedImage image;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        if (image == null || width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }
}
