// Stand-in for firebase-appindexing's FirebaseAppIndex (not served): there is no on-device index
// here, so every call returns an already completed task.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        return Tasks.forResult(null);
    }

    public Task<Void> remove(String... urls) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        return Tasks.forResult(null);
    }
}
