/*
 * Shows a keyboard-driven, scrolling list of UI fixture entries that can be narrowed by typing,
 * and opens the selected entry. The constructor takes both the full list and an already filtered
 * starting list, and later typing recomputes the filtered list from the full one. The selected
 * index is kept within the filtered list and is clamped or reset whenever that list changes.
 * Opening an entry first records it with UiHarness, then calls its open method; a runtime failure
 * becomes a notice line instead of being thrown. Closing the screen stops the client.
 */
package com.lannonia.testkit;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannonia.api.GuiCanvas;
import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

final class UiCatalogScreen extends Screen {
    /**
     * Vertical spacing between list rows, also used to work out how many rows fit on screen.
     */
    private static final int ROW_HEIGHT = 22;

    private final List<UiFixtureEntry> allEntries;
    private final RenderColor background;
    private final UiFixtureCategory category;
    /**
     * The subset of allEntries currently shown; every filter change replaces it with a new
     * immutable copy.
     */
    private List<UiFixtureEntry> filteredEntries;
    private String filter;
    /**
     * Status line drawn near the bottom; null or blank hides it, and each filter edit clears it.
     */
    private String notice;
    /**
     * Index into filteredEntries; stays 0 when the list is empty.
     */
    private int selected;

    UiCatalogScreen(
            List<UiFixtureEntry> entries,
            List<UiFixtureEntry> initialEntries,
            String filter,
            String notice,
            String background,
            UiFixtureCategory category) {
        super(Component.literal("RenderLib " + category.displayName() + " test client"));
        this.allEntries = List.copyOf(entries);
        // The starting list is used as given rather than recomputed from filter, so it can differ
        // from what applyFilter would produce for the same text.
        this.filteredEntries = List.copyOf(initialEntries);
        this.filter = filter == null ? "" : filter;
        this.notice = notice;
        this.background = parseColor(background);
        this.category = category;
        this.clampSelection();
    }

    List<UiFixtureEntry> filteredEntries() {
        return this.filteredEntries;
    }

    UiFixtureEntry selectedEntry() {
        // Returns null when nothing matches; the clamped selection keeps get within bounds
        // otherwise.
        return this.filteredEntries.isEmpty() ? null : this.filteredEntries.get(this.selected);
    }

    void openSelected() {
        UiFixtureEntry entry = this.selectedEntry();
        if (entry == null || !entry.usable()) {
            this.notice = entry == null
                    ? "No matching views."
                    : "This view needs a RenderLibUiFixtureProvider factory.";
            return;
        }
        // The entry is handed to the harness before open runs, and nothing in the catch below
        // undoes that.
        UiHarness.activeEntry(entry);
        try {
            entry.open(this.minecraft, this);
        } catch (RuntimeException error) {
            this.notice = entry.simpleName() + " failed: " + error.getClass().getSimpleName()
                    + ": " + error.getMessage();
        }
    }

