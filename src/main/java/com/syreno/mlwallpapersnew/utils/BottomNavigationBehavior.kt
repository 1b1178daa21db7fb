/*
 * Shifts the view it is attached to by each vertical scroll step. The coordinator first asks
 * onStartNestedScroll whether this view follows the scroll. Once it has, the coordinator hands
 * every step's dy to onNestedPreScroll, which moves the view by that amount within its own height.
 */
package com.syreno.mlwallpapersnew.utils

import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.view.View

/**
 * Slides the view it is set on out of sight while the list below scrolls down, and back while it
 * scrolls up. It stays put while scrolling navigation is switched off.
 */
class BottomNavigationBehavior : CoordinatorLayout.Behavior<View>() {

    /**
     * Read by both callbacks. setScrollingNavigation can change it between scrolls.
     */
    private var isScrollingNavigation = true

    fun setScrollingNavigation(scrollingNavigation: Boolean) {
        isScrollingNavigation = scrollingNavigation
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
        target: View, axes: Int, type: Int
    ): Boolean {
        // Accepts only vertical scrolls, and none while switched off. Refusing here keeps this
        // view out of the whole scroll.
        return isScrollingNavigation && axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View,
        dx: Int, dy: Int, consumed: IntArray, type: Int
    ) {
        if (isScrollingNavigation) {
            // Clamps the offset to 0..height. For example, with height 56, offset 40 and dy 30 the
            // result is 56, fully hidden; dy -100 from there gives 0. dy is not marked as
            // consumed, so the list still scrolls by all of it.
            child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
        }
    }
}
