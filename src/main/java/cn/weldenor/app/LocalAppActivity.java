/*
 * Shows a vertical form of two text fields and a button, with both fields filled from the private
 * preferences file "weldenor_push". A click saves both fields and starts PushPollingService with
 * them as intent extras. On creation the activity asks for notification permission on API 33 and
 * up. If a token key was stored before, it also starts the service at once, without a click.
 */
package cn.weldenor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class LocalAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("weldenor_push", MODE_PRIVATE);
        EditText apiUrl = new EditText(this);
        apiUrl.setHint("接口地址");
        apiUrl.setText(prefs.getString("api_url", ""));
        EditText accessToken = new EditText(this);
        accessToken.setHint("访问令牌");
        accessToken.setText(prefs.getString("access_token", ""));
        Button start = new Button(this);
        start.setText("开始接收推送");
        start.setOnClickListener(view -> {
            prefs.edit()
                    .putString("api_url", apiUrl.getText().toString())
                    .putString("access_token", accessToken.getText().toString())
                    .apply();
            startPush(prefs);
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(apiUrl);
        layout.addView(accessToken);
        layout.addView(start);
        setContentView(layout);
        // Request code 0 is arbitrary, because this class does not override a result callback.
        // Below API 33 no runtime request is made.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        // contains() tests only whether the key exists, so a token saved as an empty string still
        // starts the service on the next launch.
        if (prefs.contains("access_token")) startPush(prefs);
    }

    /**
     * Reads from the preferences rather than the fields. After a click this works because apply()
     * updates the in-memory values at once, even though the disk write is asynchronous. Keys that
     * are missing are passed on as empty strings.
     */
    private void startPush(SharedPreferences prefs) {
        startService(new Intent(this, PushPollingService.class)
                .putExtra(PushPollingService.EXTRA_API_URL, prefs.getString("api_url", ""))
                .putExtra(PushPollingService.EXTRA_ACCESS_TOKEN, prefs.getString("access_token", "")));
    }
}
