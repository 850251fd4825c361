/*
 * Turns resource-table chunk callbacks into ResourceVisitor calls that feed a ResourceBuilder.
 * String pool and package chunks are stored in fields, and each type chunk then turns its entries
 * into resource ids, names and values using that stored state. The pools and package id must
 * therefore arrive before the type chunks that use them. visitChunksStart and visitChunksEnd
 * bracket the run with the visitor's start and end calls, and a visitor that refuses a resource
 * aborts decoding by exception.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.util.TypedValue;

import com.velnenor.jasset.arsc.Config;
import com.velnenor.jasset.arsc.ResourceEntry;
import com.velnenor.jasset.arsc.ResourceValue;
import com.velnenor.jasset.arsc.SimpleResourceEntry;
import com.velnenor.jasset.arsc.StyleSpan;
import com.velnenor.jasset.log.NullChunkVisitor;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.stream.ResourceVisitor;

import java.io.IOException;
import java.util.List;

class JAssetVisitor extends NullChunkVisitor {

    private final ResourceBuilder mBuilder;

    private final ResourceVisitor mVisitor;

    /**
     * Pools from the last string pool chunk with each id; each is null until received, and lookups
     * into a null pool return null.
     */
    private List<String> mTypes;
    private List<String> mKeys;
    private List<String> mStrings;

    /**
     * Id of the most recent package chunk, used as the top byte of resource ids; reset to 0 when
     * the chunks end.
     */
    private int mPackageId;

    JAssetVisitor(ResourceBuilder builder, ResourceVisitor visitor) {
        super();

        // Both are required; a null argument fails construction with IllegalArgumentException.
        if (builder == null || visitor == null) {
            throw new IllegalArgumentException();
        }

        mBuilder = builder;
        mVisitor = visitor;
    }

    @Override
    public void visitStringPoolChunk(int id, boolean isSorted, boolean isUtf8, List<String> strings,
            List<StyleSpan[]> styles) throws IOException {

        // 1: type names, 2: key names, 0: value strings
        if (id == 1) {
            mTypes = strings;

        } else if (id == 0) {
            mStrings = strings;

        } else if (id == 2) {
            mKeys = strings;
        }
    }

    @Override
    public void visitResourcePackageChunk(int id, String name) throws IOException {
        mPackageId = id;
    }

    @Override
    public void visitResourceTypeChunk(int id, List<ResourceEntry> entries, Config config)
            throws IOException {

        visitResources(mPackageId, id, entries, config);
    }

    @Override
    public void visitChunksStart() throws IOException {
        mVisitor.visitStart(mBuilder);
    }

    @Override
    public void visitChunksEnd() throws IOException {
        mPackageId = 0;
        mVisitor.visitEnd(mBuilder);
    }

    private void visitResources(int packageId, int typeId, List<ResourceEntry> entries, Config config)
            throws IOException {

        // Fills the top 16 bits of the id, and the entry index fills the low 16. For package 0x7f
        // and type 2, entry 5 gets 0x7f020005.
        int prefix = (packageId << 24) | (typeId << 16);
        int i = 0;

        for (ResourceEntry e : entries) {
            // i advances for null entries too, so each id matches the entry's position in the
            // chunk.
            int rid = prefix | i++;
            if (e != null && !mVisitor.skipResource(rid)) {

                String key = getFromPool(mKeys, e.getKey());
                // Type ids start at 1, while the type-name pool is indexed from 0.
                String type = getFromPool(mTypes, typeId - 1);
                JAssetResourceQualifiers qualifier = JAssetResourceQualifiers.valueOfConfig(config);

                if (e instanceof SimpleResourceEntry) {
                    final SimpleResourceEntry entry = (SimpleResourceEntry) e;

                    final ResourceValue value = entry.getValue();
                    final int datatype = value.getType();
                    final int data = value.getData();

                    String string = null;
                    // Only string-typed values resolve to pool text; for other types string stays
                    // null and data carries the raw value.
                    if (datatype == TypedValue.TYPE_STRING) {
                        string = getFromPool(mStrings, data);
                    }

                    boolean ok = mVisitor.visitResource(mBuilder, rid, key, type, qualifier,
                            datatype, data, string);

                    if (!ok) {
                        // Thrown to stop the whole decode at the first refused resource.
                        throw new JAssetResourceDecoder.AbortException();
                    }

                } else {
                    // Any entry that is not simple is reported without a value.
                    boolean ok = mVisitor.visitComplexResource(rid, key, type, qualifier);

                    if (!ok) {
                        throw new JAssetResourceDecoder.AbortException();
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null pool or an index outside 0..size-1 instead of throwing.
     */
    private String getFromPool(List<String> pool, int key) {
        String value = null;
        if (pool != null && key > -1 && pool.size() > key) {
            value = pool.get(key);
        }
        return value;
    }
}
