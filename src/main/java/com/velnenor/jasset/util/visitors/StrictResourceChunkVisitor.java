package com.velnenor.jasset.util.visitors;

import com.velnenor.jasset.arsc.Attribute;
import com.velnenor.jasset.arsc.ChunkVisitor;
import com.velnenor.jasset.arsc.Config;
import com.velnenor.jasset.arsc.ConfigMask;
import com.velnenor.jasset.arsc.ResourceEntry;
import com.velnenor.jasset.arsc.StyleSpan;
import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * Not so relaxed ARSC output visitor.
 *
 * <p>Validates the chunk order of a resource table and forwards all
 * accepted chunks to a chained visitor.
 *
 * <ul>
 *   <li>At most a configured number of packages
 *   <li>Package resource ID must be between 1 and 255 included
 *   <li>Duplicate package IDs, duplicate package names, or duplicate type
 *       IDs within a package, get rejected</li>
 *   <li>Resource type chunks must match the type ID and entry count of
 *       the preceding type spec chunk</li>
 *   <li>At most one library chunk, referencing only the UXP package</li>
 *   <li>XML chunks are rejected</li>
 * </ul>
 */
public class StrictResourceChunkVisitor implements ChunkVisitor {

    /** Maximum number of packages in a resource table, enforced. */
    private final int mMaxPackages;

    /** The visitor chain: we forward all visitor entries handled here to
     *  the supplied visitor instance. */
    private final ChunkVisitor mOut;

    /** The package IDs of all entries handled so far. */
    private final HashSet<Integer> mPackageIds = new HashSet<Integer>();

    /** The package names. */
    private final HashSet<String> mPackageNames = new HashSet<String>();

    /** Type IDs for the current package. */
    private final HashSet<Integer> mTypeIds = new HashSet<Integer>();

    /** The only package ID we accept. */
    private static final int UXP_PACKAGE_ID = 2;

    /** The only package name we accept.  */
    private static final String UXP_PACKAGE = "com.sonyericsson.uxp";

    /** Internal state. */
    private State mState;

    /** Current type ID we expect entries for. */
    private int mCurrentTypeId;

    /** The expected number of entries in the current type. */
    private int mCurrentEntryCount;

    /** Number of library chunks seen so far; only one is allowed. */
    private int mNumberOfLibraryChunks;

    /**
     * Create a new instance.
     * @param maxPackages Maximum number of packages in a resource table.
     * @param out    The chained visitor.
     */
    public StrictResourceChunkVisitor(
            int maxPackages, ChunkVisitor out) {
        if (out == null)
            throw new IllegalArgumentException("Visitor must not be null");
        // At least one package must be allowed, or the package count check would reject every
        // table.
        if (maxPackages < 1)
                throw new IllegalArgumentException(
                        "Must allow at least one package");

        mMaxPackages = maxPackages;
        mOut = out;
        // Chunks are accepted only after visitChunksStart() moves the visitor out of INIT.
        mState = State.INIT;
        mNumberOfLibraryChunks = 0;
    }

    // -- Checks ------------------------------------------------------------

    /**
     * Throws an IOException reporting an errneous chunk type
     * @param tag    The chunk tag, the created exception will embed it in a
     * message.
     * @throws IOException Always thrown.
     */
    private void failChunk(String tag) throws IOException {
        fail("Unexpected chunk: " + tag);
    }

    /**
     * Throws an IOException with a cause
     *
     * @param msg    The cause
     * @throws IOException Always thrown.
     */
    private void fail(String msg) throws IOException {
        throw new IOException(msg);
    }

    /**
     * Change the state of this visitor.
     *
     * @param to Target state.
     * @param from All allowed source states.
     * @throws IOException Thrown if current output is invalid.
     */
    private void toFrom(State to, State... from) throws IOException {
        if (from.length == 0)
            throw new IllegalArgumentException(
                    "Must supply at least one from state");

        // The first matching source state wins. On no match the state is left unchanged and an
        // IOException is thrown.
        for (State f : from)
            if (mState == f) {
                mState = to;
                return;
            }
        fail("Invalid chunk transition: " + mState + " --> " + to);
    }

