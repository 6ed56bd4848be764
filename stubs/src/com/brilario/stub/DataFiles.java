package com.brilario.stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Stand-in back office (stubs/): its data files under stubs/data, read afresh at each use, so an
 * edit reaches the next call. sync/*.xml hold the objects the devices receive, tokens.properties
 * the enrolment tokens, rss/, images/ and app/ the files served as they are.
 */
final class DataFiles {

    private static final Set<String> BINARY = Set.of("Xml", "RuleAsJson", "Content");
    private static final Pattern DAY = Pattern.compile("today([+-]\\d+)?");

    final File dir;

    DataFiles(File dir) {
        this.dir = dir;
    }

    /** The objects of sync/*.xml: the child elements of each file's root, files in name order. */
    List<Element> objects() throws IOException {
        if (!new File(dir, "sync").isDirectory()) {
            throw new IOException("No folder " + new File(dir, "sync"));
        }
        List<Element> objects = new ArrayList<Element>();
        for (File f : files("sync")) {
            if (!f.getName().endsWith(".xml")) {
                continue;
            }
            for (Node n = xml(f).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    objects.add((Element) n);
                }
            }
        }
        return objects;
    }

    /** The object of type tag whose idTag child reads id, or null. */
    static Element find(List<Element> objects, String tag, String idTag, String id) {
        for (Element e : objects) {
            if (e.getTagName().equals(tag) && id.equals(text(e, idTag))) {
                return e;
            }
        }
        return null;
    }

    /** The text of e's first child element named tag, or null. */
    static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    /** Enrolment token = SalesAgentId of the agent it enrols. */
    Properties tokens() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "tokens.properties"))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The files of folder, in name order. */
    File[] files(String folder) {
        File[] files = new File(dir, folder).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The file in folder called name, or name plus an extension; null if there is none. */
    File file(String folder, String name) {
        for (File f : files(folder)) {
            String n = f.getName();
            if (n.equals(name) || n.lastIndexOf('.') > 0 && n.substring(0, n.lastIndexOf('.')).equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * An object as the sync protocol writes it. Its binary fields (Xml, RuleAsJson, Content) hold
     * plain XML or text in the files and travel in Base64; a date "today[+-N]" becomes that day,
     * in visitDate as yyyy-MM-dd, elsewhere as epoch milliseconds of its start.
     */
    static String wire(Element object) throws IOException {
        Element copy = (Element) object.cloneNode(true);
        for (Node field = copy.getFirstChild(); field != null; field = field.getNextSibling()) {
            if (!(field instanceof Element)) {
                continue;
            }
            String tag = ((Element) field).getTagName();
            Matcher day = DAY.matcher(field.getTextContent().trim());
            if (BINARY.contains(tag)) {
                StringBuilder value = new StringBuilder();
                for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling()) {
                    value.append(n instanceof Element ? string(n) : n instanceof Text ? n.getTextContent() : "");
                }
                field.setTextContent(Base64.getEncoder().encodeToString(value.toString().trim().getBytes(StandardCharsets.UTF_8)));
            } else if (day.matches()) {
                LocalDate d = LocalDate.now().plusDays(day.group(1) == null ? 0 : Integer.parseInt(day.group(1)));
                field.setTextContent(tag.equals("visitDate") ? d.toString()
                        : Long.toString(d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            }
        }
        return string(copy);
    }

    private static String string(Node node) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    static Document xml(File f) throws IOException {
        try {
            return xml(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new IOException(f + ": " + e.getMessage(), e);
        }
    }

    static Document xml(byte[] data) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Bad XML: " + e.getMessage(), e);
        }
    }
}
