/*
 * Compiles text XML through a namespace-aware SAX parser into binary XML chunks, using a
 * Resourceful for attribute names and a Scheme for attribute formats. One test prints the chunks
 * back through the decoder to check how colour literals are stored; the other feeds them to the
 * platform's XmlBlock parser and builds a real Button from them. Together they cover both readers
 * of the compiled bytes: this library's decoder and Android's own.
 */
package com.velnenor.jasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.widget.Button;

import com.velnenor.jasset.arsc.ArscDecoder;
import com.velnenor.jasset.arsc.ArscEncoder;
import com.velnenor.jasset.arsc.AttributeResourceEntry;
import com.velnenor.jasset.arsc.ResourceValue;
import com.velnenor.jasset.io.ByteArrayInputBlock;
import com.velnenor.jasset.io.ByteArrayIoBlock;
import com.velnenor.jasset.res.Resourceful;
import com.velnenor.jasset.res.Scheme;
import com.velnenor.jasset.res.UnResourceful;
import com.velnenor.jasset.sax.ChunkContentHandler;
import com.velnenor.jasset.sax.SaxChunkVisitor;
import com.velnenor.jasset.sax.XmlPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/** Compiles text XML into binary XML chunks, prints them back and reads them as Android does. */
@RunWith(RobolectricTestRunner.class)
public class XmlCompileTest {
    /**
     * The id the stub Resourceful hands out for the textColor name; every other name gets 0 and
     * every other id no name.
     */
    private static final int TEXT_COLOR = 0x01010098;

    /** The platform's textColor attribute: a colour or a reference. */
    private static final Resourceful RESOURCES = new Resourceful() {
        @Override
        public int getResourceId(String name) {
            return "android:attr/textColor".equals(name) ? TEXT_COLOR : 0;
        }

        @Override
        public String getResourceName(int id) {
            return id == TEXT_COLOR ? "android:attr/textColor" : null;
        }
    };

    private static byte[] compile(String xml, Resourceful resources, Scheme scheme)
            throws Exception {
        ByteArrayIoBlock binary = new ByteArrayIoBlock();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets the android: prefix reach the handler as its namespace URI.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Each SAX event is turned into chunks written by the encoder into the in-memory block
        // returned below.
        reader.setContentHandler(new ChunkContentHandler(new ArscEncoder(binary), resources,
                scheme, "android", true));
        reader.parse(new InputSource(new ByteArrayInputStream(
                xml.getBytes(StandardCharsets.UTF_8))));
        return binary.asArray();
    }

    private static String compileAndPrint(String color) throws Exception {
        // Every attribute id gets the same definition, accepting a reference or a colour.
        Scheme scheme = id -> new AttributeResourceEntry(0, true, 0,
                AttributeResourceEntry.REFERENCE | AttributeResourceEntry.COLOR);
        String xml = "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:textColor=\"" + color + "\" />";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The compiled bytes are decoded and printed with no resource lookup, so the test reads
        // the colour as the stored value.
        new ArscDecoder(new ByteArrayInputBlock(compile(xml, RESOURCES, scheme)))
                .accept(new SaxChunkVisitor(new XmlPrinter(out), UnResourceful.INSTANCE));
        return out.toString("UTF-8");
    }

    @Test
    public void colourLiteralsCompileByTheirNumberOfDigits() throws Exception {
        String shortForm = compileAndPrint("#F00");
        String longForm = compileAndPrint("#80112233");
        // Three digits expand digit by digit with full alpha: F, 0, 0 become ff, 00, 00 behind an
        // ff alpha, giving #ffff0000; eight digits keep their own alpha of 80.
        assertTrue(shortForm, shortForm.contains("textColor=\"#ffff0000\""));
        assertTrue(longForm, longForm.contains("textColor=\"#80112233\""));
    }

    @Test
    public void compiledLayoutReadsBackThroughAndroidsParser() throws Exception {
        Resourceful framework = new Resourceful() {
            @Override
            public int getResourceId(String name) {
                // Names and ids resolve against the system resources, so @android:string/ok
                // compiles to the platform's id.
                return Resources.getSystem().getIdentifier(name, null, null);
            }

            @Override
            public String getResourceName(int id) {
                return Resources.getSystem().getResourceName(id);
            }
        };
        // Formats per platform attribute; the Scheme passed below is this map's get, so any id
        // missing here yields null.
        Map<Integer, Scheme.Definition> formats = Map.of(
                android.R.attr.enabled, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.BOOLEAN),
                android.R.attr.textColor, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.REFERENCE | AttributeResourceEntry.COLOR),
                android.R.attr.text, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.REFERENCE),
                android.R.attr.maxLines, new AttributeResourceEntry(0, true, 0,
                        new ResourceValue(16, 0), new ResourceValue(16, 100)),
                android.R.attr.alpha, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.FLOAT),
                android.R.attr.textSize, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.DIMENSION),
                android.R.attr.background, new AttributeResourceEntry(0, true, 0,
                        AttributeResourceEntry.REFERENCE | AttributeResourceEntry.COLOR));
        String xml = "<Button xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " class=\"android.widget.Button\" android:textSize=\"14sp\""
                + " android:text=\"@android:string/ok\" android:textColor=\"#88ff00aa\""
                + " android:maxLines=\"4\" android:alpha=\"0.5\" android:enabled=\"false\""
                + " android:background=\"@null\" />";
        // XmlBlock reads the compiled bytes as the platform reads resources, giving a parser that
        // is also an AttributeSet.
        XmlResourceParser parser = new XmlBlock(compile(xml, framework, formats::get)).newParser();
        // Steps past the start of the document so the parser sits on the Button element when the
        // view reads its attributes.
        while (parser.next() != XmlPullParser.START_TAG) {
            // up to the element
        }

        Context context = RuntimeEnvironment.getApplication();
        Button view = new Button(context, parser);
        assertFalse(view.isEnabled());
        // The hex literal is a negative int, the same bits as the ARGB colour with its high alpha
        // byte.
        assertEquals(0x88ff00aa, view.getCurrentTextColor());
        assertEquals(context.getString(android.R.string.ok), view.getText().toString());
        assertEquals(4, view.getMaxLines());
        assertEquals(0.5f, view.getAlpha(), 0);
        // 14sp is scaled by the display metrics and compared within a tolerance of 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()), view.getTextSize(), 0.01f);
        // @null leaves the view with no background drawable.
        assertNull(view.getBackground());
    }
}
