/* Stand-in for one Minecraft client option (not the game). */
package net.minecraft.client;

/** One option value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public void set(T value) {
        this.value = value;
    }
}
