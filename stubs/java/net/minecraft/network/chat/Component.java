/* Stand-in for Minecraft's text component (not the game): plain text only. */
package net.minecraft.network.chat;

/** A piece of text. */
@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
