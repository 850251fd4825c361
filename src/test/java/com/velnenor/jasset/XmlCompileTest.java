package com.velnenor.jasset;

import static org.junit.Assert.assertTrue;

import com.velnenor.jasset.arsc.ArscDecoder;
import com.velnenor.jasset.arsc.ArscEncoder;
import com.velnenor.jasset.arsc.AttributeResourceEntry;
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
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/** Compiles text XML into binary XML chunks and prints them back. */
@RunWith(RobolectricTestRunner.class)
public class XmlCompileTest {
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

    private static String compileAndPrint(String color) throws Exception {
        Scheme scheme = id -> new AttributeResourceEntry(0, true, 0,
                AttributeResourceEntry.REFERENCE | AttributeResourceEntry.COLOR);
        ByteArrayIoBlock binary = new ByteArrayIoBlock();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        String xml = "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:textColor=\"" + color + "\" />";
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new ChunkContentHandler(new ArscEncoder(binary), RESOURCES,
                scheme, "android", true));
        reader.parse(new InputSource(new ByteArrayInputStream(
                xml.getBytes(StandardCharsets.UTF_8))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ArscDecoder(new ByteArrayInputBlock(binary.asArray()))
                .accept(new SaxChunkVisitor(new XmlPrinter(out), UnResourceful.INSTANCE));
        return out.toString("UTF-8");
    }

    @Test
    public void colourLiteralsCompileByTheirNumberOfDigits() throws Exception {
        String shortForm = compileAndPrint("#F00");
        String longForm = compileAndPrint("#80112233");
        assertTrue(shortForm, shortForm.contains("textColor=\"#ffff0000\""));
        assertTrue(longForm, longForm.contains("textColor=\"#80112233\""));
    }
}
