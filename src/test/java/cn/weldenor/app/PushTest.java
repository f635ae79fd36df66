/*
 * Robolectric tests that fill the activity's form, capture the service intent it starts, and build
 * PushPollingService from that intent. The service's base address points at a local HTTP stub that
 * serves one JSON file per token from a temporary folder. Tests write those files and then poll
 * the shadow notification manager, looking notifications up by the hash code of the item id. JUnit
 * makes a new instance for each test, so each test has its own folder and server.
 */
package cn.weldenor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.NotificationsServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * These initializers throw checked exceptions, which is why the constructor below has to
     * declare throws Exception.
     */
    private final Path data = Files.createTempDirectory("items");
    /**
     * Port 0 lets the system choose a free port, which poll() reads back from the server address.
     */
    private final HttpServer server = NotificationsServer.start(0, data);

    public PushTest() throws Exception {
    }

    @After
    public void stopStub() {
        server.stop(0);
    }

    private static Intent open(String url, String token) {
        LocalAppActivity activity = Robolectric.setupActivity(LocalAppActivity.class);
        // Depends on the activity's layout order: the content view's first child is the form, and
        // within it index 0 is the address, 1 the token and 2 the button.
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(url);
        ((EditText) form.getChildAt(1)).setText(token);
        form.getChildAt(2).performClick();
        // Preferences start empty in each test, so the only queued start comes from this click.
        return shadowOf(activity).getNextStartedService();
    }

    private PushPollingService poll(String token) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Passes flags 0 and start id 1, then returns the created service.
        return Robolectric.buildService(PushPollingService.class, open(url, token)).create().startCommand(0, 1).get();
    }

    private static Notification await(ShadowNotificationManager shown, String id) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s for the notification and returns null on timeout.
        for (int i = 0; i < 100 && shown.getNotification(id.hashCode()) == null; i++) Thread.sleep(50);
        return shown.getNotification(id.hashCode());
    }

    private static boolean stopped(PushPollingService service) throws InterruptedException {
        // Waits at most 40 × 50 ms = 2 s.
        for (int i = 0; i < 40 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void appStoresAndHandsOnAddressAndToken() {
        // The second intent comes from a fresh activity that starts the service during creation,
        // which proves the first click persisted both values.
        for (Intent started : new Intent[]{open("http://api.test", "secret"),
                shadowOf(Robolectric.setupActivity(LocalAppActivity.class)).getNextStartedService()}) {
            assertEquals("http://api.test", started.getStringExtra(PushPollingService.EXTRA_API_URL));
            assertEquals("secret", started.getStringExtra(PushPollingService.EXTRA_ACCESS_TOKEN));
        }
    }

    @Test
    public void notifiesEachNewUnreadMessageOnce() throws Exception {
        // Four items: 1 is complete, 2 has no title or text, 3 is already read, and the last has
        // no id.
        Files.writeString(data.resolve("t.json"), "[{\"id\":\"1\",\"title\":\"A\",\"content\":\"a\"},"
                + "{\"id\":\"2\"},{\"id\":\"3\",\"isRead\":true},{\"content\":\"c\"}]");
        PushPollingService service = poll("t");
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).isOngoing());
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        ShadowNotificationManager shown = shadowOf(notifications);
        // An item without a title gets this fixed title.
        assertEquals("搜工作", shadowOf(await(shown, "2")).getContentTitle());
        ShadowNotification first = shadowOf(shown.getNotification("1".hashCode()));
        assertEquals("A: a", first.getContentTitle() + ": " + first.getContentText());
        // Three means items 1 and 2 plus the foreground notification; the read item and the item
        // without an id add none.
        assertEquals(3, shown.size());
        notifications.cancelAll();
        // Clears everything so the next count shows only what is posted afterwards.
        Files.writeString(data.resolve("t.json"), "[{\"id\":\"1\"},{\"id\":\"2\"},{\"id\":\"4\"}]");
        // Advances main-looper time by 60 s to trigger the next poll. Items 1 and 2 were seen
        // before, so only item 4 is posted, giving a size of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotNull(await(shown, "4"));
        assertEquals(1, shown.size());
        Files.writeString(data.resolve("t.json"), "[{\"id\":\"5\"}]");
        // A second service instance started with a null intent and start id 2 must still poll,
        // using the stored settings.
        Robolectric.setupService(PushPollingService.class).onStartCommand(null, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(await(shown, "5"));
    }

    @Test
    public void messageOpensApp() throws Exception {
        Files.writeString(data.resolve("t.json"), "[{\"id\":\"1\"}]");
        Notification message = await(shadowOf(poll("t").getSystemService(NotificationManager.class)), "1");
        Intent opened = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(LocalAppActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void rejectedTokenIsDroppedAndPollingStaysOff() throws Exception {
        // No bad.json exists, so the stub answers 401.
        PushPollingService service = poll("bad");
        assertTrue(stopped(service));
        assertFalse(service.getSharedPreferences("weldenor_push", 0).contains("access_token"));
        // Because the token was removed, a new activity starts no service.
        assertNull(shadowOf(Robolectric.setupActivity(LocalAppActivity.class)).getNextStartedService());
    }

    @Test
    public void emptyTokenSendsNoRequest() throws Exception {
        // An empty token would also get a 401 and make the service stop itself, so a service still
        // running after 2 s shows that no request was sent.
        assertFalse(stopped(poll("")));
    }
}
