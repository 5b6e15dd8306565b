/*
 * Stand-in for Minecraft's window (not the game): its size and GUI scale, and, where a display is
 * available, an AWT frame that shows each frame and passes keyboard and mouse input to the client.
 */
package com.mojang.blaze3d.platform;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** The game window. Framebuffer and window sizes are the same here. */
public final class Window {
    private final Minecraft minecraft;
    private int width;
    private int height;
    private int guiScale = 2;
    private volatile JFrame frame;
    private JComponent view;
    private volatile BufferedImage shown;
    private int heldButton = -1;

    public Window(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(this::openFrame);
        }
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    /** The window size divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    public void setGuiScale(int scale) {
        guiScale = scale;
        minecraft.resizeDisplay();
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        minecraft.resizeDisplay();
    }

    /** Shows a copy of the frame just drawn. */
    public void present(BufferedImage image) {
        if (frame != null) {
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            copy.getGraphics().drawImage(image, 0, 0, null);
            shown = copy;
            SwingUtilities.invokeLater(() -> {
                if (view.getWidth() != copy.getWidth() || view.getHeight() != copy.getHeight()) {
                    view.setPreferredSize(new Dimension(copy.getWidth(), copy.getHeight()));
                    frame.pack();
                }
                view.repaint();
            });
        }
    }

    public void close() {
        if (frame != null) {
            SwingUtilities.invokeLater(frame::dispose);
        }
    }

    private void openFrame() {
        view = new JComponent() {
            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.drawImage(shown, 0, 0, null);
            }
        };
        view.setPreferredSize(new Dimension(width, height));
        view.setFocusable(true);
        view.setFocusTraversalKeysEnabled(false);
        view.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent event) {
                onScreen(screen -> screen.keyPressed(key(event)));
            }

            @Override
            public void keyReleased(java.awt.event.KeyEvent event) {
                onScreen(screen -> screen.keyReleased(key(event)));
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent event) {
                onScreen(screen -> screen.charTyped(new CharacterEvent(event.getKeyChar())));
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                onScreen(screen -> {
                    double[] at = move(event);
                    screen.mouseMoved(at[0], at[1]);
                });
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                onScreen(screen -> {
                    double[] from = {minecraft.mouseHandler.getScaledXPos(Window.this),
                            minecraft.mouseHandler.getScaledYPos(Window.this)};
                    double[] to = move(event);
                    screen.mouseDragged(button(event, to, heldButton), to[0] - from[0], to[1] - from[1]);
                });
            }

            @Override
            public void mousePressed(MouseEvent event) {
                onScreen(screen -> {
                    heldButton = event.getButton() - 1;
                    screen.mouseClicked(button(event, move(event), heldButton), event.getClickCount() > 1);
                });
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                onScreen(screen -> screen.mouseReleased(button(event, move(event), event.getButton() - 1)));
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                onScreen(screen -> {
                    double[] at = move(event);
                    screen.mouseScrolled(at[0], at[1], 0.0, -event.getPreciseWheelRotation());
                });
            }
        };
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);
        view.addMouseWheelListener(mouse);
        frame = new JFrame("Minecraft");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                minecraft.execute(minecraft::stop);
            }
        });
        frame.add(view);
        frame.pack();
        frame.setVisible(true);
        view.requestFocusInWindow();
    }

    /** Input reaches the current screen on the client thread, as the game's event polling does. */
    private void onScreen(java.util.function.Consumer<Screen> action) {
        minecraft.execute(() -> {
            if (minecraft.screen != null) {
                action.accept(minecraft.screen);
            }
        });
    }

    /** Moves the pointer, called on the client thread; returns the GUI position. */
    private double[] move(MouseEvent event) {
        minecraft.mouseHandler.onMove(event.getX(), event.getY());
        return new double[]{minecraft.mouseHandler.getScaledXPos(this), minecraft.mouseHandler.getScaledYPos(this)};
    }

    private static KeyEvent key(java.awt.event.KeyEvent event) {
        return new KeyEvent(glfwKey(event.getKeyCode()), event.getKeyCode(), modifiers(event));
    }

    private static MouseButtonEvent button(MouseEvent event, double[] at, int button) {
        return new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(button, modifiers(event)));
    }

    private static int modifiers(InputEvent event) {
        int modifiers = event.getModifiersEx();
        return ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0 ? 1 : 0)
                | ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0 ? 2 : 0)
                | ((modifiers & InputEvent.ALT_DOWN_MASK) != 0 ? 4 : 0);
    }

    private static int glfwKey(int awtKey) {
        return switch (awtKey) {
            case java.awt.event.KeyEvent.VK_ESCAPE -> InputConstants.KEY_ESCAPE;
            case java.awt.event.KeyEvent.VK_ENTER -> InputConstants.KEY_RETURN;
            case java.awt.event.KeyEvent.VK_BACK_SPACE -> InputConstants.KEY_BACKSPACE;
            case java.awt.event.KeyEvent.VK_RIGHT -> InputConstants.KEY_RIGHT;
            case java.awt.event.KeyEvent.VK_LEFT -> InputConstants.KEY_LEFT;
            case java.awt.event.KeyEvent.VK_DOWN -> InputConstants.KEY_DOWN;
            case java.awt.event.KeyEvent.VK_UP -> InputConstants.KEY_UP;
            case java.awt.event.KeyEvent.VK_HOME -> InputConstants.KEY_HOME;
            case java.awt.event.KeyEvent.VK_END -> InputConstants.KEY_END;
            // Space, letters, digits and punctuation share their codes with GLFW; AWT's 33, 34 and 96
            // (Page Up, Page Down, numpad 0) do not, and pass on unchanged all the same.
            default -> awtKey >= 32 && awtKey <= 96 ? awtKey : -1;
        };
    }
}
