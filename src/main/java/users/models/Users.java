/*
 * Answers account questions by username on top of the dbHandle instance: whether a user exists, is
 * an admin or is a cloud user, and what their full name, ident id or password is. Each lookup
 * loads the whole user list with GetUsers and scans it, so a username that matches nothing gives
 * false or "". createUser calls isExist first and so refuses a duplicate username. getUserCloudId
 * is the only method here that closes the database handle after its lookup.
 */
package users.models;

import android.content.Context;

import syrazo.taximetter.dbHandle;

import java.util.ArrayList;

public class Users {

    public static String ROLE_ADMIN = "admin";
    public static String ROLE_USER = "user";

    private final Context CONTEXT;
    private final dbHandle db;

    public Users(Context context) {
        CONTEXT = context;
        db = dbHandle.getInstance(context);
    }

    /**
     * Username matching uses case-sensitive equals, so "Bob" and "bob" count as different users
     * here.
     */
    public boolean createUser(User newUser) {
        if (isExist(newUser.getUsername())) {
            return false;
        }

        return db.createUser(newUser);
    }
    
    public void deleteCloudUsers()
    {
        db.deleteAllCloudUsers();
    }

    public void deleteUser(int id) {
        db.deleteUser(id);

    }

    public ArrayList<User> getAllUsers() {
        return db.GetUsers();
    }
    
    /**
     * Returns "" when no user has this username, otherwise the user's cloud ident id.
     */
    public String getUserCloudId(final String username) {
        String userId = "";
        User u = db.GetUserByUsername(username);
        if(u!=null)
        {
            userId = u.getIdentid();
        }
        // The handle is closed even when no user matched.
        db.close();
        return userId;

    }

    public int getUserCount() {
        return db.getUserCount();
    }

    /**
     * The loop never breaks, so if several rows share the username, the last one decides the
     * result.
     */
    public boolean isCloudUser(final String username) {
        boolean isCloudUser = false;
        ArrayList<User> users = db.GetUsers();
        if (users != null) {
            for (User u : users) {
                if (u.getUsername().equals(username)) {
                    isCloudUser = u.getCloud();
                }
            }
        }

        return isCloudUser;
    }
    
    public boolean isExist(final String username) {
        boolean exist = false;
        ArrayList<User> users = db.GetUsers();
        if (users != null) {
            for (User u : users) {
                if (u.getUsername().equals(username)) {
                    exist = true;
                }
            }
        }

        return exist;
    }

    public boolean isUserAdmin(final String username){
        boolean isAdmin = false;
        ArrayList<User> users = db.GetUsers();
        if (users != null) {
            for (User u : users) {
                // The role must equal "admin" exactly, so "Admin" does not grant admin.
                if (u.getUsername().equals(username) && u.getRole().equals(ROLE_ADMIN)) {
                    isAdmin = true;
                }
            }
        }
        
        return isAdmin;
    }
    
    public boolean updateUser(final int id, final User u) {
       return db.updateUser(id, u);
    }
    
    public boolean updateUserByName(final String username, final User u) {
        return db.updateUserByName(username, u);
    }

    public String userFullName(final String username) {
        String name = "";

        ArrayList<User> users = db.GetUsers();
        if (users != null) {
            for (User u : users) {
                if (u.getUsername().equals(username)) {
                    // The username is the fallback. The full name replaces it only when it is
                    // longer than one character, so a full name "A" still returns the username.
                    name = u.getUsername();
                    // prefer the full name when one is set
                    try {
                        if (u.getFullname().length() > 1) {
                            name = u.getFullname();
                        }

                    } catch (Exception ex) {
                    }
                }
            }
        }

        return name;
    }
    
    public String userIdentId(final String username) {
        String id = "";
        try {

            ArrayList<User> users = db.GetUsers();
            if (users != null) {
                for (User u : users) {
                    if (u.getUsername().equals(username)) {
                        id = u.getIdentid();
                    }
                }
            }
            
        } catch (Exception e) {

        }

        return id;
    }
    
    public String userPinCode(final String username) {
        String pin = ""; 

        ArrayList<User> users = db.GetUsers();
        if (users != null) {
            for (User u : users) {
                if (u.getUsername().equals(username)) {
                    // The stored password serves as the PIN, and "" comes back when no user
                    // matches.
                    pin = u.getPassword();
                }
            }
        }

        return pin;
    }
}
