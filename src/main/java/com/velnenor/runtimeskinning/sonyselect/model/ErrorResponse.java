package com.velnenor.runtimeskinning.sonyselect.model;

import java.util.List;

/**
 * Error payload whose fields have no setters and are assigned only from within this package.
 */
public final class ErrorResponse {
    ErrorResponse() {
    }

    /**
     *
     * True if we must enter the "system inactive" stage (a message with no possibility of retrying
     * or any user interaction). False if we must simply show a different message saying the system
     * is busy right now.
     *
     * @return True if current system is inactive, else false.
     */
    public boolean isSystemShutdown() {
        return systemShutdown;
    }

    /**
     *
     * Get an English developer message here.
     *
     * @return Error string in English.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     *
     * Get a localized title message here.
     *
     * @return Localized title.
     */
    public String getEndUserTitle() {
        return endUserTitle;
    }

    /**
     *
     * Get the localized end-user message.
     *
     * @return Error message in localized form.
     */
    public String getEndUserMessage() {
        return endUserMessage;
    }

    /**
     * Returns the whole set of links inside this error response.
     *
     * @return The links of this response.
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Chooses between the final inactive state and the busy message; stays false unless assigned,
     * which means the busy message.
     */
    boolean systemShutdown;

    String errorMessage;

    String endUserTitle;

    String endUserMessage;

    List<Link> links;

}
