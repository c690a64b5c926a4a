/*
 * A user account record holding the name, role, enabled flag and attributes, plus two password
 * fields: the stored encoded one and a raw one waiting to be encoded. The copy constructor lets
 * the init code build an updated user from a stored one without changing the original.
 */
package it.geosolutions.geostore.core.model;

import it.geosolutions.geostore.core.model.enums.Role;

import java.util.List;

public class User {

    private Long id;
    private String name;
    private String password;
    private String newPassword;
    private Role role;
    /**
     * A newly constructed user stays enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private List<UserAttribute> attribute;

    public User() {
    }

    /**
     * Copies each field one to one, but shares the attribute list reference, so a change to that
     * list shows in both users.
     */
    public User(User other) {
        id = other.id;
        name = other.name;
        password = other.password;
        newPassword = other.newPassword;
        role = other.role;
        enabled = other.enabled;
        attribute = other.attribute;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stored, encoded password. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A raw password that the user service encodes when it stores the user. */
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<UserAttribute> getAttribute() {
        return attribute;
    }

    public void setAttribute(List<UserAttribute> attribute) {
        this.attribute = attribute;
    }
}
