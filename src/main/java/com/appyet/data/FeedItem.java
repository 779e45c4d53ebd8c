/*
 * Holds one FeedItem row as Repository reads and writes it, plus row-view fields that the list
 * updates directly. compare and applyChange work as a pair. compare tells whether a fresh copy's
 * stored state differs from this one. applyChange then copies that state across, so the list's own
 * objects keep their view fields. getMediaUrl ties an item to its download, since DownloadTracker
 * keys downloads by this link.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed. DownloadState, PercentDownloaded, isPlaying and playState are the row's
 * view state, kept in step by the article list once a second; they are not stored.
 */
public class FeedItem {
    public enum FlagEnum {None, New, Updated}

    /**
     * Assigned by the table's AUTOINCREMENT key on insert. Its decimal text is also the download
     * request id that MediaManager uses.
     */
    private Long feedItemId;
    /**
     * Set from a per-read map of stored feeds, so it is null when the row's FeedId matches no Feed
     * row.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String imageLink;
    /**
     * Stored as epoch milliseconds. A null date stays NULL in the column, which SQLite sorts first
     * in ascending order and last in descending order.
     */
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Integer rather than int, so null can mean unknown. compare uses Objects.equals, so two nulls
     * count as equal.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    /**
     * insertNewFeedItems never writes this, so newly stored items always start with IsDeleted 0.
     */
    private boolean isDeleted;
    /**
     * Not a table column, so items read back from Repository always carry None.
     */
    private FlagEnum flag = FlagEnum.None;

    /** -2: never tracked, -1: no download, else an ExoPlayer Download state. */
    public int DownloadState = -2;
    /**
     * Download progress for the row as ExoPlayer reports it; it is only set by the list and never
     * read from the database.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /**
     * The link the download tracker and the player know this item's media by.
     */
    public String getMediaUrl() {
        return enclosureLink;
    }

    /**
     * True when other holds the same stored state as this item: read, star, deleted and the
     * enclosure's duration and position (what the list's actions and the player change).
     */
    public boolean compare(FeedItem other, Context context) {
        // context is unused. Title, description and other content are not compared, so a copy that
        // differs only in content counts as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Takes the stored state of other, a fresh copy of this item.
     */
    public void applyChange(FeedItem other) {
        // Copies exactly the fields compare checks, so compare with the same other is true
        // afterwards. The view fields and content stay as they were.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureDuration = other.enclosureDuration;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
