// Stand-in for the Mapbox navigation library's banner text model.
package com.mapbox.services.android.navigation.v5.models;

/**
 * Only the text is kept, not the library's type or components.
 */
public class BannerText {
    private String text;

    public static Builder builder() {
        return new Builder();
    }

    public String text() {
        return text;
    }

    public static class Builder {
        private final BannerText v = new BannerText();

        public Builder text(String text) { v.text = text; return this; }
        public BannerText build() { return v; }
    }
}
