/*
 * An account record whose fields are all final: the constructor sets them and getters return them
 * unchanged. createdAt has no getter. Some getters use other names than their fields: getStatic
 * returns staticJson, getCloud returns cloud and getIdentid returns identId.
 */
package users.models;

/**
 * One local driver account. The PIN is kept in the password; the role is Users.ROLE_ADMIN or
 * Users.ROLE_USER.
 */
public class User {

    private final int id;
    private final String username;
    private final String createdAt;
    private final String password;
    /**
     * Returned by getStatic.
     */
    private final String staticJson;
    private final String role;
    private final String fullname;
    private final boolean cloud;
    /**
     * Returned by getIdentid.
     */
    private final String identId;

    public User(int id, String username, String createdAt, String password, String staticJson, String role, String fullname, boolean cloud, String identId) {
        this.id = id;
        this.username = username;
        this.createdAt = createdAt;
        this.password = password;
        this.staticJson = staticJson;
        this.role = role;
        this.fullname = fullname;
        this.cloud = cloud;
        this.identId = identId;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStatic() {
        return staticJson;
    }

    public String getRole() {
        return role;
    }

    public String getFullname() {
        return fullname;
    }

    public boolean getCloud() {
        return cloud;
    }

    public String getIdentid() {
        return identId;
    }
}
