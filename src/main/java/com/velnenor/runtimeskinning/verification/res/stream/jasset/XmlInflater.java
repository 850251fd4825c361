package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Validates one element of a view animation. The implementations shown only read attributes of the
 * current tag and never move the parser, so the caller's element loop continues from it.
 */
interface XmlInflater {
    /**
     * Checks whether the element the parser is positioned on is accepted.
     * 
     * @param resourceful the resourceful object
     * @param res the xml resource
     * @param qualifier the qualifier at which the resource is being decoded
     * @param xrp the parser that contains the xml tree. Should be positioned on a tag but not yet on
     *            the first child tag
     * @return true if the element is accepted
     */
    public boolean inflate(Resourceful resourceful, JAssetResource res,
            ResourceQualifiers qualifier,
            XmlResourceParser xrp) throws XmlPullParserException, IOException;
}
