package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A span describing a text style between a start and an end.
 *
 */
public class StyleSpan {

    /**
     * A span list is a sequence of (name, first, last) int triples ended by -1 in the name
     * position.
     */
    static final Codec<StyleSpan[]> CODEC = new Codec<StyleSpan[]>() {
        @Override
        public StyleSpan[] decode(InputBlock in) throws IOException {
            List<StyleSpan> spans = new ArrayList<StyleSpan>();
            for (;;) {
                int id = in.getInt();
                // -1 is the terminator, so a span named -1 would end the list early when read
                // back.
                if (id == -1) { // End of span list
                    break;
                }
                int start = in.getInt();
                int end = in.getInt();
                spans.add(new StyleSpan(id, start, end));
            }
            return spans.toArray(new StyleSpan[spans.size()]);
        }

        @Override
        public void encode(StyleSpan[] spans, OutputBlock out) throws IOException {
            // An empty array writes only the terminator.
            for (StyleSpan span : spans) {
                out.putInt(span.getName());
                out.putInt(span.getFirst());
                out.putInt(span.getLast());
            }
            out.putInt(-1);
        }
    };

    private final int mName;
    private final int mFirst;
    private final int mLast;

    /**
     * Create a text style span.
     *
     * @param name The name of the style.
     * @param first Start of the text.
     * @param last End of the text.
     */
    public StyleSpan(int name, int first, int last) {
        mName = name;
        mFirst = first;
        mLast = last;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StyleSpan) {
            StyleSpan span = (StyleSpan) o;
            // All three fields must match.
            return span.mName == mName && span.mFirst == mFirst && span.mLast == mLast;
        }
        return false;
    }

    /**
     * Get the first element of this span.
     *
     * @return The first element.
     */
    public int getFirst() {
        return mFirst;
    }

    /**
     * Get the last element of this span.
     *
     * @return The last element.
     */
    public int getLast() {
        return mLast;
    }

    /**
     * Get the name of the style for this span.
     *
     * @return The name.
     */
    public int getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        // XOR is consistent with equals, but spans whose fields are permuted collide, e.g. (1, 2,
        // 3) and (3, 2, 1).
        return mName ^ mFirst ^ mLast;
    }
}
