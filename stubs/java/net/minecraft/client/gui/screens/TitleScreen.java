/* Stand-in for the Minecraft title screen (not the game). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The screen a normal start ends on. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title screen"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(getTitle().getString(), width / 2 - 24, height / 3, 0xFFFFFFFF);
    }
}
