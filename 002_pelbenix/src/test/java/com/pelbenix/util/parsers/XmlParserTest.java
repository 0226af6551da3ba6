/*
 * Feeds GPX-like XML to XmlParser, whole or split into chunks. Each event the callback receives is
 * logged as event plus node name, and each completed node is kept by name for later lookups. The
 * tests check the event order, attribute reads as string, double or long, text stored under the
 * "_" key, and parent links, including the top node having none.
 */
package com.pelbenix.util.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;

public class XmlParserTest {
    /**
     * JUnit 4 builds a new instance for each test, so these collections and the parser start empty
     * every time.
     */
    private final List<String> events = new ArrayList<>();
    private final Map<String, XmlParser.XmlNode> done = new HashMap<>();
    /**
     * The callback returns Unit.INSTANCE because XmlParser takes a Kotlin function type, which
     * Java must answer with a value.
     */
    private final XmlParser parser = new XmlParser((node, event) -> {
        events.add(event + " " + node.getName());
        // Keyed by node name, so a later completed node with the same name replaces an earlier
        // one.
        if (event == XmlParser.NodeEvent.COMPLETE) done.put(node.getName(), node);
        return Unit.INSTANCE;
    });

    @Test
    public void chunkedDocumentGivesNodeEventsAttributesAndText() {
        // In the XML the creator value is Sen\"sez; the parser must not end the value at the
        // escaped quote, and getString returns it with the backslash kept.
        String xml = "<gpx version=\"1.1\" creator=\"Sen\\\"sez\"><trk><name>Morning ride</name>"
                + "<pt lat=\"52.5\" ele=\"12\"/><end/></trk></gpx>";
        // Chunk borders inside a tag name, an attribute value and a text node.
        for (String chunk : new String[] {xml.substring(0, 3), xml.substring(3, 15), xml.substring(15, 55), xml.substring(55)}) {
            // With these offsets the borders fall after "<gp", after version="1 and after
            // "Mornin".
            parser.parse(chunk);
        }

        assertEquals(List.of("INIT gpx", "INIT trk", "INIT name", "COMPLETE name", "INIT pt", "COMPLETE pt",
                "INIT end", "COMPLETE end", "COMPLETE trk", "COMPLETE gpx"), events);
        XmlParser.XmlNode gpx = done.get("gpx");
        assertEquals(1.1, gpx.getDouble("version"), 0);
        assertEquals("Sen\\\"sez", gpx.getString("creator"));
        assertNull(gpx.getParent());
        XmlParser.XmlNode trk = gpx.getChild("trk");
        assertEquals("Morning ride", trk.getChild("name").getString("_"));
        XmlParser.XmlNode pt = trk.getChild("pt");
        assertEquals(52.5, pt.getDouble("lat"), 0);
        // ele="12" reads as a Long but getDouble gives null for it, while lat="52.5" reads as a
        // Double.
        assertEquals(Long.valueOf(12), pt.getLong("ele"));
        assertNull(pt.getDouble("ele"));
        assertEquals(trk, trk.getChild("end").getParent());
    }

    @Test
    public void declarationSpacesBeforeCloseAndQuotesInText() {
        // The declaration is reported as a node named ?xml; spaces before > and before /> are
        // allowed, and quotes inside text are kept as written.
        parser.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx ><trk name=\"a\" >"
                + "<desc>Say \"hi\"</desc><pt lat=\"1.5\" /></trk ></gpx>");

        assertEquals(List.of("INIT ?xml", "COMPLETE ?xml", "INIT gpx", "INIT trk", "INIT desc", "COMPLETE desc",
                "INIT pt", "COMPLETE pt", "COMPLETE trk", "COMPLETE gpx"), events);
        assertNull(done.get("gpx").getParent());
        XmlParser.XmlNode trk = done.get("gpx").getChild("trk");
        assertEquals("a", trk.getString("name"));
        assertEquals("Say \"hi\"", trk.getChild("desc").getString("_"));
        assertEquals(1.5, trk.getChild("pt").getDouble("lat"), 0);
    }
}
