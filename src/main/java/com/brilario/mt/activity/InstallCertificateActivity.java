/*
 * Collects an access token and hands it back to the caller that started this screen for a result.
 * The token is typed in, delivered by TokenReceiver while the screen is visible, or read from a QR
 * code by an external scanner app; a scanned code also carries the host and ports, which are saved
 * into MT.properties(). Confirming a non-empty token puts it on the launch intent and finishes
 * with RESULT_OK. Leaving with back or the cancel menu drops the current database settings and
 * deconfigures MT.
 */
package com.brilario.mt.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.TokenReceiver;
import com.brilario.mt.TokenReceiver.TokenListener;

@ContentView(content = R.layout.token_form, optionsMenu = R.menu.install_certificate_options)
public class InstallCertificateActivity extends BaseActivity implements OnClickListener {

    @BindView(R.id.token)
    private EditText tokenField;

    @BindView(R.id.enter_button)
    private Button enterButton;

    @BindView(R.id.qr_button)
    private ImageButton qrButton;

    public static final int RESULT_CHANGE_CONFIG = 1000;

    /**
     * NEW_TASK allows starting this screen from a context that is not an activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InstallCertificateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ==== life cycle ====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ASSISTEX", "enterButton=" + enterButton);

        enterButton.setOnClickListener(this);

        qrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // startActivityForResult throws when no app handles the scan action. The catch
                    // then opens the scanner's store page if some app can show it, and otherwise
                    // shows an alert.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    intent.putExtra("SAVE_HISTORY", false);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    if (marketIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(marketIntent);
                    } else {
                        showAlert(getString(R.string.please_install_zxing));
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is registered in onStart and cleared in onStop, so tokens are taken only
        // while the screen is visible. The callback is moved onto the UI thread, fills the field
        // and confirms as if Enter were pressed.
        TokenReceiver.setTokenListener(new TokenListener() {
            @Override
            public void onTokenReceived(final String token) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tokenField.setText(token);
                        onClick(enterButton);
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        TokenReceiver.setTokenListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 is the scan started by the QR button.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                // The scan needs at least four lines, read in order as token, host, HTTPS port and
                // secure port. Each value is the text after the first '=', so "host=a=b" gives
                // "a=b", and a line without '=' is taken whole. Shorter scans are ignored.
                String[] strings = scanResult.split("\n");
                if (strings.length < 4) {
                    return;
                }

                String token = strings[0].substring(strings[0].indexOf("=") + 1);
                String host = strings[1].substring(strings[1].indexOf("=") + 1);
                String httpsPort = strings[2].substring(strings[2].indexOf("=") + 1);
                String securePort = strings[3].substring(strings[3].indexOf("=") + 1);

                EditText tokenText = (EditText) findViewById(R.id.token);
                tokenText.setText(token);

                MT.properties().setHost(host);
                MT.properties().setHttpsPort(httpsPort);
                MT.properties().setSecurePort(securePort);

                // onClick does not use its view argument, so any View triggers the same confirm
                // path.
                onClick(new View(this));
            }
        }
    }

    @Override
    public void onClick(View view) {
        String token = tokenField.getText().toString();
        // An empty token keeps the screen open and shows an alert.
        if (token.length() == 0) {
            showAlert(R.string.empty_token_error);
            return;
        }

        // The result is this activity's own launch intent with the token added.
        getIntent().putExtra("token", token);
        setResult(RESULT_OK, getIntent());

        finish();
    }

    @OnOptionsItemSelected(R.id.menu_settings)
    public void onSettingsClick(MenuItem item) {
        SettingsActivity.show(this);
    }

    @OnOptionsItemSelected(R.id.menu_cancel)
    public void onCancel(MenuItem item) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The cancel menu also ends up here. The screen is finished first; then the current
        // database path and uid are removed, boot-time init is switched off and MT is
        // deconfigured.
        super.onBackPressed();
        MT.config().removeCurrentDbPath();
        MT.config().removeCurrentDbUid();
        MT.config().setValue("can_init_on_boot", "false");
        MT.deconfigure();
    }
}
