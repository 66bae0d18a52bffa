// Stand-in for a Firebase Authentication user (see FirebaseAuth). Its ID token is derived from
// its uid, so the same user always presents the same bearer.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) { this.uid = uid; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("anonymous." + uid));
    }
}
