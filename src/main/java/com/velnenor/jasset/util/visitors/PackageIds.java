package com.velnenor.jasset.util.visitors;

import android.util.SparseArray;

import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;
import java.nio.charset.Charset;

/** A helper class for resource chunk visitors. Represents chunks of type
 *  {@code 0x0203}. */
class PackageIds extends SparseArray<String> {

    /** The chunk type that this class represents. */
    static final int CHUNK_TYPE = 0x0203;

    /** Maximum length for package names, in UTF-16 characters. This is also
     *  the length we always read from the chunk. */
    private static final int PACKAGE_NAME_MAX_LEN = 128;

    /** Charset for package names */
    private static final Charset UTF16LE = Charset.forName("UTF-16LE");

    /** Construct an instance.
     *
     *  @param in The input with chunk body data.
     *  @param numAllowed Number of permitted references.
     *  @throws IOException It the library references looks invalid. */
    PackageIds(InputBlock in, int numAllowed) throws IOException {
        // A negative count or one above numAllowed is rejected before anything is read. A count of
        // zero gives an empty map.
        int numRefs = in.getInt();
        if (numRefs < 0 || numRefs > numAllowed)
            throw new IOException(
                    "Illegal number of package IDs, " + numRefs);

        for (int i = 0; i < numRefs; i++) {
            // Each reference has a package ID (an int) followed by a
            // fixed-size, zero-terminated UTF-16 LE package name. The whole
            // name field is always read, and anything after the terminator
            // is discarded.
            int id = in.getInt();
            // The full 256-byte name field is always consumed, whatever the name length. Each
            // reference is therefore exactly 4 + 256 = 260 bytes, and the next ID starts at a
            // fixed offset.
            byte[] bytes = in.getBytes(PACKAGE_NAME_MAX_LEN * 2);
            int nameLen = 0;
            // Worked example: bytes 61 00 62 00 00 00 stop at nameLen 4 and decode to "ab". A
            // field with no zero unit decodes all 128 characters.
            while (nameLen < bytes.length && ((bytes[nameLen] | bytes[nameLen + 1]) != 0))
                // Each iteration checks one UTF-16 code unit for zero.
                nameLen += 2;

            String name = new String(bytes, 0, nameLen, UTF16LE);
            // IDs need not arrive in increasing order. A repeated ID replaces the name stored
            // earlier.
            append(id, name);
        }
    }
}
