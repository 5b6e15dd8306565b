/* Stand-in for RenderLib's managed screen (not the real library). */
package com.lannonia.api.gui;

import com.lannonia.api.GuiCanvas;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shows a GuiView. While shown the window's GUI scale is held at 1; the previous one is given back
 * on removal. Input reaches the component at the design-space point, keys and characters the one
 * clicked last.
 */
public class ManagedGuiScreen extends Screen {
    private final GuiView view;
    private GuiComponent<?> focused;
    private int previousScale;

    public ManagedGuiScreen(GuiView view) {
        super(Component.literal(view.getClass().getSimpleName()));
        this.view = view;
    }

    public boolean isFor(GuiView view) {
        return this.view == view;
    }

    public Optional<GuiEnvironment> environment() {
        return minecraft == null ? Optional.empty()
                : Optional.of(GuiEnvironment.of(minecraft.getWindow(), width, height));
    }

    @Override
    protected void init() {
        previousScale = (int) minecraft.getWindow().getGuiScale();
        minecraft.getWindow().setGuiScale(1);
    }

    @Override
    public void removed() {
        minecraft.getWindow().setGuiScale(previousScale);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiEnvironment environment = environment().orElseThrow();
        GuiCanvas canvas = GuiCanvas.of(graphics);
        for (GuiComponent<?> component : view.components()) {
            GuiRect box = component.layoutFragments().getFirst().borderBox();
            component.render(canvas, (int) Math.round(environment.toGuiX(box.x())),
                    (int) Math.round(environment.toGuiY(box.y())),
                    (int) Math.round(environment.toGuiX(box.x() + box.width())),
                    (int) Math.round(environment.toGuiY(box.y() + box.height())));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        GuiEnvironment environment = environment().orElseThrow();
        double x = (event.x() - environment.offsetX()) / environment.designScale();
        double y = (event.y() - environment.offsetY()) / environment.designScale();
        focused = view.components().reversed().stream()
                .filter(component -> component.layoutFragments().stream()
                        .anyMatch(fragment -> fragment.borderBox().contains(x, y)))
                .findFirst().orElse(null);
        return focused != null && focused.mouseClicked(x, y, event.button());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event.codepoint());
    }

    /** Declared here, as in the library, so that closing a managed screen can be intercepted. */
    @Override
    public void onClose() {
        super.onClose();
    }
}
