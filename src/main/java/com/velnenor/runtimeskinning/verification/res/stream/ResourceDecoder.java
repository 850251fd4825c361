package com.velnenor.runtimeskinning.verification.res.stream;

import java.io.IOException;

/**
 * false means the content was rejected. Failure to read it is an IOException instead.
 */
public interface ResourceDecoder {

    /**
     * Visits all resources.
     *
     * @param visitor the visitor that will process enumerated data
     * @return true if the file is accepted
     * @throws IOException if the specified resource can not be accessed
     */
    boolean accept(ResourceVisitor visitor) throws IOException;

    /**
     * Visits all assets.
     *
     * @param visitor the visitor that will process enumerated data
     * @return true if the file is accepted
     * @throws IOException if the specified resource can not be accessed
     */
    boolean accept(AssetVisitor visitor) throws IOException ;
}
