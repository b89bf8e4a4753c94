/*
 * Stand-in for com.firebase.ui.auth.util.data.ProviderUtils (FirebaseUI is served only as AARs; no
 * sign-in service is reached): the service knows no account, so no e-mail address has a provider
 * yet and the top provider is null (a new user).
 */
package com.firebase.ui.auth.util.data;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public final class ProviderUtils {
    private ProviderUtils() {
    }

    public static Task<String> fetchTopProvider(FirebaseAuth auth, FlowParameters params, String email) {
        return Tasks.forResult(null);
    }
}
