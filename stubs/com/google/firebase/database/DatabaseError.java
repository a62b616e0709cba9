// Stand-in for Firebase Realtime Database, which is not served here: a failed read.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
