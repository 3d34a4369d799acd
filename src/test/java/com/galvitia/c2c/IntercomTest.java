/*
 * Robolectric tests cover the intercom: listing groups, and placing a call checked through the
 * backend's intercom_calls rows. They also cover the refusals before handover, without the call
 * right and while offline. An incoming push is followed from the broadcast receiver to MyService,
 * then to the Main3Activity ring screen, where it is answered, declined or left to time out. The
 * status poll and the ring timeout are driven by advancing the main looper clock. A @Before
 * registers the default ringtone with ShadowMediaPlayer so the ring screen can play it.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.c2c.Intercom.IntercomActivity;
import com.galvitia.c2c.popwindow.Main3Activity;
import com.galvitia.c2c.popwindow.MyService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intercom groups and the outgoing call, the incoming call push, its ring screen, the overlay. */
public class IntercomTest extends AppTestBase {

    /**
     * This is the session id both the push and the backend's intercom_calls row carry; tests look
     * the call up by it.
     */
    private static final String RINGING_SESSION = "2_MX40NzAwMDAwMX5-MTc2NjAwMDAwMDAwMH5TdGFuZEluQ2FsbH5-";

    /**
     * ShadowMediaPlayer only prepares data sources that have registered media info. Without this,
     * playing the default ringtone would fail. The no-ringtone test clears it on purpose.
     */
    @Before
    public void ringtone() {
        // The phone's default ringtone, which the ring screen plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
    }

    /** Home, then the dashboard's intercom tile. */
    private IntercomActivity openIntercom() throws Exception {
        MainActivity main = home();
        click(main, R.id.ll_usefulcontacts);
        IntercomActivity intercom = (IntercomActivity) follow(main);
        // rows() returns 0 until an adapter is set, so this can poll before the groups arrive.
        waitUntil("groups", () -> rows(intercom) > 0);
        return intercom;
    }