    /**
     * Finds currentId in the filtered list, starting from index 0 if it is absent, then steps in
     * the given direction with wrap-around to the next usable entry. Example: 5 entries, current
     * 4, direction 1: attempt 1 gives floorMod(5, 5) = 0; if that is unusable, attempt 2 gives 1.
     * The last attempt lands on the starting index, so a lone usable current entry reopens itself.
     */
    void openRelative(String currentId, int direction) {
        if (this.filteredEntries.isEmpty()) {
            return;
        }
        int index = 0;
        for (int candidate = 0; candidate < this.filteredEntries.size(); candidate += 1) {
            if (this.filteredEntries.get(candidate).id().equals(currentId)) {
                index = candidate;
                break;
            }
        }
        for (int attempt = 1; attempt <= this.filteredEntries.size(); attempt += 1) {
            int next = Math.floorMod(index + direction * attempt, this.filteredEntries.size());
            if (this.filteredEntries.get(next).usable()) {
                this.selected = next;
                // The catalog is shown first, and openSelected is queued through execute so that
                // it runs after the screen switch rather than inside it.
                this.minecraft.setScreen(this);
                this.minecraft.execute(this::openSelected);
                return;
            }
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiCanvas canvas = GuiCanvas.of(graphics);
        canvas.rect(0, 0, this.width, this.height, this.background);
        canvas.rect(0, 0, this.width, 54, RenderColor.hex("#FF0C1B2D"));
        canvas.text("RENDERLIB " + this.category.displayName() + " TEST CLIENT", 18, 13, RenderColor.hex("#FF72F7FB"));
        canvas.text(
                "↑↓ select  Enter open  Esc exit  type to filter  F12 devtools  Filter: "
                        + (this.filter.isEmpty() ? "(none)" : this.filter),
                18,
                32,
                RenderColor.hex("#FFC3D4E7"));
        if (this.notice != null && !this.notice.isBlank()) {
            canvas.text(this.notice, 18, this.height - 22, RenderColor.hex("#FFFFB86C"));
        }
        if (this.filteredEntries.isEmpty()) {
            canvas.text(
                    "No discovered " + this.category.displayName() + " fixtures match this filter.",
                    24,
                    80,
                    RenderColor.hex("#FFFF718E"));
            return;
        }
        // Space below the header; e.g. height 400 gives (400 - 92) / 22 = 14 rows, never fewer
        // than 1.
        int visibleRows = Math.max(1, (this.height - 92) / ROW_HEIGHT);
        // Centres the selection where possible and clamps at both ends: 30 entries, 14 visible,
        // selected 20 gives min(13, 16) = 13, so rows 13 to 26 are drawn. A list shorter than
        // visibleRows makes the second term negative, and max gives 0.
        int first = Math.max(0, Math.min(this.selected - visibleRows / 2, this.filteredEntries.size() - visibleRows));
        int last = Math.min(this.filteredEntries.size(), first + visibleRows);
        for (int index = first; index < last; index += 1) {
            UiFixtureEntry entry = this.filteredEntries.get(index);
            int y = 64 + (index - first) * ROW_HEIGHT;
            if (index == this.selected) {
                canvas.rect(14, y - 3, this.width - 14, y + 17, RenderColor.hex("#FF17354A"));
                canvas.rect(14, y - 3, 17, y + 17, RenderColor.hex("#FF72F7FB"));
            }
            RenderColor nameColor = entry.usable()
                    ? RenderColor.hex("#FFEAF8FF")
                    : RenderColor.hex("#FF7B8794");
            canvas.text(entry.simpleName(), 24, y, nameColor);
            String suffix = entry.type() + " · " + entry.packageName() + " · " + entry.detail();
            // The detail column sits at min(width - 420, 260), floored at 180: width 1000 gives
            // 260, width 500 gives 180.
            canvas.text(suffix, Math.max(180, Math.min(this.width - 420, 260)), y, RenderColor.hex("#FF90A4B8"));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case InputConstants.KEY_DOWN -> {
                this.move(1);
                return true;
            }
            case InputConstants.KEY_UP -> {
                this.move(-1);
                return true;
            }
            case InputConstants.KEY_HOME -> {
                this.selected = 0;
                return true;
            }
            case InputConstants.KEY_END -> {
                this.selected = Math.max(0, this.filteredEntries.size() - 1);
                return true;
            }
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> {
                this.openSelected();
                return true;
            }
            case InputConstants.KEY_BACKSPACE -> {
                if (!this.filter.isEmpty()) {
                    // Drops the last code point rather than the last char, so a surrogate pair is
                    // removed whole.
                    this.filter = this.filter.substring(
                            0,
                            this.filter.offsetByCodePoints(this.filter.length(), -1));
                    this.applyFilter();
                }
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        // Control characters go to the superclass; any other code point, including supplementary
        // ones through toChars, is appended to the filter.
        if (!Character.isISOControl(codePoint)) {
            this.filter = this.filter + new String(Character.toChars(codePoint));
            this.applyFilter();
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        this.minecraft.stop();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Wraps around at both ends: with 3 entries, selected 0 and direction -1, floorMod(-1, 3)
     * gives 2.
     */
    private void move(int direction) {
        if (this.filteredEntries.isEmpty()) {
            return;
        }
        this.selected = Math.floorMod(this.selected + direction, this.filteredEntries.size());
    }

    /**
     * Case-insensitive substring match against the simple name, id or package name, recomputed
     * from allEntries each time.
     */
    private void applyFilter() {
        String needle = this.filter.toLowerCase(Locale.ROOT);
        List<UiFixtureEntry> matches = new ArrayList<>();
        for (UiFixtureEntry entry : this.allEntries) {
            if (entry.simpleName().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.id().toLowerCase(Locale.ROOT).contains(needle)
                    || entry.packageName().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(entry);
            }
        }
        this.filteredEntries = List.copyOf(matches);
        // A changed list puts the selection back at the top and drops any earlier notice.
        this.selected = 0;
        this.notice = null;
        this.clampSelection();
    }

    private void clampSelection() {
        // Limits the index to 0 through size - 1, or to 0 for an empty list.
        this.selected = Math.max(0, Math.min(this.selected, Math.max(0, this.filteredEntries.size() - 1)));
    }

    private static RenderColor parseColor(String color) {
        // Any runtime exception from parsing falls back to a fixed dark colour, so a bad
        // background string cannot stop the screen from being built.
        try {
            return RenderColor.hex(color);
        } catch (RuntimeException ignored) {
            return RenderColor.hex("#FF07101D");
        }
    }
}
