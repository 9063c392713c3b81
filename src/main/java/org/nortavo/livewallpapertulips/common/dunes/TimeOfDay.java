/*
 * Time-of-day choices, with Auto as a non-fixed option.
 */
package org.nortavo.livewallpapertulips.common.dunes;

public enum TimeOfDay {
    Auto,
    Night,
    Dawn,
    Day,
    Dusk
}
