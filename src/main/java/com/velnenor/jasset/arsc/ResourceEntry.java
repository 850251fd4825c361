/*
 * Reads and writes one resource table entry: a 16-bit header size, 16-bit flags, a 32-bit key,
 * then a body whose shape depends on flag bit 0x1. Complex entries carry a parent and a pair
 * count, then name/value pairs whose names decide the subclass; other entries carry a single
 * value. Encoding writes a placeholder size, lets the subclass write its data through encodeData,
 * then patches the size in. decode returns the subclass that encode's isComplex check expects, so
 * an entry read and written back keeps its flag bits.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for entries.
 *
 */
public abstract class ResourceEntry implements Constants {

    static final Codec<ResourceEntry> CODEC = new Codec<ResourceEntry>() {
        @Override
        public ResourceEntry decode(InputBlock in) throws IOException {
            int start = in.getPos();
            int size = in.getShort();
            int flags = in.getShort();
            int key = in.getInt();

            // 0x2: public flag
            boolean pub = (flags & 2) == 2;

            ResourceEntry entry;
            // 0x1: complex flag
            if ((flags & 1) == 1) {
                int parent = in.getInt();
                int count = in.getInt();
                // A zero count is accepted and gives empty arrays, so the entry becomes a plain
                // MapResourceEntry.
                if (count < 0) {
                    throw new IOException("Invalid entry count: " + count);
                }
                // The pairs start at start + size, not where reading stopped, so any header bytes
                // beyond the ones read here are skipped. For example, with size 16 the parent and
                // count end exactly at offset 16 and no bytes are skipped.
                in.seek(start + size);
                List<Integer> nameList = new ArrayList<Integer>();
                List<ResourceValue> valueList = new ArrayList<ResourceValue>();
                boolean hasBag = false;
                boolean hasSimpleBag = false;
                for (int i = 0; i < count; ++i) {
                    int name = in.getInt();
                    nameList.add(name);
                    valueList.add(ResourceValue.CODEC.decode(in));
                    // 0x01000000: attribute type
                    hasBag |= (name == 0x01000000);
                    // 0x01000004 - 0x01000009: plural quantities
                    hasSimpleBag |= (name == 0x01000004 || name == 0x01000008 || name == 0x01000009
                            || name == 0x01000006 || name == 0x01000007 || name == 0x01000005);
                }
                int[] names = new int[nameList.size()];
                for (int i = 0; i < names.length; ++i) {
                    names[i] = nameList.get(i);
                }
                ResourceValue[] values = valueList.toArray(new ResourceValue[valueList.size()]);
                // The attribute check comes first, so an entry holding both the 0x01000000 name
                // and plural names is decoded as an attribute.
                if (hasBag) {
                    entry = new AttributeResourceEntry(key, pub, parent, names, values);
                } else if (hasSimpleBag) {
                    entry = new PluralResourceEntry(key, pub, parent, names, values);
                } else {
                    entry = new MapResourceEntry(key, pub, parent, names, values);
                }
            } else {
                in.seek(start + size);
                ResourceValue value = ResourceValue.CODEC.decode(in);
                entry = new SimpleResourceEntry(key, pub, value);
            }
            return entry;
        }

        @Override
        public void encode(ResourceEntry entry, OutputBlock out) throws IOException {
            int start = out.getPos();
            // The placeholder is overwritten at start once the data length is known. The writer
            // then seeks back to end so that later writes follow this entry.
            out.putShort(-1); // Patch up
            out.putShort(((entry.isPublic() ? 2 : 0) |
                    (entry.isComplex() ? 1 : 0)));
            out.putInt(entry.getKey());
            // encodeData returns the header bytes it wrote beyond the common 8.
            // SimpleResourceEntry returns 0 and writes its value after the header, so its size
            // field is 8.
            int size = entry.encodeData(out) + 8;
            int end = out.getPos();
            out.seek(start);
            out.putShort(size);
            out.seek(end);
        }
    };

    private final int mKey;
    private final boolean mPublic;

    ResourceEntry(int key, boolean pub) {
        mKey = key;
        mPublic = pub;
    }

    abstract int encodeData(OutputBlock out) throws IOException;

    /**
     * Get the key for this resource entry.
     *
     * @return The key.
     */
    public int getKey() {
        return mKey;
    }

    /**
     * Check if this resource entry is complex.
     *
     * @return True if this resource entry is complex.
     */
    public abstract boolean isComplex();

    /**
     * Check if this resource entry is public.
     *
     * @return True if this resource entry is public.
     */
    public boolean isPublic() {
        return mPublic;
    }
}
