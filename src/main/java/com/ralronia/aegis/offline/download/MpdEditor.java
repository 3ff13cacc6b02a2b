/*
 * Rewrites an XML manifest at sourcePath so that only the selected tracks remain, writes it to
 * destPath and deletes the source. The constructor splits each combined track id with VdoUtils
 * into three indices, held as a TrackKey of period, adaptation-set and representation ids. edit
 * runs rewriteFile, which parses the source, prunes Period, AdaptationSet and Representation
 * elements in three nested passes and serializes the DOM. Every checked failure reaches the caller
 * as an IOException, as does a NumberFormatException from a non-numeric id attribute.
 */
package com.ralronia.aegis.offline.download;

import app.util.VdoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class MpdEditor {

    /**
     * rewriteFile throws IOException before reading anything when both paths are equal, since the
     * destination is deleted before it is written.
     */
    private final String sourcePath;    // the path must be different path for input and output.
    private final String destPath;
    private final TrackKey[] keepTracks;

    public MpdEditor(String sourcePath, String destPath, int[] trackIds) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        this.keepTracks = new TrackKey[trackIds.length];
        for (int i = 0; i < trackIds.length; i++) {
            int combinedIndex = trackIds[i];
            // The three parts fill periodId, adaptationSetId and representationId in that order,
            // so they must match the id attributes in the manifest.
            int groupIndex = VdoUtils.getGroupIndex(combinedIndex);
            int midIndex = VdoUtils.getMidIndex(combinedIndex);
            int slotIndex = VdoUtils.getSlotIndex(combinedIndex);
            this.keepTracks[i] = new TrackKey(groupIndex, midIndex, slotIndex);
        }
    }

    private static final String TAG = "MEditor";

    private Document filterDocument(InputStream srcStream, TrackKey[] keepTracks) throws IOException, ParserConfigurationException, SAXException {
        Objects.requireNonNull(srcStream);

        VdoUtils.logInfo(TAG, "keep " + Arrays.toString(keepTracks));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // If the parser rejects these features, the failure is only logged and parsing goes on
        // with the factory's defaults.
        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            VdoUtils.logError(TAG, "entity features unsupported");
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Fatal parse errors are rethrown through errorHandler; plain errors and warnings are only
        // logged.
        db.setErrorHandler(errorHandler);
        Document doc = db.parse(srcStream);

        NodeList docNodes = doc.getChildNodes();
        VdoUtils.logInfo(TAG, docNodes.getLength()+" nodes for doc "+doc.getNodeName());
        for (int i = 0; i < docNodes.getLength(); i++) VdoUtils.logInfo(TAG, i+": "+docNodes.item(i).getNodeName());

        NodeList periodNodes = doc.getElementsByTagName("Period");
        VdoUtils.logInfo(TAG, periodNodes.getLength()+" periods");
        // A manifest without any Period element fails outright and does not produce an empty file.
        if (periodNodes.getLength()<1) throw new IOException("no Period");

        HashSet<Integer> keepPeriodIds = new HashSet<>();
        // A Period survives when any kept track names its id; a missing or non-numeric id
        // attribute makes parseInt throw NumberFormatException.
        for (TrackKey key : keepTracks) keepPeriodIds.add(key.periodId);
        for (int i = 0; i < periodNodes.getLength(); i++) {
            Element periodEl = (Element) periodNodes.item(i);
            int periodId = Integer.parseInt(periodEl.getAttribute("id"));
            if (keepPeriodIds.contains(periodId)) {
                filterPeriod(periodId, periodEl, keepTracks);
            } else {
                VdoUtils.logInfo(TAG, "deleting Period "+periodId);
                periodEl.getParentNode().removeChild(periodEl);
                // Example: removing item 2 of [P0, P1, P2, P3] shifts P3 to index 2, so i is
                // stepped back to visit it next.
                i--;    // the node list is live
            }
        }

        return doc;
    }

    private void filterPeriod(int periodId, Node periodEl, TrackKey[] keepTracks) throws IOException {
        NodeList childNodes = periodEl.getChildNodes();
        if (childNodes.getLength()<1) throw new IOException("empty Period "+periodId);

        HashSet<Integer> keepAdapSets = new HashSet<>();
        // The set gathers adaptation-set ids from every key, whatever their period, so keeping
        // [0,1,2] and [3,4,5] lets AdaptationSets 1 and 4 both pass in Period 0; Representations
        // are later matched on the full triple.
        for (TrackKey key : keepTracks) keepAdapSets.add(key.adaptationSetId);
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node adapSetNode = childNodes.item(i);
            // Child nodes include text such as whitespace between elements, which is logged and
            // skipped, not removed.
            if (!adapSetNode.getNodeName().equals("AdaptationSet")) {
                VdoUtils.logError(TAG, "unexpected node "+adapSetNode.getNodeName()+" found in period "+periodId);
                continue;
            }

            Element adapSetEl = (Element) adapSetNode;
            int adapSetId = Integer.parseInt(adapSetEl.getAttribute("id"));
            if (keepAdapSets.contains(adapSetId)) {
                filterRepresentations(periodId, adapSetId, adapSetEl, keepTracks);
            } else {
                VdoUtils.logInfo(TAG, "deleting Period "+periodId+
                        " AdapSet "+adapSetId);
                adapSetEl.getParentNode().removeChild(adapSetEl);
                i--;    // the node list is live
            }
        }
    }

    private void filterRepresentations(int periodId, int adapSetId, Node adapSetEl, TrackKey[] keepTracks) throws IOException {
        NodeList repNodes = adapSetEl.getChildNodes();
        // This fails only for an AdaptationSet with no child nodes at all; one whose
        // Representations are all removed is kept.
        if (repNodes.getLength()<1) throw new IOException("empty AdaptationSet ["+periodId+", "+adapSetId+"]");

        for (int i = 0; i < repNodes.getLength(); i++) {
            Node repNode = repNodes.item(i);
            if (!repNode.getNodeName().equals("Representation")) {
                VdoUtils.logInfo(TAG, "skipping node "+repNode.getNodeName());
                continue;
            }

            Element repEl = (Element) repNode;
            int repId = Integer.parseInt(repEl.getAttribute("id"));
            boolean keep;
            TrackKey currentKey = new TrackKey(periodId, adapSetId, repId);
            keep = false;
            // A linear scan that compares all three ids of each kept key.
            for (TrackKey keepKey : keepTracks) {
                if (keepKey.equals(currentKey)) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                VdoUtils.logInfo(TAG, "deleting " + currentKey.toString());
                repEl.getParentNode().removeChild(repEl);
                i--;    // the node list is live
            } else {
                VdoUtils.logInfo(TAG, "keeping " + currentKey.toString());
            }
        }
    }

    /**
     * Identifies a track by its period, adaptation-set and representation ids; equality compares
     * all three ints, and toString renders, for example, [0,1,2] with Locale.US so the digits stay
     * ASCII.
     */
    private static class TrackKey {
        final int periodId;
        final int adaptationSetId;
        final int representationId;

        TrackKey(int periodId, int adaptationSetId, int representationId) {
            this.periodId = periodId;
            this.adaptationSetId = adaptationSetId;
            this.representationId = representationId;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof TrackKey)) return false;

            TrackKey other = (TrackKey) o;
            return other.periodId==periodId
                    && other.adaptationSetId==adaptationSetId
                    && other.representationId==representationId;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[%d,%d,%d]", periodId, adaptationSetId, representationId);
        }
    }

    /**
     * fatalError rethrows so that db.parse fails and the source is left in place; error and
     * warning only log and let parsing continue.
     */
    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void error(SAXParseException exception) {
            VdoUtils.logError(TAG, "error");
            exception.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXParseException {
            VdoUtils.logError(TAG, "fatalError");
            exception.printStackTrace();
            throw exception;
        }

        @Override
        public void warning(SAXParseException exception) {
            VdoUtils.logError(TAG, "warning");
            exception.printStackTrace();
        }
    };

    private void rewriteFile() throws IOException, ParserConfigurationException, TransformerException, SAXException {
        if (sourcePath.equals(destPath)) throw new IOException();
        // The source is read, fully parsed and its stream closed before the destination is
        // touched.
        InputStream srcStream = openSource();

        Document modifiedDoc;
        try {
            modifiedDoc = filterDocument(srcStream, keepTracks);
        } finally {
            srcStream.close();
        }

        final File out = new File(destPath);
        // An existing destination is deleted first; if that fails, the method stops and the source
        // is still present.
        if (out.exists()) {
            final boolean deleted = out.delete();
            if (!deleted) throw new IOException("del error");
        }

        // write the filtered document
        Source source = new DOMSource(modifiedDoc);
        FileOutputStream outputStream = new FileOutputStream(destPath, false);
        try {
            Result result = new StreamResult(outputStream);
            // A transformer with no stylesheet copies the filtered DOM unchanged into the output
            // stream.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
        } finally {
            outputStream.close();
        }

        // remove the original file
        final boolean deleted = new File(sourcePath).delete();
        // The source is deleted only after the new file has been written and closed, and a failed
        // delete is logged, not thrown.
        if (!deleted) VdoUtils.logError(TAG, "ori del error");
    }

    private InputStream openSource() throws IOException {
        File file = new File(sourcePath);
        if (!file.exists()) throw new IOException("no file");
        return new FileInputStream(file);
    }

    public void edit() throws IOException {
        try {
            rewriteFile();
        } catch (IOException | ParserConfigurationException | TransformerException | SAXException | NumberFormatException e) {
            // Every failure is wrapped in an IOException that keeps the original as its cause.
            throw new IOException(e);
        }
    }
}
