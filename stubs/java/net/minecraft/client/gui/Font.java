/* Stand-in for the Minecraft client's font (not the game): text is drawn with a system font. */
package net.minecraft.client.gui;

/** The font screens draw text with. */
public class Font {
    public final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
}
