/*
 * Stand-in for the unpublished com.ethanhua:skeleton library: a placeholder screen that can be
 * hidden again.
 */
package com.ethanhua.skeleton;

/**
 * Only hide() is declared here; the library's SkeletonScreen also declares show().
 */
public interface SkeletonScreen {

    void hide();
}
