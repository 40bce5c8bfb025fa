/*
 * Stand-in for the unpublished com.github.smarteist:autoimageslider library: the kinds of page
 * transition. The stand-in slides pages as a plain ViewPager does.
 */
package com.smarteist.autoimageslider;

/**
 * The library's enum lists many page transformers, not just this one.
 */
public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
