/*
 * Holds one Module row. Its Type decides how Repository selects the module's items.
 */
package com.appyet.data;

/**
 * A module of the app: a Feed, Media, FeedQuery, FeedGroup or Forum screen, as stored.
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    /**
     * Compared case-sensitively with FeedGroup and FeedQuery by Repository. Any other value, Feed
     * and Media included, selects items through the Feed table's ModuleId.
     */
    private String type;
    private String layout;
    /**
     * Parsed as FeedGroup JSON for FeedGroup modules. Null JSON gives a null group, and such a
     * module then matches no items.
     */
    private String jsonData;
    /**
     * Defaults to true, as the IsActive column does. False lets Repository.cleanUp remove the
     * module's items.
     */
    private boolean isActive = true;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
