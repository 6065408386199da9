/*
 * Parses GPX with a namespace-aware pull parser into a GPXFile, and writes a GPXFile back out as
 * GPX 1.1. Reading is a single pass that keeps a stack of open element names plus at most one
 * current track, route and point. Start tags create objects, and end tags attach them or give the
 * collected text to the nearest owner. Writing emits waypoints, then routes, then tracks, each
 * through writePoint and writeText, which skip null strings. A file that is read and then written
 * keeps names, descriptions, symbols and track colours, but loses any element the reader does not
 * handle.
 */
package com.garbelix.myride.osmand.gpx;

import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes GPX 1.0/1.1 files: waypoints, tracks (with a colour kept in their extensions) and routes.
 */
public class GPXUtilities {
    private static final String TAG = GPXUtilities.class.getSimpleName();
    /**
     * Every element is written in this namespace, made the default one by setPrefix. The reader
     * does not compare namespaces at all, so GPX 1.0 files, which use another namespace, load too.
     */
    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    /**
     * Waypoints, track points and route points all share this type. name, desc and symbol stay
     * null when the element has no such child.
     */
    public static class WptPt {
        public double lat;
        public double lon;
        public String name;
        public String desc;
        public String symbol;

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lon;
        }
    }

    public static class TrkSegment {
        public List<WptPt> points = new ArrayList<>();
    }

    public static class Track {
        public String name;
        public List<TrkSegment> segments = new ArrayList<>();
        /**
         * The colour is boxed so null can mean "no colour given". getColor then returns the
         * caller's default, and writeGpxFile leaves out the extensions element.
         */
        private Integer color;

        public int getColor(int defaultColor) {
            return color != null ? color : defaultColor;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public static class Route {
        public String name;
        public List<WptPt> points = new ArrayList<>();
    }

    /**
     * A file that cannot be read or is not well-formed XML throws.
     */
    public static GPXFile loadGPXFile(File file) throws IOException, XmlPullParserException {
        GPXFile gpx = new GPXFile();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns local names, so elements in a default
            // namespace or with a prefix still match the plain names in the switches.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<String> open = new ArrayList<>();     // names of the open elements, outermost first
            Track track = null;
            Route route = null;
            WptPt point = null;
            // Holds only the last TEXT event seen, trimmed. Because it is cleared at every start
            // and end tag, a container element closing after its children sees whitespace trimmed
            // to "" rather than a child's text.
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    open.add(name);
                    // Cleared here so that an empty element such as <name/> reads as "" and not as
                    // text left over from an earlier element.
                    text = "";
                    switch (name) {
                        case "gpx":
                            gpx.author = parser.getAttributeValue(null, "creator");
                            break;
                        case "wpt":
                        case "trkpt":
                        case "rtept":
                            point = new WptPt();
                            // A missing lat or lon passes null, which makes parseDouble throw
                            // NullPointerException; a non-numeric value throws
                            // NumberFormatException. Either one escapes and ends the whole load.
                            point.lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                            point.lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                            break;
                        case "trk":
                            track = new Track();
                            gpx.tracks.add(track);
                            break;
                        case "trkseg":
                            // A trkseg outside any trk is ignored, and the trkpt elements inside
                            // it then find no segment to join.
                            if (track != null) track.segments.add(new TrkSegment());
                            break;
                        case "rte":
                            route = new Route();
                            gpx.routes.add(route);
                            break;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    // The stack is popped before the switch, so parent is the element that
                    // encloses the one closing. For trk/name the parent is trk, and for
                    // metadata/author/name it is author.
                    String name = open.remove(open.size() - 1);
                    String parent = open.isEmpty() ? "" : open.get(open.size() - 1);
                    switch (name) {
                        case "wpt":
                            // Waypoints are added whatever their parent is.
                            gpx.getPoints().add(point);
                            point = null;
                            break;
                        case "trkpt":
                            // A track point joins the last segment opened in the current track.
                            // Without an open track, or in a track with no segment yet, it is
                            // dropped.
                            if (track != null && !track.segments.isEmpty())
                                track.segments.get(track.segments.size() - 1).points.add(point);
                            point = null;
                            break;
                        case "rtept":
                            if (route != null) route.points.add(point);
                            point = null;
                            break;
                        case "trk":
                            track = null;
                            break;
                        case "rte":
                            route = null;
                            break;
                        case "name":
                            // An open point takes precedence, so a name inside wpt, trkpt or rtept
                            // never renames the enclosing track or route.
                            if (point != null) point.name = text;
                            else if (parent.equals("trk") && track != null) track.name = text;
                            else if (parent.equals("rte") && route != null) route.name = text;
                            else if (parent.equals("author")) gpx.author = text;     // GPX 1.1 metadata/author/name
                            break;
                        case "author":      // GPX 1.0 keeps the author as text of gpx/author
                            // Overrides the creator attribute read at the gpx start tag. An author
                            // element with no text keeps that attribute's value.
                            if (parent.equals("gpx") && !text.isEmpty()) gpx.author = text;
                            break;
                        case "desc":
                            if (point != null) point.desc = text;
                            break;
                        case "sym":
                            if (point != null) point.symbol = text;
                            break;
                        case "color":
                            // Only a colour outside any point applies, as in trk/extensions/color.
                            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and
                            // throws IllegalArgumentException on text it does not recognise, which
                            // ends the load.
                            if (track != null && point == null && !text.isEmpty()) track.setColor(Color.parseColor(text));
                            break;
                    }
                    // Also cleared after every end tag, so a parent that closes next does not pick
                    // up its last child's text.
                    text = "";
                }
            }
        }
        return gpx;
    }

    /**
     * Writes the whole file as GPX 1.1; the author goes to creator and metadata/author/name. A write
     * failure is only logged.
     */
    public static void writeGpxFile(File file, GPXFile gpx) {
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            // Indenting only adds whitespace between elements, and loadGPXFile trims text, so the
            // indented output reads back the same.
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xml.startDocument("UTF-8", null);
            // Binding the namespace to the empty prefix before the first start tag makes it the
            // default, so elements are written without a prefix.
            xml.setPrefix("", GPX_NAMESPACE);
            xml.startTag(GPX_NAMESPACE, "gpx");
            xml.attribute(null, "version", "1.1");
            // With no author, neither creator nor metadata is written, and a later loadGPXFile
            // leaves author null again.
            if (gpx.author != null) {
                xml.attribute(null, "creator", gpx.author);
                xml.startTag(GPX_NAMESPACE, "metadata").startTag(GPX_NAMESPACE, "author");
                writeText(xml, "name", gpx.author);
                xml.endTag(GPX_NAMESPACE, "author").endTag(GPX_NAMESPACE, "metadata");
            }
            for (WptPt point : gpx.getPoints())
                writePoint(xml, "wpt", point);
            for (Route route : gpx.routes) {
                xml.startTag(GPX_NAMESPACE, "rte");
                writeText(xml, "name", route.name);
                for (WptPt point : route.points)
                    writePoint(xml, "rtept", point);
                xml.endTag(GPX_NAMESPACE, "rte");
            }
            for (Track track : gpx.tracks) {
                xml.startTag(GPX_NAMESPACE, "trk");
                writeText(xml, "name", track.name);
                if (track.color != null) {
                    xml.startTag(GPX_NAMESPACE, "extensions");
                    // %08X prints the ARGB int as eight hex digits including alpha. For example,
                    // opaque red 0xFFFF0000 becomes #FFFF0000, a form Color.parseColor reads back
                    // in loadGPXFile.
                    writeText(xml, "color", String.format(Locale.ROOT, "#%08X", track.color));
                    xml.endTag(GPX_NAMESPACE, "extensions");
                }
                for (TrkSegment segment : track.segments) {
                    xml.startTag(GPX_NAMESPACE, "trkseg");
                    for (WptPt point : segment.points)
                        writePoint(xml, "trkpt", point);
                    xml.endTag(GPX_NAMESPACE, "trkseg");
                }
                xml.endTag(GPX_NAMESPACE, "trk");
            }
            xml.endTag(GPX_NAMESPACE, "gpx");
            xml.endDocument();
        } catch (IOException e) {
            Log.e(TAG, "writeGpxFile..." + e);
        }
    }

    private static void writePoint(XmlSerializer xml, String tag, WptPt point) throws IOException {
        xml.startTag(GPX_NAMESPACE, tag);
        // String.valueOf on a double does not depend on the locale, so the decimal separator is
        // always a point.
        xml.attribute(null, "lat", String.valueOf(point.lat));
        xml.attribute(null, "lon", String.valueOf(point.lon));
        writeText(xml, "name", point.name);
        writeText(xml, "desc", point.desc);
        writeText(xml, "sym", point.symbol);
        xml.endTag(GPX_NAMESPACE, tag);
    }

    private static void writeText(XmlSerializer xml, String tag, String text) throws IOException {
        // A null field produces no element at all, so an unnamed route or point is written without
        // an empty name tag.
        if (text == null) return;
        xml.startTag(GPX_NAMESPACE, tag).text(text).endTag(GPX_NAMESPACE, tag);
    }
}
