/* Stand-in for the Minecraft client's options (not the game). */
package net.minecraft.client;

/** The options the client reads. */
public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    public String languageCode = "en_us";

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
