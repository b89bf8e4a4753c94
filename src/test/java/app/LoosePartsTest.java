package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.adapter.MessageListAdapter;
import app.adapter.TextListAdapter;
import app.auth.HintSignInViewModel;
import app.executor.ExecutorWrapper;
import app.executor.MainThreadExecutor;
import app.util.AddressParser2;
import app.util.AesCipher;
import app.util.AppUtils;
import app.util.IntentResultContract;
import app.util.LookupResult;

import com.firebase.ui.auth.data.model.PendingIntentRequiredException;
import com.firebase.ui.auth.data.model.Resource;
import com.firebase.ui.auth.data.model.State;
import com.firebase.ui.auth.data.model.User;
import com.google.android.gms.auth.api.credentials.Credential;
import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.request.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parts of the app that no screen starts: their public calls and the rules they hold. */
@RunWith(RobolectricTestRunner.class)
public class LoosePartsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addressParser2ReadsAFramedAddressReply() {
        String body = "Act=Address^County=台北市^Town=信義區^Street=松仁路^PSection=^Lane=5^RoadNo=100^Lat=25.03^Lon=121.56";
        AddressParser2 parser = new AddressParser2("\u0002" + AesCipher.encrypt(body, null) + "\u0004");
        assertEquals("台北市信義區松仁路5巷100號", parser.getAddress());
        Location location = parser.getLocation();
        assertEquals(25.03, location.getLatitude(), 1e-9);
        assertEquals(121.56, location.getLongitude(), 1e-9);
        // Not a road: the first word of the memo stands for the place
        assertEquals("台北市信義區市府廣場", new AddressParser2(
                "County=台北市^Town=信義區^Street=市府^AddrMemo=市府廣場 東側").getAddress());
    }

    @Test
    public void listAdaptersShowTextsAndLookupResults() {
        TextListAdapter texts = new TextListAdapter(app, Arrays.asList("甲", "乙"));
        View row = texts.getView(1, null, null);
        assertEquals("乙", ((TextView) row.findViewById(R.id.tv_item_text)).getText().toString());

        LookupResult found = new LookupResult();
        found.found = true;
        found.text = "2026/12/18 10:00";
        LookupResult missing = new LookupResult();
        missing.text = "2026/12/18 11:00";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageListAdapter messages = new MessageListAdapter(activity, Arrays.asList(found, missing));
        View first = messages.getView(0, null, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.txtLookupDateTimeFound).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.txtLookupDateTimeNotFound).getVisibility());
        View second = messages.getView(1, first, null); // a recycled row flips
        TextView notFound = second.findViewById(R.id.txtLookupDateTimeNotFound);
        assertEquals("2026/12/18 11:00", notFound.getText().toString());
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.txtLookupDateTimeFound).getVisibility());
    }

    @Test
    public void foregroundProcessNameOnlyWhileInTheForeground() {
        assertEquals(app.getPackageName(), AppUtils.getForegroundProcessName(app));
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(info));
        assertEquals("", AppUtils.getForegroundProcessName(app));
    }

    @Test
    public void wrappedExecutorRunsOnTheMainLooperAndIntentContractPassesThrough() {
        List<String> ran = new ArrayList<>();
        ExecutorWrapper.wrapExecutor(MainThreadExecutor.INSTANCE).execute(() -> ran.add("ran"));
        assertTrue(AppHarness.waitFor(() -> !ran.isEmpty()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        IntentResultContract contract = new IntentResultContract();
        assertSame(intent, contract.createIntent(app, intent));
        assertEquals(Activity.RESULT_OK, contract.parseResult(Activity.RESULT_OK, intent).getResultCode());
    }

    @Test
    public void hashByAlgorithmPicksTheDigestByNumber() {
        assertEquals("abc", HashUtils.hashByAlgorithm("abc", 0));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtils.hashByAlgorithm("abc", 1));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", HashUtils.hashByAlgorithm("abc", 2));
        assertEquals("ywB1P0WjXou1oD1pmsZQBycsMqsO3tFjGotgWkP/W+2AhgcroefMI1i67KE0yCWn", HashUtils.hashByAlgorithm("abc", 3));
        assertNull(HashUtils.hashByAlgorithm("abc", 4));
        assertNull(HashUtils.deviceHash(null));
    }

    @Test
    public void hintSignInOffersThePickerAndTurnsAPickedCredentialIntoAUser() {
        List<Resource> results = new ArrayList<>();
        HintSignInViewModel model = new HintSignInViewModel(app) {
            @Override
            protected void setResult(Resource output) {
                results.add(output);
            }
        };
        model.launchHintPicker();
        PendingIntentRequiredException picker = (PendingIntentRequiredException) results.get(0).getException();
        assertEquals(101, picker.getRequestCode());
        assertNotNull(picker.getPendingIntent());

        Credential credential = new Credential.Builder("rider@example.com").setName("Rider")
                .setProfilePictureUri(Uri.parse("https://example.com/r.png")).build();
        model.handleActivityResult(100, Activity.RESULT_OK, null); // not the picker's: ignored
        model.handleActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", credential));
        assertEquals(State.LOADING, results.get(1).getState());
        AppHarness.waitFor(() -> results.size() == 3);
        User user = (User) results.get(2).getValue();
        assertEquals("rider@example.com", user.getEmail());
        assertEquals("Rider", user.getName());
        assertEquals("https://example.com/r.png", user.getPhotoUri().toString());
        assertNull(user.getProviderId()); // the stand-in service knows no account yet
    }
}
