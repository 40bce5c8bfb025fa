/*
 * Stand-in for the unpublished io.github.luizgrp.sectionedrecyclerviewadapter library. The app only
 * declares a field of this type and never uses it, so the stand-in has no members.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * Unlike the library's adapter, which is a RecyclerView.Adapter that manages sections, this class
 * extends nothing.
 */
public class SectionedRecyclerViewAdapter {
}
