/*
 * A rose renderer whose scene randomization passes the base renderer's preferences and resources
 * to Prefs.randomize.
 */
package org.nortavo.livewallpaperrose;

import android.content.Context;

import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.rose.RoseBaseRenderer;

public class RoseRendererFull extends RoseBaseRenderer {
    public RoseRendererFull(Context context, IWallpaper iWallpaper) {
        super(context, iWallpaper);
    }

    @Override
    protected void randomizeScene() {
        Prefs.randomize(preferences, resources);
    }
}
