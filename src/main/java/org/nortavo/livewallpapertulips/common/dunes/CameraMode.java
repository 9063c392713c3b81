/*
 * Camera behaviours: continuous rotation or random positions.
 */
package org.nortavo.livewallpapertulips.common.dunes;

public enum CameraMode {
    Rotating,
    RandomPositions
}
