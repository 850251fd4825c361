package com.velnenor.runtimeskinning.common.analytics;

/**
 * What caused a skin to be applied.
 */
public enum SkinChangeTrigger {
    /** Apply skin at boot */
    INITIAL_BOOT,
    /** User requests skin change through setter activity */
    SET_SKIN_ACTIVITY,
    /** User requests skin change without any visual indication of what is happening */
    SET_SKIN_ACTIVITY_SILENT
}
