/*
 * Builds the app-wide state once per process in onCreate. The image pipeline comes first, then the
 * metadata asset, settings and helpers, then the repository, which takes the metadata, and the
 * services made from this context. Screens cast getApplicationContext() to this class and read the
 * public fields directly, so each field is null until onCreate assigns it. A failure to read the
 * metadata asset stops start-up with an IllegalStateException.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.util.LayoutDirection;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Repository;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.core.data.forum.ForumSelectionState;
import app.core.service.ForumService;
import app.feed.sync.FeedSyncer;

/**
 * The app's Application: it opens the store, reads the metadata asset and holds the managers
 * every screen reaches through getApplicationContext().
 */
public class ApplicationContext extends Application {
    /**
     * The setting that points the metadata's feed and forum links at another server (scheme,
     * host and port, as "http://127.0.0.1:8080"): a system property.
     */
    public static final String SERVER_PROPERTY = "recipes.server";

    public Repository repository;
    public Metadata metadata;
    public MetadataCache metadataCache;
    public Preferences preferences;
    public ThemeManager themeManager;
    public FeedSyncer feedSyncer;
    public ForumService forumManager;
    public MediaManager mediaManager;
    public SearchConfig searchConfig;
    public Tracker tracker;
    public ScreenManager screenManager;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * The package name plus ".SYNC_ENDED", so the action is specific to this app's package.
     */
    public String broadcastAction;
    /** No purchase exists here, so this stays false; only a test's own call sets it. */
    public boolean isAdFree = false;
    public Long playingFeedItemId;
    public int playState;
    public ForumSelectionState forumSelectionState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is set up first, with native code disabled and the Java transcoder, so image
        // decoding needs no native libraries. It must come before any view loads an image.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
        broadcastAction = getPackageName() + ".SYNC_ENDED";
        // Loaded before the repository is made, because storeMetadata is handed this object.
        metadata = loadMetadata();
        metadataCache = new MetadataCache(this);
        preferences = new Preferences(this);
        themeManager = new ThemeManager(this);
        searchConfig = new SearchConfig(this);
        tracker = new Tracker();
        screenManager = new ScreenManager();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        forumSelectionState = new ForumSelectionState();
        // The repository is created and given the metadata before FeedSyncer and ForumService are
        // built from this context.
        repository = new Repository(this);
        repository.storeMetadata(metadata);
        feedSyncer = new FeedSyncer(this);
        forumManager = new ForumService(this);
        new ExoDownLoadManger(this);
        mediaManager = new MediaManager(this);
    }

    private Metadata loadMetadata() {
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            Metadata loaded = new Gson().fromJson(reader, Metadata.class);
            // An unset or empty property leaves every link as the asset has it.
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null && !server.isEmpty()) {
                for (MetadataModuleFeed feed : loaded.MetadataModuleFeeds) {
                    feed.Link = feed.Link.replaceFirst("^https?://[^/]+", server);
                }
                for (MetadataModule module : loaded.MetadataModules) {
                    // A module may have no Url, so null is skipped.
                    if (module.Url != null) {
                        module.Url = module.Url.replaceFirst("^https?://[^/]+", server);
                    }
                }
            }
            return loaded;
        } catch (java.io.IOException ex) {
            // Rethrown unchecked: start-up cannot go on without the metadata.
            throw new IllegalStateException("assets/metadata.json", ex);
        }
    }

    /**
     * The forum screens start activities from this context, where a start needs a new task.
     */
    @Override
    public void startActivity(Intent intent) {
        // addFlags ORs the flag in, so any flags the intent already carries are kept.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public int getSyncCount() {
        // Reads feedSyncer, so it is only usable after onCreate.
        return feedSyncer.getSyncCount();
    }

    public void clearCache() {
        // Clears only Fresco's memory caches; disk caches are kept.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public boolean isRtl() {
        // Read from the current configuration on every call, so it follows a locale change.
        return getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL;
    }
}
