package com.garbelix.myride.osmand.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents of one GPX file as read by GPXUtilities.loadGPXFile.
 */
public class GPXFile {
    public String author;
    public List<GPXUtilities.Route> routes = new ArrayList<>();
    public List<GPXUtilities.Track> tracks = new ArrayList<>();
    private final List<GPXUtilities.WptPt> points = new ArrayList<>();

    /**
     * The waypoints (wpt elements) of the file.
     */
    public List<GPXUtilities.WptPt> getPoints() {
        return points;
    }
}
