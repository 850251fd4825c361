/*
 * Stand-in for the SDK 36 class that Robolectric 4.18.1's wallpaper shadow refers to; SDK 35's
 * android-all lacks it, and getSystemService(WALLPAPER_SERVICE) fails without it. Empty.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
