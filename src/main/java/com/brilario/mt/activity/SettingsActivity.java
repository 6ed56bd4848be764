/*
 * Edits the connection settings held by MT.properties(): the host, two HTTPS ports and the
 * application context URI. onCreate fills the four fields from the stored values, and the save
 * button writes them back and closes the screen.
 */
package com.brilario.mt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;

@ContentView(content = R.layout.settings)
public class SettingsActivity extends BaseActivity {
	
	@BindView(R.id.app_context)
	EditText appContext;
	
	@BindView(R.id.host)
	EditText host;

	@BindView(R.id.https_port)
	EditText httpsPort;

	@BindView(R.id.https_with_cert_port)
	EditText securePort;

	@BindView(R.id.save)
	Button save;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting it from a Context that is not an Activity.
	 */
	public static void show(Context ctx) {
		Intent intent = new Intent(ctx, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host.setText(MT.properties().getHost());
		httpsPort.setText(MT.properties().getHttpsPort());
		// The second port field shows getHttpsAuthPort and is saved through setSecurePort.
		securePort.setText(MT.properties().getHttpsAuthPort());
		appContext.setText(MT.properties().getAppContextURI());

		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Each value is stored exactly as typed, as text, and the screen closes without setting a
	 * result.
	 */
	protected void save() {
		MT.properties().setHost(host.getText().toString());
		MT.properties().setHttpsPort(httpsPort.getText().toString());
		MT.properties().setSecurePort(securePort.getText().toString());
		MT.properties().setAppContextUri(appContext.getText().toString());
		finish();
	}

}
