/*
 * Drives GCMIntentService under Robolectric the way the push service would. handle builds the
 * service, queues one intent through onStartCommand and runs it on the service looper. It then
 * joins any threads the service started, so their network and notification work is done before the
 * assertions run. receive, tap and install build on handle to read the posted notification, the
 * intent its tap would start, and which store apps look installed. The registration test points
 * the gcm.server property at a local HttpServer so that it can capture the form the service posts.
 */
package com.evvolia.reversiKingEng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Written out because GCMBaseIntentService.ACTION_REGISTRATION is package-private in another
     * package.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** Hands an intent to GCMIntentService as the push service does, and waits for the threads it starts. */
    static GCMIntentService handle(Intent intent) throws InterruptedException {
        // create() runs onCreate, which gives an IntentService its worker looper; onStartCommand
        // only queues the intent on that looper.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        // Taken before the intent runs, so only threads started while handling it are joined
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onStartCommand(intent, 0, 1);
        // IntentService keeps its looper in a private field with no accessor; idling it runs
        // onHandleIntent here, on the test thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped because they may never end; the 10 s limit keeps a hung
            // thread from hanging the whole test.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        return service;
    }

    private static Notification receive(String title, String msg, String site) throws InterruptedException {
        handle(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", title).putExtra("msg", msg).putExtra("site", site));
        // Reads notification id 0, which is null when the service posted nothing, as the
        // no-notification test relies on.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
    }

    private static Intent tap(String site) throws InterruptedException {
        // "t" and "m" are only there so that a notification is posted; getSavedIntent returns the
        // intent that the PendingIntent would start on a tap.
        return shadowOf(receive("t", "m", site).contentIntent).getSavedIntent();
    }

    /**
     * Adds the package to the shadow PackageManager, so lookups by the service see that store app
     * as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void registrationIsPostedToTheServer() throws Exception {
        // The server handler runs on the server's own thread while this thread reads the list,
        // hence a concurrent list.
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the real port is read back from getAddress() on
        // the next line.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gcm/gcmClientReg", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), "EUC-KR"));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The previous value is kept so that the finally block can put it back for later tests.
        String saved = System.setProperty("gcm.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm/gcmClientReg");
        try {
            // The country in the posted form comes from this ISO code, as the expected body shows.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
            handle(new Intent(REGISTRATION).putExtra("registration_id", "REG-1"));
        } finally {
            server.stop(0);
            System.setProperty("gcm.server", saved);
        }
        // Exactly one POST, with the fields in this order, is expected; a second registration post
        // would show up as a second entry.
        assertEquals(List.of("POST application/x-www-form-urlencoded; charset=EUC-KR gameid=1104&mnc=g&deviceid=REG-1&country=kr"), posts);
    }

    @Test
    public void messageBecomesANotificationThatOpensTheGame() throws Exception {
        // The title arrives percent-encoded and the message with + for spaces; the assertions show
        // that the service URL-decodes both before showing them.
        Notification noti = receive("%EC%95%88%EB%85%95", "Hello+there", null);
        assertEquals("\uC548\uB155", noti.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", noti.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("\uC548\uB155", noti.tickerText.toString());
        assertEquals(Notification.DEFAULT_SOUND, noti.defaults & Notification.DEFAULT_SOUND);
        // Android reads this pattern as a 500 ms wait, a 100 ms buzz, a 500 ms pause and then a
        // 100 ms buzz.
        assertArrayEquals(new long[] {500, 100, 500, 100}, noti.vibrate);
        assertEquals(Notification.FLAG_AUTO_CANCEL, noti.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(R.drawable.icon, noti.getSmallIcon().getResId());
        // With no site, a tap opens the game's launch activity.
        assertEquals(ReversiMaster.class.getName(), shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tapOpensThePageThatTheSiteNames() throws Exception {
        // The prefix before ":" selects the store: "s" gives an explicit component with the
        // product path as a byte-array extra, and "k" gives a typed VIEW intent.
        Intent tStore = tap("s:PID7");
        assertEquals("com.skt.skaf.A000Z00040.A000Z00040", tStore.getComponent().getClassName());
        assertEquals("COLLAB_ACTION", tStore.getAction());
        assertEquals("PRODUCT_VIEW/PID7/0", new String(tStore.getByteArrayExtra("com.skt.skaf.COL.URI")));

        Intent olleh = tap("k:PID7");
        assertEquals(Intent.ACTION_VIEW, olleh.getAction());
        assertEquals("vnd.kt.olleh.storefront/detail.kt.olleh.storefront", olleh.getType());
        assertEquals("PID7", olleh.getStringExtra("P_ID"));

        // A value without a known prefix is opened as a browsable web link.
        Intent web = tap("https://example.com/event");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/event", web.getDataString());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));

        // For "l", the target depends on which LG store package is installed; the old store takes
        // a payload extra and the new one an ozstore URI.
        install("android.lgt.appstore");
        Intent oldLg = tap("l:PID7");
        assertEquals("android.lgt.appstore.Store", oldLg.getComponent().getClassName());
        assertEquals("PID=PID7", oldLg.getStringExtra("payload"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("android.lgt.appstore");
        install("com.lguplus.appstore");
        assertEquals("ozstore://STORE/PID=PID7", tap("l:PID7").getDataString());
    }

    @Test
    public void messageWithoutTitleOrLgStorePostsNothing() throws Exception {
        assertNull(receive(null, "m", null));
        // No title, or an "l" site with no LG store installed (none is installed in this test),
        // means no notification is posted.
        assertNull(receive("t", "m", "l:PID7"));
    }

    @Test
    public void pushServiceEventsAreLogged() throws Exception {
        // Each extra leads the REGISTRATION intent to a different callback, and every callback
        // logs under the tag GCMIntentService.
        handle(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        handle(new Intent(REGISTRATION).putExtra("unregistered", "REG-1"));
        GCMIntentService service = handle(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCMIntentService")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("onError. errorId : ACCOUNT_MISSING", "onUnregistered. regId : REG-1",
                "onRecoverableError. errorId : SERVICE_NOT_AVAILABLE"), logged);
        // Called directly because the logging alone does not show the return value.
        assertTrue(service.onRecoverableError(service, "SERVICE_NOT_AVAILABLE"));
    }
}
