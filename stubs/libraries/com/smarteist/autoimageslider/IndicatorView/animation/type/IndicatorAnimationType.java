/*
 * Stand-in for the unpublished com.github.smarteist:autoimageslider library: the kinds of page
 * indicator animation. The stand-in's indicator switches its dots without animating.
 */
package com.smarteist.autoimageslider.IndicatorView.animation.type;

/**
 * The library's enum also offers other indicator animations besides WORM.
 */
public enum IndicatorAnimationType {
    WORM
}
