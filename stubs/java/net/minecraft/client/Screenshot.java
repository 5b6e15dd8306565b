/* Stand-in for the Minecraft client's screenshot readback (not the game). */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

/** Copies the render target now and hands the image over on a later tick, as a GPU readback does. */
public final class Screenshot {
    private Screenshot() { }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        int[] pixels = target.image.getRGB(0, 0, target.width, target.height, null, 0, target.width);
        for (int index = 0; index < pixels.length; index++) {
            image.setPixel(index % target.width, index / target.width, pixels[index]);
        }
        Minecraft.getInstance().execute(() -> callback.accept(image));
    }
}
