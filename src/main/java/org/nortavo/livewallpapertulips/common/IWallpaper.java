package org.nortavo.livewallpapertulips.common;

/**
 * The wallpaper service as its renderers are handed it.
 */
public interface IWallpaper {
}
