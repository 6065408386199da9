package com.garbelix.myride.item;

/**
 * A downloadable map of assets/maps.json. status: 0 absent, 1 downloading, 2 downloaded;
 * languageId indexes MapLanguages.
 */
public class MapItem {

    public static String[] MapLanguages = {"Default", "English", "German", "French", "Spanish"};

    public String country;
    public String continent;
    public String flag;
    public String size;
    public String fileName;
    public String url;
    public String url2;
    public int status;
    public int progress;
    public int languageId;
}
