/* Stand-in for RenderLib's retained view (not the real library). */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

/** A retained view: components that a ManagedGuiScreen shows. */
public abstract class GuiView {
    private final List<GuiComponent<?>> components = new ArrayList<>();

    protected <C extends GuiComponent<?>> C add(C component) {
        components.add(component);
        return component;
    }

    List<GuiComponent<?>> components() {
        return components;
    }

    /** The stand-in has no devtools to switch. */
    public void devtoolsEnabled(boolean enabled) {
    }

    public void open() {
        Minecraft.getInstance().setScreen(new ManagedGuiScreen(this));
    }

    public boolean isOpen() {
        return Minecraft.getInstance().screen instanceof ManagedGuiScreen screen && screen.isFor(this);
    }

    public Optional<GuiComponent<?>> findById(String id) {
        return components.stream().filter(component -> component.id().equals(id)).findFirst();
    }

    public <C extends GuiComponent<?>> Optional<C> findById(String id, Class<C> type) {
        return findById(id).filter(type::isInstance).map(type::cast);
    }
}
