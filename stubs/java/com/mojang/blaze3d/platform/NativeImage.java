/* Stand-in for Minecraft's native image (not the game): ARGB pixels in memory, written as PNG. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image read back from a render target. */
public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    public void writeToFile(Path path) throws IOException {
        if (!ImageIO.write(image, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        image = null;
    }
}
