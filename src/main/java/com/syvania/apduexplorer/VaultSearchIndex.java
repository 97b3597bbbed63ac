/*
 * Returns a new list of the profiles whose label, ICCID or IMSI contains the query. An empty or
 * blank query matches everything.
 */
package com.syvania.apduexplorer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Filters profiles by label, ICCID or IMSI. */
public final class VaultSearchIndex {
    private VaultSearchIndex() {}

    public static List<VaultProfile> filter(List<VaultProfile> profiles, String query) {
        // Only the label is lower-cased for comparison, which makes label matching
        // case-insensitive. ICCID and IMSI are digits, so case does not matter there.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        ArrayList<VaultProfile> results = new ArrayList<>();
        // A null profile list yields an empty list rather than an exception.
        if (profiles == null) return results;
        for (VaultProfile profile : profiles) {
            if (normalized.isEmpty()
                    || profile.label.toLowerCase(Locale.ROOT).contains(normalized)
                    || profile.iccid.contains(normalized)
                    || profile.imsi.contains(normalized)) results.add(profile);
        }
        return results;
    }
}
