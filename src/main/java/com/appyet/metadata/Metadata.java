/*
 * Plain holder for the parsed metadata asset: the app-wide settings plus the module, module-feed
 * and module-query lists.
 */
package com.appyet.metadata;

import java.util.List;

/**
 * The app's metadata asset (assets/metadata.json), read with Gson: field names are its keys.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
