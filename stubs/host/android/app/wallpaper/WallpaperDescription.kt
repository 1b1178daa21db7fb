/*
 * Stand-in for a class of the host, Robolectric: its 4.18.1 shadow of android.app.WallpaperManager
 * names this Android 16 class in its methods, which the Android 15 (SDK 35) framework it runs here
 * lacks, so the shadow, and with it WallpaperManager, could not load. Nothing calls it on SDK 35.
 */
package android.app.wallpaper

/**
 * Has no members, unlike Android's class of this name.
 */
class WallpaperDescription
