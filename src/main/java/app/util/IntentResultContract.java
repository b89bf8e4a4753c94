/*
 * Lets the Activity Result API launch a ready-made Intent and hand back the raw result code and
 * data. createIntent casts its input to Intent and passes it through buildIntent, which returns it
 * unchanged; parseResult logs the code and wraps the code and data in an ActivityResult.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

import com.zalvenor.calltaxi.service.NetworkService;

public class IntentResultContract extends ActivityResultContract {
    public int requestCode = -1;

    @Override
    public Intent createIntent(Context context, Object requestCode) {
        Intent result = buildIntent(context, (Intent) requestCode);
        return result;
    }

    public Intent buildIntent(Context c, Intent requestCode) {
        return requestCode;
    }

    /*onActivityResult*/
    @Override
    public ActivityResult parseResult(final int p1, final Intent p2){
        NetworkService.log("ActivityResultObj parseResult", String.valueOf(p1));
        return new ActivityResult(p1, p2);
    }
}
