/*
 * Resolves a user-supplied selector string into a Selection: the entries to list, the filter text
 * to show, an optional notice, and whether to open the single match at once.
 */
package com.lannonia.testkit;

import java.util.List;
import java.util.Locale;

final class UiSelector {
    private UiSelector() {
    }

    static Selection select(List<UiFixtureEntry> entries, String selector) {
        if (selector == null || selector.isBlank()) {
            // A missing selector lists every entry with an empty filter and no notice.
            return new Selection(entries, "", null, false);
        }
        String value = selector.trim();
        // Match stages in order: exact id, then exact simple name, then a case-insensitive
        // substring test against simple name or id.
        List<UiFixtureEntry> matches = entries.stream().filter(entry -> entry.id().equals(value)).toList();
        if (matches.isEmpty()) {
            matches = entries.stream().filter(entry -> entry.simpleName().equals(value)).toList();
        }
        if (matches.isEmpty()) {
            boolean qualified = value.contains(".");
            // For qualified text only the part after the last dot is searched, so "a.b.Foo" looks
            // for "foo".
            String simpleValue = qualified ? value.substring(value.lastIndexOf('.') + 1) : value;
            String lower = simpleValue.toLowerCase(Locale.ROOT);
            List<UiFixtureEntry> close = entries.stream()
                    .filter(entry -> entry.simpleName().toLowerCase(Locale.ROOT).contains(lower)
                            || entry.id().toLowerCase(Locale.ROOT).contains(lower))
                    .toList();
            return new Selection(
                    close.isEmpty() ? entries : close,
                    value,
                    "No exact fixture named '" + value + "'.",
                    false);
        }
        return new Selection(
                matches,
                value,
                matches.size() > 1
                        ? "Multiple fixtures named '" + value + "'; choose one with ↑/↓ and Enter."
                        : null,
                matches.size() == 1);
    }

    record Selection(
            List<UiFixtureEntry> matches,
            String filter,
            String notice,
            boolean openDirect) {
    }
}
