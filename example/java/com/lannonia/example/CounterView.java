/*
 * Defines a managed GUI view that the constructor fills with two components: a counter that counts
 * clicks and draws the count, and a text field that collects typed characters and drops the last
 * one on Backspace. The ids "counter" and "name" are what the example scenarios click and look up,
 * so renaming them breaks those scenarios. The field can also be filled directly through type,
 * which the "filled" view state uses.
 */
package com.lannonia.example;

import com.lannonia.api.GuiCanvas;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiView;

import net.minecraft.client.input.KeyEvent;

/** Example managed view: a button that counts clicks and a field that takes typed text. */
public class CounterView extends GuiView {
    /**
     * Public because the "Counter clicks" scenario checks a pixel against it, so changing the
     * value changes what that check expects.
     */
    public static final RenderColor COUNTER_COLOR = RenderColor.hex("#FF2E7D32");
    private static final RenderColor TEXT = RenderColor.hex("#FFFFFFFF");

    private final TextField name;

    public CounterView() {
        // The scenario's pixel check at (700, 420) expects this component's fill, so moving or
        // shrinking these bounds can break that assertion.
        add(new Counter("counter", new GuiRect(160, 240, 640, 200)));
        // The result of add is kept so that name() can reach the field, for example when the
        // "filled" state types "Ada" into it.
        name = add(new TextField("name", new GuiRect(160, 560, 960, 120)));
    }

    public TextField name() {
        return name;
    }

    public static final class Counter extends GuiComponent<Counter> {
        /**
         * Counts every click this component receives, whatever the button, and is never reset.
         */
        private int clicks;

        Counter(String id, GuiRect bounds) {
            super(id, bounds);
        }

        public int clicks() {
            return clicks;
        }

        @Override
        protected void render(GuiCanvas canvas, int x1, int y1, int x2, int y2) {
            // Draws the fill first and then the text inset by 6 pixels, so the label shows the
            // count as it stands at that frame.
            canvas.rect(x1, y1, x2, y2, COUNTER_COLOR);
            canvas.text("Clicks: " + clicks, x1 + 6, y1 + 6, TEXT);
        }

        @Override
        protected boolean mouseClicked(double x, double y, int button) {
            // Any button counts, and returning true marks the click as handled.
            clicks++;
            return true;
        }
    }

    public static final class TextField extends GuiComponent<TextField> {
        /**
         * Edited in place by typing and Backspace; text() returns a String built from it.
         */
        private final StringBuilder text = new StringBuilder();

        TextField(String id, GuiRect bounds) {
            super(id, bounds);
        }

        public String text() {
            return text.toString();
        }

        /**
         * Appends the whole string at once without going through charTyped; used to set up the
         * view state.
         */
        public void type(String value) {
            text.append(value);
        }

        @Override
        protected void render(GuiCanvas canvas, int x1, int y1, int x2, int y2) {
            canvas.rect(x1, y1, x2, y2, RenderColor.hex("#FF263238"));
            canvas.text("Name: " + text, x1 + 6, y1 + 6, TEXT);
        }

        @Override
        protected boolean mouseClicked(double x, double y, int button) {
            // Takes the click without changing anything; the scenario clicks "name" before it
            // types.
            return true;
        }

        @Override
        protected boolean keyPressed(KeyEvent event) {
            // Backspace (GLFW 259) removes the last character.
            if (event.key() == 259 && !text.isEmpty()) {
                // Removes one char. An empty field falls through to false, so Backspace stays
                // unhandled there.
                text.setLength(text.length() - 1);
                return true;
            }
            // Every other key, and Backspace on an empty field, is left unhandled.
            return false;
        }

        @Override
        protected boolean charTyped(int codepoint) {
            // appendCodePoint stores a code point outside the basic plane as two chars.
            text.appendCodePoint(codepoint);
            return true;
        }
    }
}
