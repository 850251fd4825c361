package com.velnenor.runtimeskinning.sonyselect;

import java.util.List;

/**
 * A theme category is a named list of themes used to display them grouped.
 */
public interface ThemeCategory {

    /**
     * Name of this category
     *
     * @return Theme Category Name
     */
    String getName();

    /**
     * Returns a list of themes available in this category.
     * @return A list of themes.
     */
    List<DownloadableTheme> getThemes();

}
