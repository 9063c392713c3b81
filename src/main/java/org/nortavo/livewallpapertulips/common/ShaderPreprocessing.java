/*
 * Takes shader source and returns the rewritten source; several can be chained in order.
 */
package org.nortavo.livewallpapertulips.common;

/**
 * Rewrites a shader's code before it compiles.
 */
public interface ShaderPreprocessing {
    String process(String code);
}
