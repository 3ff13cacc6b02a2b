/*
 * Exercises MpdEditor.edit, which rewrites a DASH manifest to keep only the Representations whose
 * packed indexes are listed. Kept elements stay in document order, and AdaptationSets and Periods
 * left without any Representation are removed. The result replaces any existing destination file
 * and the source is deleted. Unusable input (same path, no Period, non-numeric id, broken XML,
 * missing file) throws IOException and leaves the source in place with no destination written.
 */
package com.ralronia.aegis.offline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class MpdEditorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Element ids equal their positions, so key(p, a, r) names the r-th Representation of the a-th
     * set of the p-th Period.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\">\n"
            + "  <Period id=\"0\">\n"
            + "    <AdaptationSet id=\"0\"><Representation id=\"0\"/><Representation id=\"1\"/><Representation id=\"2\"/></AdaptationSet>\n"
            + "    <AdaptationSet id=\"1\"><Representation id=\"0\"/></AdaptationSet>\n"
            + "    <AdaptationSet id=\"2\"><Representation id=\"0\"/></AdaptationSet>\n"
            + "  </Period>\n"
            + "  <Period id=\"1\"><AdaptationSet id=\"0\"><Representation id=\"0\"/></AdaptationSet></Period>\n"
            + "  <Period id=\"2\"><AdaptationSet id=\"0\"><Representation id=\"0\"/></AdaptationSet></Period>\n"
            + "</MPD>\n";

    /** The combined index the track ids carry: Period in bits 13-15, AdaptationSet 5-12, Representation 0-4. */
    private static int key(int period, int adaptationSet, int representation) {
        // For example key(1, 0, 0) = 8192, key(0, 1, 0) = 32 and key(0, 0, 2) = 2.
        return (period << 13) | (adaptationSet << 5) | representation;
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** "period/adaptationSet/representation" of every Representation left, in document order. */
    private static List<String> kept(File mpd) throws Exception {
        // Matches by tag name across the whole document, so every Representation in every Period
        // is listed in document order.
        NodeList reps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mpd).getElementsByTagName("Representation");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < reps.getLength(); i++) {
            Element rep = (Element) reps.item(i);
            // The fixture nests Representation in AdaptationSet in Period, so two parent steps
            // reach the Period id.
            Element set = (Element) rep.getParentNode();
            ids.add(((Element) set.getParentNode()).getAttribute("id") + "/" + set.getAttribute("id") + "/" + rep.getAttribute("id"));
        }
        return ids;
    }

    @Test
    public void keepsOnlyTheNamedRepresentationsReplacesTheDestinationAndDeletesTheSource() throws Exception {
        File source = write("manifest.mpd", MPD);
        // A destination that already exists with other content shows that edit replaces it.
        File dest = write("manifest.mpd.out", "an older copy");
        // Keys are given out of document order, (0,0,2) before (0,0,0), to show the output order
        // does not follow the key list.
        new MpdEditor(source.getPath(), dest.getPath(), new int[]{key(0, 0, 2), key(0, 0, 0), key(0, 1, 0), key(1, 0, 0)}).edit();

        // Document order is kept and 0/0/1 is gone, as it was not listed.
        assertEquals("[0/0/0, 0/0/2, 0/1/0, 1/0/0]", kept(dest).toString());
        String out = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
        // AdaptationSet 2 and Period 2 had no kept Representation and are removed whole; the
        // output is the assertion message.
        assertTrue(out, !out.contains("<AdaptationSet id=\"2\"") && !out.contains("<Period id=\"2\""));
        assertFalse(source.exists());
    }

    @Test
    public void unusableInputFailsWithIOExceptionKeepingTheSource() throws Exception {
        // Each case is a label and manifest text; the label "same path" also selects the source as
        // destination.
        String[][] cases = {
                {"same path", MPD},
                {"no Period", "<MPD><Other id=\"0\"/></MPD>"},
                {"id not a number", "<MPD><Period id=\"p0\"><AdaptationSet id=\"0\"/></Period></MPD>"},
                {"not XML", "<MPD><Period id=\"0\">"},
        };
        for (String[] c : cases) {
            File source = write("in.mpd", c[1]);
            File dest = c[0].equals("same path") ? source : new File(folder.getRoot(), "out.mpd");
            try {
                new MpdEditor(source.getPath(), dest.getPath(), new int[]{key(0, 0, 0)}).edit();
                fail(c[0]);
            } catch (IOException expected) {
                // After a failed edit the source still exists, and no separate destination was
                // created.
                assertTrue(c[0], source.exists());
                assertTrue(c[0], dest == source || !dest.exists());
            }
        }
        try {
            // A missing source fails with IOException even with an empty key list.
            new MpdEditor(new File(folder.getRoot(), "missing.mpd").getPath(), new File(folder.getRoot(), "o.mpd").getPath(), new int[0]).edit();
            fail("missing source");
        } catch (IOException expected) {
            // no file
        }
    }
}
