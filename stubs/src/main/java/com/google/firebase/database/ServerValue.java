/*
 * STAND-IN for Firebase Realtime Database's ServerValue (firebase-database is not served here):
 * the placeholder the database replaces with its own time when it stores a value.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
