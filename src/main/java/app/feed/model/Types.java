/*
 * Enums naming what a feed list shows and which screen opens.
 */
package app.feed.model;

public final class Types {
    private Types() {
    }

    public enum DisplayType {All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media}

    public enum ScreenType {FeedArticleView}
}
