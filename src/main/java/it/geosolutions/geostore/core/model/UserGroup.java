/*
 * A user group known only by its name; the init code only counts groups.
 */
package it.geosolutions.geostore.core.model;

public class UserGroup {

    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