    /** Resets the visitor state. This allows using the instance for
     *  another container. */
    public void rewind() {
        // mCurrentTypeId and mCurrentEntryCount are not reset here. They are reset by the next
        // package chunk.
        mState = State.INIT;
        mNumberOfLibraryChunks = 0;
        mPackageIds.clear();
        mPackageNames.clear();
        mTypeIds.clear();
    }

    /** Sanity check to ensure that the visitor chain ended normally. */
    public void ensureEnd() throws IOException {
        // Valid only after visitChunksEnd(). DISABLED has no outgoing transition, so a second
        // call, or any further chunk, fails until rewind().
        toFrom(State.DISABLED, State.END);
    }

    // -- Visitor implementation --------------------------------------------

    @Override
    public void visitUnknownChunk(int tag, int offset,
            int headerSize, int chunkSize, InputBlock body)
                    throws IOException {
        // Library chunks are checked in any state and are never forwarded to the chained visitor.
        if (tag == PackageIds.CHUNK_TYPE) {
            if (mNumberOfLibraryChunks > 0)
                throw new IOException(
                        "More than one library chunk encountered");
            mNumberOfLibraryChunks += 1;

            // numAllowed of 1 makes PackageIds throw for two or more references before any check
            // below runs.
            PackageIds pkgIds = new PackageIds(body, 1);
            int numRefs = pkgIds.size();
            if (numRefs > 0) {
                // If there are any references, we only allow one: id is two
                // and reference is our package name
                if (numRefs == 1) {
                    // The single reference must carry both ID 2 and exactly the UXP package name;
                    // either mismatch fails.
                    if (pkgIds.keyAt(0) != UXP_PACKAGE_ID ||
                            !UXP_PACKAGE.equals(pkgIds.valueAt(0)))
                        failChunk(String.format("Library chunk, id=0x%08X, name=%s",
                                pkgIds.keyAt(0), pkgIds.valueAt(0)));
                    // else, it's ok
                } else
                    failChunk("Unsupported # of packages in library chunk, size="
                            + numRefs);
            }

            // An empty library chunk is accepted as well
        } else
            failChunk("Unknown(" + tag + ")");
    }

    @Override
    public void visitResourceTableChunk(int size) throws IOException {
        toFrom(State.RES_TABLE, State.START);
        mOut.visitResourceTableChunk(size);
    }

    @Override
    public void visitXmlTreeChunk() throws IOException {
        failChunk("XmlTree");
    }

    @Override
    public void visitStringPoolChunk(int kind, boolean sorted, boolean utf8,
            List<String> strings, List<StyleSpan[]> styles) throws IOException {
        // The order is fixed: global pool (0) right after the table, type name pool (1) right
        // after a package, key pool (2) right after the type pool.
        switch (kind) {
            case 0:
                // global string pool
                toFrom(State.STRING_POOL, State.RES_TABLE);
                break;

            case 1:
                toFrom(State.TYPE_POOL, State.RES_PACKAGE);
                break;

            case 2:
                toFrom(State.KEY_POOL, State.TYPE_POOL);
                break;

            default:
                // fail() always throws, so an unknown pool kind is never forwarded.
                fail("Unexpected string pool: " + kind);
        }

        mOut.visitStringPoolChunk(kind, sorted, utf8, strings, styles);
    }

    @Override
    public void visitStartNamespaceChunk(int row, int prefix, int uri)
            throws IOException {
        failChunk("StartNamespace");
    }

    @Override
    public void visitEndNamespaceChunk(int row, int prefix, int uri)
            throws IOException {
        failChunk("EndNamespace");
    }

    @Override
    public void visitStartElementChunk(int row, int comment, int ns, int name,
            Attribute[] attrs, int styleIdx, int classIdx, int idIdx)
            throws IOException {
        failChunk("StartElement");
    }

    @Override
    public void visitEndElementChunk(int row, int ns, int name)
            throws IOException {
        failChunk("EndElement");
    }

    @Override
    public void visitCdataChunk(int row, int cData) throws IOException {
        failChunk("Cdata");
    }

    @Override
    public void visitResourceMapChunk(List<Integer> values) throws IOException {
        failChunk("ResourceMap");
    }

