/* Stand-in for the Minecraft client's language manager (not the game). */
package net.minecraft.client.resources.language;

/** The selected locale; a resource reload makes a new one take effect. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
