/*
 * Stand-in for the Minecraft client (not the game): a plain loop that runs queued tasks, ticks the
 * current screen, fires END_CLIENT_TICK and draws one frame into the main render target.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client: one runTick is one tick and one rendered frame. */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** Frames the loading overlay shows before the title screen is requested. */
    private static final int LOADING_FRAMES = 5;
    private static final long FRAME_NANOS = 10_000_000L;
    private static Minecraft instance;

    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    private Overlay overlay = new Overlay();
    private final LanguageManager languageManager = new LanguageManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final RenderTarget mainRenderTarget;
    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int loadingFrames;

    public Minecraft() {
        instance = this;
        window = new Window(this, 854, 480);
        mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        setScreen(new Screen(Component.literal("Loading")) { });
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs ticks and frames until stop(). */
    public void run() {
        while (running) {
            long started = System.nanoTime();
            runTick(true);
            long left = FRAME_NANOS - (System.nanoTime() - started);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        window.close();
        LOGGER.info("Stopping!");
    }

    public void runTick(boolean advanceGameTime) {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        // Here the loading overlay leaves after a fixed frame count, not when a resource reload
        // finishes as in the game.
        if (overlay != null && ++loadingFrames >= LOADING_FRAMES) {
            overlay = null;
            setScreen(new TitleScreen());
        }
        if (screen != null) {
            screen.tick();
        }
        // This fires once per drawn frame, while the game ticks 20 times a second independent of
        // its frame rate.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mainRenderTarget.image, window.getGuiScale());
        if (screen != null) {
            screen.extractRenderState(graphics, (int) mouseHandler.getScaledXPos(window),
                    (int) mouseHandler.getScaledYPos(window), 0.0F);
        }
        graphics.close();
        window.present(mainRenderTarget.image);
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        LOGGER.info("Screen: {}", screen == null ? "none" : screen.getTitle().getString());
    }

    /** Follows a change of the window's size or GUI scale. */
    public void resizeDisplay() {
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
        if (screen != null) {
            screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Reloads resources for the selected language; completes on a later tick. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // Nothing is reloaded in this stub: the future completes when the next runTick drains the
        // task queue, unlike the game, which reloads resources first.
        CompletableFuture<Void> reload = new CompletableFuture<>();
        execute(() -> reload.complete(null));
        return reload;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
