// Stand-in for Firebase Realtime Database, which is not served here: the database is the JSON
// document at the URL in the system property firebase.database.url (file: or http:).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DatabaseReference {

    DatabaseReference() {
    }

    // Fetches and parses the document on a new thread and answers on the main thread.
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Object root;
                try (InputStream in = new URL(System.getProperty("firebase.database.url")).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    root = new JSONTokener(out.toString("UTF-8")).nextValue();
                } catch (Exception e) {
                    main.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onCancelled(new DatabaseError());
                        }
                    });
                    return;
                }
                final DataSnapshot snapshot = new DataSnapshot(root);
                main.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onDataChange(snapshot);
                    }
                });
            }
        }.start();
    }
}
