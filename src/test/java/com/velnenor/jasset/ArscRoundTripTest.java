/*
 * Exercises the resource-table codec on an APK the build produces: the table is decoded into XML
 * text, checked for structure and values, re-encoded and compared with the original as text and,
 * in part, as bytes. The printed text from print is the yardstick for equality throughout, so any
 * change to how XmlPrinter writes values shows up in several tests at once. A third test compares
 * the config masks aapt wrote in type spec chunks with masks rebuilt from the variants' configs.
 */
package com.velnenor.jasset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnenor.jasset.arsc.ArscDecoder;
import com.velnenor.jasset.arsc.ArscEncoder;
import com.velnenor.jasset.arsc.Config;
import com.velnenor.jasset.arsc.ConfigMask;
import com.velnenor.jasset.arsc.ResourceEntry;
import com.velnenor.jasset.io.ByteArrayInputBlock;
import com.velnenor.jasset.io.ByteArrayIoBlock;
import com.velnenor.jasset.io.FileIoBlock;
import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.MappedZipFileInputInputBlock;
import com.velnenor.jasset.log.NullChunkVisitor;
import com.velnenor.jasset.res.UnResourceful;
import com.velnenor.jasset.sax.SaxChunkVisitor;
import com.velnenor.jasset.sax.XmlPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/** Decodes, prints and re-encodes the resource table of an APK that aapt made in the build. */
@RunWith(RobolectricTestRunner.class)
public class ArscRoundTripTest {
    /**
     * Asserted as the sole package name, so the decoder must return the long name whole.
     */
    private static final String PACKAGE =
            "com.velnenor.jasset.fixture.with.a.package.name.longer.than.sixty.four.characters";

    /**
     * Decodes the given block into XML text with no resource-name lookup, in UTF-8.
     */
    private static String print(InputBlock table) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ArscDecoder(table).accept(new SaxChunkVisitor(new XmlPrinter(out),
                UnResourceful.INSTANCE));
        return out.toString("UTF-8");
    }

    /**
     * A fresh block over the table entry on each call, so no decode shares a block with another.
     */
    private static InputBlock apkTable() throws Exception {
        return new MappedZipFileInputInputBlock(new File("target/skins/jasset.apk"),
                "resources.arsc");
    }

    private static byte[] apkEntry(String name) throws Exception {
        // Reads one zip entry's raw bytes; the zip is closed once they are read.
        try (ZipFile apk = new ZipFile("target/skins/jasset.apk")) {
            return apk.getInputStream(apk.getEntry(name)).readAllBytes();
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> attributes(Document document, String tag, String name) {
        List<String> values = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS("*", tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            // The namespaced lookup is tried first; an empty result falls back to the plain
            // attribute, and an element with neither adds an empty string, keeping one value per
            // element.
            values.add(((Element) nodes.item(i)).getAttributeNS("*", name).isEmpty()
                    ? ((Element) nodes.item(i)).getAttribute(name)
                    : ((Element) nodes.item(i)).getAttributeNS("*", name));
        }
        return values;
    }

    @Test
    public void decodedTablePrintsAsWellFormedXml() throws Exception {
        String xml = print(apkTable());
        Document document = parse(xml);

        assertEquals("resource-table", document.getDocumentElement().getLocalName());
        assertEquals(List.of(PACKAGE), attributes(document, "package", "name"));
        assertEquals(List.of("attr", "drawable", "xml", "string", "color", "dimen", "fraction"),
                attributes(document, "type", "name"));
        List<String> configs = attributes(document, "variant", "config");
        assertTrue(configs.toString(),
                configs.containsAll(List.of("night-v8", "nodpi-v4", "ldrtl", "watch-v8")));
        // Pins the sixth printed variant to night-v8, so a change in variant order fails here.
        assertEquals(0, Config.valueOf("night-v8").diff(Config.valueOf(configs.get(5))));
        assertTrue(xml, xml.contains(">Night<") && xml.contains(">Day<"));
        // values print as they are stored (the first of each name is its default)
        Map<String, String> values = new HashMap<>();
        NodeList nodes = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Elements without a name attribute share the empty key; text content includes that of
            // descendants.
            values.putIfAbsent(((Element) nodes.item(i)).getAttribute("name"),
                    nodes.item(i).getTextContent());
        }
        assertEquals("He said \"hi\" & left <fast>, grüße", values.get("quote"));
        assertEquals("1.5dp", values.get("half"));
        assertEquals("1.25", values.get("ratio"));
        assertEquals("50%", values.get("part"));
        assertEquals("25%p", values.get("part_of_parent"));
        assertEquals(List.of("1"), attributes(document, "attr", "min"));
        assertEquals(List.of("5"), attributes(document, "attr", "max"));
    }

    @Test
    public void reEncodedTableDecodesToSameText() throws Exception {
        String printed = print(apkTable());
        ByteArrayIoBlock encoded = new ByteArrayIoBlock();
        new ArscDecoder(apkTable()).accept(new ArscEncoder(encoded));
        assertEquals(printed, print(new ByteArrayInputBlock(encoded.asArray())));
        // the global string pool, with the styled string's spans, byte for byte as aapt wrote it
        byte[] original = apkEntry("resources.arsc");
        // The table header fills bytes 0 to 11, so the string pool chunk starts at 12 and its size
        // sits at 16; end is where that chunk stops.
        int end = 12 + ByteBuffer.wrap(original, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertArrayEquals(Arrays.copyOfRange(original, 12, end),
                Arrays.copyOfRange(encoded.asArray(), 12, end));
        // and a binary XML with a text node
        byte[] note = apkEntry("res/xml/note.xml");
        ByteArrayIoBlock xml = new ByteArrayIoBlock();
        new ArscDecoder(new ByteArrayInputBlock(note)).accept(new ArscEncoder(xml));
        // The whole file must match, not only its string pool.
        assertArrayEquals(note, xml.asArray());

        // through a file, written and read back little-endian like the format
        File file = File.createTempFile("table", ".arsc");
        // The writer block is closed by try-with-resources before a second block opens the file
        // for reading.
        try (FileIoBlock out = new FileIoBlock(file)) {
            new ArscDecoder(apkTable()).accept(new ArscEncoder(out));
        }
        try (FileIoBlock in = new FileIoBlock(file)) {
            assertEquals(printed, print(in));
        }
    }

    @Test
    public void configMasksOfVariantsMatchTheTypeSpecFlagsAaptWrote() throws Exception {
        final Map<Integer, List<ConfigMask>> specs = new HashMap<>();
        final Map<Integer, List<Config>> variants = new HashMap<>();
        new ArscDecoder(apkTable()).accept(new NullChunkVisitor() {
            @Override
            public void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks) {
                // A copy is kept per type id; only the first mask of each list is compared below.
                specs.put(id, new ArrayList<>(masks));
            }

            @Override
            public void visitResourceTypeChunk(int id, List<ResourceEntry> entries,
                    Config config) {
                // Every type chunk adds its config, so a type collects one entry per variant.
                variants.computeIfAbsent(id, key -> new ArrayList<>()).add(config);
            }
        });
        for (int type : new int[] {4, 6}) {
            // string/label has a -night variant and dimen/gap an -ldrtl one
            ConfigMask combined = new ConfigMask(variants.get(type).toArray(new Config[0]));
            // A mask built from all of a type's variant configs must print the same as the first
            // entry's mask aapt wrote.
            assertEquals(specs.get(type).get(0).toString(), combined.toString());
        }
    }
}
