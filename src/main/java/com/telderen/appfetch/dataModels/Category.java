/*
 * Plain ORMLite entity for one category row. The id string is the primary key, so two categories
 * with the same id are one row. The other columns hold the shown name, the original name, and the
 * user-added and deleted flags.
 */
package com.telderen.appfetch.dataModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A store category or one the user added, persisted by ORMLite with id as the primary key.
 */
@DatabaseTable
public class Category {

    /**
     * The tests find store categories by ids such as "SOCIAL", and added ones by "USER_" plus the
     * name, e.g. "USER_Games".
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    /**
     * originalName, userAdded and deleted have setters only; nothing in this class reads them
     * back.
     */
    @DatabaseField
    private String originalName;
    @DatabaseField
    private boolean userAdded;
    @DatabaseField
    private boolean deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setUserAdded(boolean userAdded) {
        this.userAdded = userAdded;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
