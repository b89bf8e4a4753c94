package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.LinphoneService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SipActivityTest {
    static final String JOB = "J2026010108300000000000000000001";
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;
    SipActivity sip;

    @Before
    public void setUp() throws Exception {
        // the device's id, which the chat server knows the app by
        Settings.Secure.putString(harness.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        maps = harness.logIn("0912345678", "1234");
        harness.chat.openJob(JOB, "港都車隊", "168", "0912345678");
        harness.chat.driverSays(JOB, "我快到了");
        // the car screens' online contact
        maps.startSipCall(JOB, "", false);
        sip = AppHarness.next(maps, SipActivity.class);
        assertTrue(AppHarness.waitFor(() -> rows() == 2));
    }

    int rows() {
        return sip.messageList.getAdapter() == null ? 0 : sip.messageList.getAdapter().getCount();
    }

    View row(int i) {
        return sip.messageList.getAdapter().getView(i, null, sip.messageList);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    boolean prompt(String text) {
        return sip.promptDialog != null && sip.promptDialog.dialog != null && sip.promptDialog.dialog.isShowing()
                && text(sip.promptDialog.dialog.getWindow().getDecorView(), R.id.message).equals(text);
    }

    boolean callState(String text) {
        return sip.callDialog != null && sip.callStateText != null && sip.callStateText.getText().toString().equals(text);
    }

    @Test
    public void chatShowsTheJobsMessagesAndSendsAQuickReply() {
        assertEquals("港都車隊 168 司機", sip.titleText.getText().toString());
        assertEquals("我快到了", text(row(1), R.id.message_str));
        sip.choicesButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("請稍等，馬上到", sip.inputText.getText().toString());
        sip.sendButton.performClick();
        // the server pushes the message back (SipMessageAdd), through the map screen to the chat
        assertTrue(AppHarness.waitFor(() -> rows() == 3));
        Map<String, String> sent = harness.chat.messages(JOB).get(2);
        assertEquals("請稍等，馬上到", sent.get("Message"));
        assertEquals("CallTaxi", sent.get("ActionBy"));
        assertEquals(View.GONE, row(2).findViewById(R.id.message_read).getVisibility());
        harness.chat.driverReads(JOB);
        assertTrue(AppHarness.waitFor(() -> row(2).findViewById(R.id.message_read).getVisibility() == View.VISIBLE));
    }

    @Test
    public void callToTheDriverRingsAnswersAndHangsUp() {
        // the account of SipSet registered (Ok), so the driver's bare SIP id can be called
        assertTrue(AppHarness.waitFor(() -> harness.chat.registrations().contains("7001=2")));
        sip.callButton.performClick();
        assertTrue(AppHarness.waitFor(() -> callState("響鈴中")));
        assertEquals("CallTaxi", harness.chat.callRequests().get(0).get("ActionBy"));
        sip.callDialog.findViewById(R.id.sip_fine_volume_up).performClick();
        sip.callDialog.findViewById(R.id.sip_coarse_volume_down).performClick();
        assertEquals("音量調節 -1.5", sip.volumeText.getText().toString());
        assertEquals(-1.5f, LinphoneService.getCore().getPlaybackGainDb(), 0.001);
        assertEquals(View.GONE, sip.acceptSlider.getVisibility());
        Core core = LinphoneService.getCore();
        core.receiveAnswer(core.getCurrentCall());
        assertTrue(AppHarness.waitFor(() -> callState("通話中")));
        sip.hangupSlider.performClick();
        assertTrue(AppHarness.waitFor(() -> sip.callDialog == null));
        assertTrue(AppHarness.waitFor(() -> harness.chat.callStates().contains("Released")));
        assertTrue(harness.chat.callStates().contains("Connected"));
    }

    @Test
    public void serversCallCommandSwitchesTheChatAndTheDriverRings() {
        harness.chat.openJob("J2", "府城車隊", "520", "0912345678");
        assertTrue(AppHarness.waitFor(() -> harness.chat.registrations().contains("7001=2")));
        assertTrue(harness.chat.driverCalls("J2"));
        assertTrue(AppHarness.waitFor(() -> sip.titleText.getText().toString().equals("府城車隊 520 司機")));
        assertEquals("J2", SipActivity.currentJobId);
        assertEquals("0", harness.chat.callRequests().get(0).get("Result"));
        LinphoneService.getCore().receiveCall("sip:8520@127.0.0.1:5060");
        assertTrue(AppHarness.waitFor(() -> callState("來電")));
        assertEquals(View.VISIBLE, sip.acceptSlider.getVisibility());
        sip.acceptSlider.performClick();
        assertTrue(AppHarness.waitFor(() -> callState("通話中")));
    }

    @Test
    public void driversMessageOfAnotherJobOffersToSwitchTheChat() {
        harness.chat.openJob("J2", "府城車隊", "520", "0912345678");
        harness.chat.driverSays("J2", "我到了");
        assertTrue(AppHarness.waitFor(() -> prompt("司機 520 說:\r\n我到了")));
        sip.promptDialog.dialog.findViewById(R.id.yes).performClick();
        assertTrue(AppHarness.waitFor(() -> sip.titleText.getText().toString().equals("府城車隊 520 司機") && rows() == 2));
        assertEquals("我到了", text(row(1), R.id.message_str));
    }

    @Test
    public void manualSipLoginRegistersTheAccount() {
        sip.userInput.setText("9001");
        sip.passwordInput.setText("secret");
        sip.domainInput.setText("127.0.0.1:5060");
        sip.loginButton.performClick();
        assertTrue(AppHarness.waitFor(() -> harness.chat.registrations().contains("9001=2")));
        assertEquals(R.drawable.sip_state_ok, shadowOf(((ImageView) sip.findViewById(R.id.sip_registration_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("127.0.0.1:5060", sip.getSharedPreferences("TaxiKingSip", 0).getString("Domain", ""));
    }

    @Test
    public void messageToAnEndedRideIsRefusedWithTheServersReason() {
        harness.chat.closeJob(JOB);
        sip.inputText.setText("還在嗎");
        sip.sendButton.performClick();
        assertTrue(AppHarness.waitFor(() -> prompt("行程已結束，無法再傳送訊息。")));
        assertEquals(2, harness.chat.messages(JOB).size());
    }

    @Test
    public void lostConnectionOffersToReconnect() {
        harness.chat.dropConnections();
        assertTrue(AppHarness.waitFor(() -> prompt("您的連線已中斷...")));
        assertTrue(!LinphoneService.getInstance().isSocketConnected());
        sip.promptDialog.dialog.findViewById(R.id.yes).performClick();
        assertTrue(AppHarness.waitFor(() -> LinphoneService.getInstance().isSocketConnected() && harness.chat.loggedIn() == 1));
    }
}
