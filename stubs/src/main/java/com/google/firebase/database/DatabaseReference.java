/*
 * STAND-IN for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): writes and
 * removes the value at one path of the in-memory database.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {

    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(db, path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        db.values.put(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        db.values.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
        return Tasks.forResult(null);
    }
}
