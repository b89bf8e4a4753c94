/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContract (AndroidX is served only as
 * AARs): how an input becomes an Intent and a result code and Intent become an output.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
