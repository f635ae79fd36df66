/*
 * Runs a sticky foreground service that polls a notifications endpoint once a minute and turns
 * new, unread items into system notifications. onStartCommand takes the base URL and bearer token
 * from the start intent, or from the shared preferences file on a null-intent restart, then posts
 * pollTask to the handler. Each run of pollTask starts a background thread for pollNotifications
 * and reposts itself, so polling continues until onDestroy clears the handler. Shown ids are kept
 * in the seen_ids preference set so an item is announced once across polls and restarts, and a 401
 * clears the stored token and stops the service.
 */
package cn.weldenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushPollingService extends Service {
    public static final String EXTRA_API_URL = "api_url";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final long POLL_INTERVAL_MS = 60_000L;
    private static final String MESSAGE_CHANNEL = "weldenor_push_messages";
    private static final String SERVICE_CHANNEL = "weldenor_push_service";

    /**
     * Tied to the Looper of the thread that constructs the service, so pollTask runs there and
     * only the network work moves to a new thread.
     */
    private final Handler handler = new Handler();
    private String apiUrl = "";
    private String accessToken = "";

    /**
     * Reschedules itself after each run, giving one poll every POLL_INTERVAL_MS. The HTTP call
     * goes to a fresh thread because Android rejects network I/O on the main thread.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            new Thread(PushPollingService.this::pollNotifications).start();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra keeps the current value, so a partial update leaves the other
            // credential unchanged.
            apiUrl = intent.getStringExtra(EXTRA_API_URL) == null ? apiUrl : intent.getStringExtra(EXTRA_API_URL);
            accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN) == null ? accessToken : intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        } else {
            // A sticky restart brings a null intent: reload the stored values.
            SharedPreferences prefs = getSharedPreferences("weldenor_push", MODE_PRIVATE);
            apiUrl = prefs.getString("api_url", apiUrl);
            accessToken = prefs.getString("access_token", accessToken);
        }
        createChannels();
        // A started foreground service must call startForeground promptly. Id 1001 keeps a single
        // ongoing notification that later starts replace.
        startForeground(1001, serviceNotification());
        // Removing before posting keeps a repeated start command from stacking a second polling
        // loop. The first poll then runs at once with the new credentials.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // null-intent case handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Dropping every pending callback stops pollTask from rescheduling. A poll thread that is
        // already running still finishes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Synchronized on the service, so threads from overlapping slow polls run one after another
     * and do not both read and write seen_ids.
     */
    private synchronized void pollNotifications() {
        if (apiUrl.isEmpty() || accessToken.isEmpty()) return;
        try {
            // The regex strips one trailing slash, so bases of api/ and api both give
            // api/v1/notifications.
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl.replaceAll("/$", "") + "/v1/notifications").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int code = connection.getResponseCode();
            if (code != 200) connection.disconnect();
            // Removing the rejected token means a later sticky restart loads an empty token, and
            // the emptiness check above then skips polling.
            if (code == 401) {
                getSharedPreferences("weldenor_push", MODE_PRIVATE).edit().remove("access_token").apply();
                stopSelf();
                return;
            }
            if (code != 200) return;
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            // A missing data field, or one that is not an array, yields null and ends the poll
            // without touching seen_ids.
            JSONObject payload = new JSONObject(body.toString());
            JSONArray items = payload.optJSONArray("data");
            if (items == null) return;
            SharedPreferences prefs = getSharedPreferences("weldenor_push", MODE_PRIVATE);
            // Copied into a new set because the set returned by getStringSet must not be modified
            // in place.
            Set<String> seen = new HashSet<>(prefs.getStringSet("seen_ids", new HashSet<>()));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("id");
                // Items that are read, have no id, or were already shown are skipped. Read items
                // are not added to seen, so they are checked again on each poll.
                if (item.optBoolean("isRead") || id.isEmpty() || seen.contains(id)) continue;
                showMessageNotification(id, item.optString("title", "搜工作"), item.optString("content"));
                seen.add(id);
            }
            prefs.edit().putStringSet("seen_ids", seen).apply();
        } catch (Exception ignored) {
            // 轮询失败时静默忽略，下次定时再试。
        }
    }

    private void createChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL, "内部推送服务", NotificationManager.IMPORTANCE_MIN));
        manager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL, "内部消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private Notification serviceNotification() {
        return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("搜工作推送服务")
                .setContentText("正在接收内部消息提醒")
                .setOngoing(true)
                .build();
    }

    private void showMessageNotification(String id, String title, String content) {
        Intent launchIntent = new Intent(this, LocalAppActivity.class);
        // Using id.hashCode() as the request code gives each message its own PendingIntent. Two
        // ids with equal hashes share one, which FLAG_UPDATE_CURRENT then updates.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                id.hashCode(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MESSAGE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The same hash serves as the notification id, so showing an id again replaces its earlier
        // notification instead of adding a new one.
        getSystemService(NotificationManager.class).notify(id.hashCode(), builder.build());
    }
}