    private static int rows(Activity intercom) {
        ListView list = intercom.findViewById(R.id.listview);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String rowName(Activity intercom, int position) {
        ListView list = intercom.findViewById(R.id.listview);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name)).getText().toString();
    }

    /** Taps a group and confirms "Call". */
    private void call(Activity intercom, int position) {
        ListView list = intercom.findViewById(R.id.listview);
        // The group is tapped with a freshly built row view. The confirmation reads "Call
        // <name>?", and its positive button places the call.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals("Call " + rowName(intercom, position) + "?", dialogMessage());
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Intent intercomPush() {
        // The push uses the Google messaging receive action, with the protocol, ids, session and
        // caller name as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("protocol", "Intercom");
        push.putExtra("id", "1");
        push.putExtra("property_id", "1");
        push.putExtra("session_id", RINGING_SESSION);
        push.putExtra("caller_name", "Guardhouse");
        return push;
    }

    /** MyService started with the push's extras, as BroadcastManager starts it; returns the screen it opens. */
    private Main3Activity ring(Intent serviceIntent) throws Exception {
        // Creates the service and delivers one start command (flags 0, start id 1), the point at
        // which it starts the ring screen. Because the launch comes from outside an activity, the
        // intent needs NEW_TASK, and the check requires exactly NEW_TASK with CLEAR_TASK.
        Robolectric.buildService(MyService.class, serviceIntent).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), screen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, screen.getFlags());
        Main3Activity ringing = (Main3Activity) launch(screen);
        assertEquals("Guardhouse", ((TextView) ringing.findViewById(R.id.tv_caller)).getText().toString());
        return ringing;
    }

    // ------------------------------------------------------------------ intercom groups and the outgoing call

    @Test
    public void callingAManagementGroupOpensTheCallScreen() throws Exception {
        IntercomActivity intercom = openIntercom();
        assertEquals(2, rows(intercom));
        assertEquals("Management Office", rowName(intercom, 0));
        assertEquals("Security Guardhouse", rowName(intercom, 1));
        click(intercom, R.id.tv_2);
        assertEquals(View.GONE, intercom.findViewById(R.id.swipeView).getVisibility());
        assertEquals(R.drawable.btn_corner_left, shadowOf(intercom.findViewById(R.id.tv_1).getBackground()).getCreatedFromResId());
        click(intercom, R.id.tv_1);
        assertEquals(View.VISIBLE, intercom.findViewById(R.id.swipeView).getVisibility());

        call(intercom, 1);
        waitUntil("call screen", () -> shadowOf(intercom).peekNextStartedActivity() != null);
        Intent screen = shadowOf(intercom).getNextStartedActivity();
        assertEquals(com.galvitia.c2c.opentok.MainActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("1", screen.getStringExtra("call"));
        assertEquals("47000001", screen.getStringExtra("apiKey"));
        // The intercom_calls row is looked up by the session id the call screen received, tying
        // the started screen to the backend record.
        JSONObject session = BackendServer.state().find("intercom_calls", "session_id", screen.getStringExtra("sessionId"));
        assertEquals(screen.getStringExtra("token"), session.getString("token"));
        waitUntil("call rung", () -> "ringing".equals(session.optString("status")));
        assertEquals("32", session.getString("item_id"));
        assertEquals("101", session.getString("property_unit_id"));

        Activity call = launch(screen);
        assertEquals("Calling...", ((TextView) call.findViewById(R.id.tv_Status)).getText().toString());
        click(call, R.id.btn_HangUp);
        assertTrue(call.isFinishing());
    }

    @Test
    public void callIsRefusedBeforeHandoverWithoutTheCallRightAndOffline() throws Exception {
        BackendServer.state().unit("101").put("hasHandover", "0");
        IntercomActivity intercom = openIntercom();
        int calls = BackendServer.state().table("intercom_calls").length();
        call(intercom, 0);
        assertEquals("Unable to perform this function as Unit has not been handed over yet.", dialogMessage());

        // Handed over, but the property grants ICOM_MGMT read only.
        JSONArray unit = new JSONArray(app.function.getData("CURRENT_PROPERTY"));
        unit.getJSONObject(0).put("hasHandover", "1");
        app.function.updateData("CURRENT_PROPERTY", unit.toString());
        JSONObject menu = new JSONObject(app.function.getData("SIDEMENU"));
        menu.getJSONArray("Data").getJSONObject(0).getJSONObject("sidemenu").put("ICOM_MGMT", new JSONArray().put("read"));
        app.function.updateData("SIDEMENU", menu.toString());
        call(intercom, 0);
        assertEquals(app.getString(R.string.block), dialogMessage());

        menu.getJSONArray("Data").getJSONObject(0).getJSONObject("sidemenu").put("ICOM_MGMT", new JSONArray().put("read").put("call"));
        app.function.updateData("SIDEMENU", menu.toString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call(intercom, 0);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        assertEquals(calls, BackendServer.state().table("intercom_calls").length());
    }

    // ------------------------------------------------------------------ the incoming call push and its ring screen

    @Test
    public void intercomPushRingsAndAnsweringOpensHome() throws Exception {
        // The push reaches the receiver declared in the manifest, which starts MyService with the
        // session id. Answer finishes the ring screen and clears isCalling to an empty string. It
        // then opens home with NOTI_DATA as JSON holding the push's session, property and
        // protocol.
        homeController();
        app.sendBroadcast(intercomPush()); // to the manifest's receiver, BroadcastManager
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals(RINGING_SESSION, service.getStringExtra("session_id"));

        Main3Activity ringing = ring(service);
        click(ringing, R.id.negativeBtn); // Answer
        assertTrue(ringing.isFinishing());
        assertEquals("", app.function.getData("isCalling"));
        Intent home = shadowOf(ringing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        JSONObject data = new JSONObject(home.getStringExtra("NOTI_DATA"));
        assertEquals(RINGING_SESSION, data.getString("session_id"));
        assertEquals("1", data.getString("property_id"));
        assertEquals("Intercom", data.getString("protocol"));
    }

    @Test
    public void rejectingEndsTheCallAndTheRingScreenCloses() throws Exception {
        homeController();
        app.function.updateData("isCalling", "PusherReceiver");
        Main3Activity ringing = ring(new Intent(app, MyService.class).putExtras(intercomPush()));
        click(ringing, R.id.positiveBtn); // Decline
        JSONObject call = BackendServer.state().find("intercom_calls", "session_id", RINGING_SESSION);
        waitUntil("call rejected", () -> "rejected".equals(call.optString("status")));
        assertEquals("1", call.getString("rejected_by"));

        // The status poll (5 s after opening) finds the call ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("ring screen closes", ringing::isFinishing);
        assertEquals("Call end", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredCallRingsUntilItTimesOut() throws Exception {
        homeController();
        app.function.updateData("isCalling", "PusherReceiver");
        Main3Activity ringing = ring(new Intent(app, MyService.class).putExtras(intercomPush()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.minuts - 1));
        assertFalse(ringing.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ringing.isFinishing());
    }

    // ------------------------------------------------------------------ the overlay

    @Test
    public void overlayAnswerOpensHome() throws Exception {
        // WindowUtils is reached by reflection and its members are made accessible before calling
        // them. showPopupWindow attaches the overlay view, and its Answer button opens home and
        // detaches the overlay.
        Class<?> windowUtils = Class.forName("com.galvitia.c2c.popwindow.WindowUtils");
        Method show = windowUtils.getDeclaredMethod("showPopupWindow", Context.class);
        Method answer = windowUtils.getDeclaredMethod("answer", View.OnClickListener.class);
        java.lang.reflect.Field view = windowUtils.getField("view");
        show.setAccessible(true);
        answer.setAccessible(true);
        view.setAccessible(true);

        show.invoke(null, app);
        idle();
        View overlay = (View) view.get(null);
        assertTrue(overlay.isAttachedToWindow());
        // A null listener is passed, yet home still opens, so the launch does not depend on the
        // listener given to answer.
        answer.invoke(null, (View.OnClickListener) null);
        overlay.findViewById(R.id.negativeBtn).performClick();
        idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void ringScreenOpensOnAPhoneWithoutARingtone() throws Exception {
        ShadowMediaPlayer.resetStaticState(); // the default ringtone cannot be played
        homeController();
        app.function.updateData("isCalling", "PusherReceiver");
        Main3Activity ringing = ring(new Intent(app, MyService.class).putExtras(intercomPush()));
        click(ringing, R.id.negativeBtn); // Answer
        assertTrue(ringing.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
    }
}
