package com.velnenor.runtimeskinning.sonyselect;

import java.util.List;

/**
 * This interface represents the result returned from SonySelectClient#startLoading()
 */
public interface SonySelectResult {

    /**
     * Returns the list of categories that was loaded.
     *
     * @return ThemeCategories list
     */
    List<ThemeCategory> getThemeCategories();

}