    @Override
    public void visitResourcePackageChunk(int id, String name)
            throws IOException {
        // Checked before the new package is recorded. With maxPackages 2, the third package chunk
        // fails.
        if (mPackageNames.size() == mMaxPackages)
            fail("More than " + mMaxPackages + " packages");

        if (id < 1 || id > 255)
            fail("Invalid pakage ID: " + id);
        if (mPackageIds.contains(0 + id))
            fail("Duplicate package IDs: " + id);

        // Only names that are reverse domain names are allowed
        if (name.isEmpty())
            fail("Package name is empty");
        // dot starts true, so the first character must be a letter. Each segment after a dot must
        // also start with a letter. Digits and '_' are accepted only inside a segment, and "a..b"
        // fails on the second dot.
        boolean dot = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!dot && c == '.') {
                // Dot separation, fine
                dot = true;
                continue;
            }

            if ((c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (((c >= '0' && c <= '9') || c == '_') && !dot)) {
                dot = false;
                continue;
            }

            // All others are a fail
            fail("Invalid character in package name: " + c);
        }

        if (mPackageNames.contains(name))
            fail("Duplicate package names: " + name);

        // All checks run before the state changes and before anything is recorded. A rejected
        // package leaves the ID and name sets untouched. A package may follow the global pool or
        // any point after the previous package's key pool.
        toFrom(State.RES_PACKAGE, State.STRING_POOL, State.KEY_POOL,
                State.TYPE_SPEC, State.RES_TYPE);

        mPackageNames.add(name);
        mPackageIds.add(0 + id);

        // New package: type IDs are per package, so they must be cleared out
        mTypeIds.clear();
        // -1 never matches a valid type ID (1..255), so a type chunk before this package's first
        // type spec fails the ID check.
        mCurrentTypeId = -1;
        mCurrentEntryCount = -1;

        mOut.visitResourcePackageChunk(id, name);
    }

    @Override
    public void visitResourceTypeChunk(int id, List<ResourceEntry> entries,
            Config cfg) throws IOException {
        if (id < 1 || id > 255)
            fail("Invalid type ID: " + id);

        // Type chunks must belong to the preceding type spec
        if (id != mCurrentTypeId)
            fail("Inconsistent type ID: " + mCurrentTypeId + "!=" + id);

        // Make sure entry counts of ResourceType and TypeSpec chunk matches
        if (mCurrentEntryCount != entries.size()) {
            fail("Invalid number of resource entries in type: "
                    + mCurrentEntryCount + "!=" + entries.size());
        }

        // Several type chunks (one per config) may follow one type spec. Each must match the
        // spec's ID and mask count.
        toFrom(State.RES_TYPE, State.RES_TYPE, State.TYPE_SPEC);
        mOut.visitResourceTypeChunk(id, entries, cfg);
    }

    @Override
    public void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks)
            throws IOException {
        if (id < 1 || id > 255)
            fail("Invalid type ID: " + id);
        if (mTypeIds.contains(id))
            fail("Duplicate type IDs: " + id);
        mTypeIds.add(id);

        mCurrentTypeId = id;
        mCurrentEntryCount = masks.size();
        // A type spec may directly follow another spec, so a spec with no type chunks is accepted.
        toFrom(State.TYPE_SPEC, State.TYPE_SPEC, State.RES_TYPE, State.KEY_POOL);
        mOut.visitResourceTypeSpecChunk(id, masks);
    }

    @Override
    public void visitChunksEnd() throws IOException {
        // A table can end only inside a package. A table that never reached a package key pool
        // fails here.
        toFrom(State.END, State.RES_TYPE, State.TYPE_SPEC, State.KEY_POOL);
        mOut.visitChunksEnd();
    }

    @Override
    public void visitChunksStart() throws IOException {
        toFrom(State.START, State.INIT);
        mOut.visitChunksStart();
    }

    /**
     * State machine for the strict ARSC visitor.
     */
    private enum State {
        /** Safety: visitor not used. */
        INIT,

        /** visit chunks start */
        START,

        /** visit resource table start */
        RES_TABLE,

        /** visit global string pool */
        STRING_POOL,

        /** visit resource package start */
        RES_PACKAGE,

        /** visit type name pool  */
        TYPE_POOL,

        /** visit entry name pool */
        KEY_POOL,

        /** visit type spec */
        TYPE_SPEC,

        /** visit resource chunk */
        RES_TYPE,

        /** visit chunks end */
        END,

        /** End verified; no further transitions are accepted */
        DISABLED
    }
}
