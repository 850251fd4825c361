/*
 * Carries the end-user title, message and help link name and URL taken from a shutdown error
 * response. It exposes them through getters and appends them to the base class text in toString.
 */
package com.velnenor.runtimeskinning.sonyselect;

/**
 * Subclass of BaseException indicating that the server has indicated that it is time for Sony
 * Select to shut down.
 */
public class ExpiredException extends BaseException {

    private final String mTitle;
    private final String mBody;
    private final String mLinkName;
    private final String mUrl;

    /**
     * Calls the no-argument superclass constructor implicitly, so no message or cause is set on
     * the base exception.
     */
    public ExpiredException(final String title, final String body, final String linkName,
                            final String url) {
        mTitle = title;
        mBody = body;
        mLinkName = linkName;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getLinkName() {
        return mLinkName;
    }

    public String getLinkUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        // Appends the four fields to the base text, producing for example "…(mTitle=t, mBody=b,
        // mLinkName=null, mUrl=null)".
        return new StringBuilder(super.toString()).append('(').append("mTitle=").append(mTitle)
                .append(", mBody=").append(mBody).append(", mLinkName=").append(mLinkName)
                .append(", mUrl=").append(mUrl).append(')').toString();
    }
}
