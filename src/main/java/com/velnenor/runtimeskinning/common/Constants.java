package com.velnenor.runtimeskinning.common;

/**
 * Several values here are compared with names declared in other packages' manifests or intents.
 * The constant names can change freely, but the string values cannot without breaking that
 * matching.
 */
public final class Constants {

    /**
     * These are compile-time false, so code guarded by them is left out of the build.
     */
    public static final boolean LOGD = false;
    public static final boolean LOGV = false;

    private Constants() {
    }

    /**
     * Permission name checked by value, so it must match its declaration exactly.
     */
    public final static String RUNTIME_SKIN_PERMISSION = "com.velnenor.permission.RUNTIME_SKIN";

    /**
     * The name of the package containing the Android system resources.
     */
    public final static String ANDROID_PACKAGE_NAME = "android";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out the skin info.
     */
    public final static String METADATA_SKIN_INFO = "com.velnenor.runtimeskinning.core.SKIN_INFO";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out where the theme preview is located.
     */
    public final static String METADATA_PREVIEW = "com.velnenor.runtimeskinning.core.SKIN_PREVIEW";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out the theme's default color.
     */
    public final static String META_SKIN_COLOR = "com.velnenor.runtimeskinning.core.SKIN_COLOR";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out what permissions this theme's package needs.
     */
    public final static String META_SKIN_PERMISSION = "com.velnenor.runtimeskinning.SKIN_PERMISSIONS";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out what permissions this theme's package needs.
     */
    public final static String META_SKIN_PERMISSION_V2 = "com.velnenor.runtimeskinning.SKIN_PERMISSIONS_V2";

    /**
     * The theme metadata in the app's AndroidManifest.xml pointing out what permissions this theme's package needs.
     */
    public final static String META_SKIN_PERMISSION_V3 = "com.velnenor.runtimeskinning.SKIN_PERMISSIONS_V3";

    /**
     * The permission name for setting the lockscreen wallpaper.
     */
    public final static String PERMISSION_SET_LOCKSCREEN_WALLPAPER =
            "com.velnenor.permission.SET_LOCKSCREEN_WALLPAPER";

    /**
     * The action for the lockscreen wallpaper setter.
     */
    public final static String ACTION_SET_LOCKSCREEN_WALLPAPER =
            "com.velnenor.lockscreen.SET_LOCKSCREEN_WALLPAPER";

    /**
     * The metadata name for the lockscreen wallpapers.
     */
    public final static String METADATA_LOCKSCREEN_WALLPAPER =
            "com.velnenor.runtimeskinning.core.lockscreen_background";

    /**
     * The metadata name for the lockscreen wallpapers used together with a live wallpaper.
     */
    public final static String METADATA_LOCKSCREEN_WALLPAPER_FOR_LIVE_WALLPAPER =
            "com.velnenor.runtimeskinning.core.lockscreen_background_for_live_wallpaper";

    /**
     * The name of the default skin package config.
     */
    public static final String CONFIG_DEFAULT_SKINPACKAGE = "config_defaultSkinPackage";

    /**
     * The metadata name for the lockscreen multiuser compatibility.
     */
    public final static String META_LOCKSCREEN_MULTIUSER_SUPPORT =
            "com.velnenor.lockscreen.MULTI_USER_SUPPORT";

    /**
     * The metadata name for the live wallpaper.
     */
    public static final String METADATA_LIVE_WALLPAPER =
            "com.velnenor.runtimeskinning.core.live_wallpaper";
    /**
     * The metadata name for the image wallpaper.
     */
    public static final String METADATA_WALLPAPER =
            "com.velnenor.runtimeskinning.core.image_wallpaper";

    /**
     * The action for setting a runtime theme.
     */
    public final static String ACTION_SET_RUNTIME_THEME =
            "com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME";

    /**
     * The resource type name for drawables.
     */
    public final static String TYPE_DRAWABLE = "drawable";

    /**
     * The resource type name for strings.
     */
    public final static String TYPE_STRING = "string";

    /**
     * The tag used for logging
     */
    public final static String TAG = "skin-core";

    /**
     * The name of the legacy Themes plugin package name.
     */
    public final static String THEMEMANAGER_LEGACY_PACKAGE_NAME = "com.sonyericsson.thememanager";

    /**
     * The identifier for the string in the legacy Themes plugin specifying where the lockscreen
     * wallpaper is located.
     */
    public static final String THEMEMANAGER_LEGACY_STRING_PRESET_WALLPAPER = "preset_wallpaper";

    /**
     * The scheme of "package:" data URIs.
     */
    public final static String PACKAGE_SCHEME = "package";

    public final static String DIALOG_TAG = "dialog";

    /**
     * Analytics lowercases these names into labels such as "started_from_home". Renaming a
     * constant changes the reported label.
     */
    public enum EntryPoint {
        HOME,
        SETTINGS,
        NOTIFICATION,
    }
}
