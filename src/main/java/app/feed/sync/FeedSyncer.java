/*
 * Downloads feeds, prepares their items and stores them, then broadcasts so the lists reload. Each
 * sync request becomes its own BackgroundTask. syncCount rises when a sync is requested and falls
 * when its onPostExecute runs. The background bodies take this object's lock, so passes run one
 * after another. For each feed, the RSS, Atom and RDF parsers are tried until one succeeds. Its
 * items then get a feed, a guid and a date, and an image link from their content, before they are
 * inserted.
 */
package app.feed.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;

/**
 * Fetches and stores the feeds in the background, then broadcasts appContext.broadcastAction, so
 * the lists showing reload.
 */
public class FeedSyncer {
    /** The source of an image in an item's content. */
    public static final Pattern IMAGE = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext context;
    // Changed on the main thread only: when a sync is asked for and when it has ended.
    private int syncCount;

    public FeedSyncer(ApplicationContext context) {
        this.context = context;
    }

    /**
     * manual: the user asked for the sync; a sync runs the same either way.
     */
    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId);
    }

    public void syncAll(boolean manual) {
        sync(null);
    }

    public int getSyncCount() {
        return syncCount;
    }

    /**
     * Syncs the feeds of the module, or for null every feed of the active modules.
     */
    private void sync(final Long moduleId) {
        // Raised before the task is queued, so getSyncCount stays above zero until that sync's
        // onPostExecute runs. Two overlapping requests give 2.
        syncCount++;
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // One sync stores at a time, so an item that two syncs both read is stored once.
                synchronized (FeedSyncer.this) {
                    // The lock also covers every download, so a second request waits through the
                    // whole first pass, up to the parsers' timeouts for each feed.
                    try {
                        for (Feed feed : context.repository.getFeeds()) {
                            // For null, a feed counts when its module is active, looked up feed by
                            // feed. Otherwise the feed's module id must equal the one asked for.
                            if (moduleId == null ? context.repository.getModule(feed.getModuleId()).getIsActive() : moduleId.equals(feed.getModuleId())) {
                                syncFeed(feed);
                            }
                        }
                    } catch (Exception ex) {
                        // Caught here so that doInBackground always returns, because
                        // BackgroundTask posts onPostExecute only then. The count and the
                        // broadcast depend on that. An exception ends the pass, so later feeds
                        // wait for the next sync.
                        ErrorLogger.log(ex);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                syncCount--;
                // Sent after every pass, even one that stored nothing or stopped on an error.
                context.sendBroadcast(new Intent(context.broadcastAction));
            }
        }.execute();
    }

    private void syncFeed(Feed feed) {
        ParseResult result = parse(feed);
        if (result.getStatus() != ParseResult.Status.Success) {
            // A feed that no parser reads is skipped, and its stored items are left as they are.
            return;
        }
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            // Run before insertion so every stored item has its feed, a guid and a date.
            prepareFeedItem(feed, item);
        }
        // false: these items come from the network, not from the store.
        processFeedItems(items, false);
        context.repository.insertNewFeedItems(feed, items);
    }

    /**
     * The metadata gives no feed type, so the parsers are tried in Preview's order: RSS, then
     * Atom, then RDF.
     */
    private ParseResult parse(Feed feed) {
        // Each parser fetches the URL itself, so a feed that fails as RSS is downloaded again for
        // each parser after it.
        ParseResult result = new RssParser(context).parse(feed);
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(context).parse(feed);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(context).parse(feed);
        }
        return result;
    }

    /**
     * What an item needs before it is listed or stored: its feed, a guid (the link when the feed
     * gives none, as RDF's items do) to know it by on the next sync, and a date (now when none).
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // An item with neither a guid nor a link keeps a null guid.
        if (item.getGuid() == null) {
            item.setGuid(item.getLink());
        }
        if (item.getPubDate() == null) {
            // An undated item is dated by the sync that reads it.
            item.setPubDate(new Date());
        }
    }

    /**
     * Fills what the list shows from each item's content: the first image of an item that has no
     * image link. stored (the items come from the store) changes nothing here.
     */
    public void processFeedItems(List<FeedItem> items, boolean stored) {
        for (FeedItem item : items) {
            if (item.getImageLink() == null && item.getDescription() != null) {
                // The greedy [^>]* makes the last src= in the tag win: in <img src="a.png"
                // data-src="b.png"> the capture is b.png. A src value without quotes is not
                // matched.
                Matcher matcher = IMAGE.matcher(item.getDescription());
                // find() stops at the first matching img tag, so later images are not read.
                if (matcher.find()) {
                    item.setImageLink(matcher.group(1));
                }
            }
        }
    }
}
