package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.Context;

/**
 * A system setting resource.
 */
public interface SystemSettingResource {

    /**
     * The possible system setting resource types.
     */
    enum ResourceType {WALLPAPER, LOCKSCREEN_WALLPAPER, RINGTONE, NOTIFICATION, ALARM}

    /**
     * The possible system setting resource sources.
     */
    enum ResourceSource {DEFAULT, RESOURCE, COMPONENT}

    /**
     * Return the resource's type.
     * @return The resource type.
     */
    ResourceType getType();

    /**
     * Return the resource's source.
     * @return The resource source.
     */
    ResourceSource getSource();

    /**
     * Checks if the resource is defined or empty.
     * @return {@code true} if the resource is defined
     */
    boolean isAvailable();

    /**
     * Acts upon the resource value (applies changes to the system).
     * @param srs The system setter
     * @param context The context
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean apply(SystemSettingsSetter srs, Context context);
}
