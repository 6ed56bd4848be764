package com.brilario.mt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.brilario.mt.controller.SetupController;

/**
 * Receives incoming SMS. An enrolment SMS comes from SetupController.SENDER_ID, names the
 * server's app location and carries the token after its first line, as SetupController's search
 * of the inbox reads it; its token goes to the listener of the screen that waits for it.
 */
public class TokenReceiver extends BroadcastReceiver {

	public static interface TokenListener {
		void onTokenReceived(String token);
	}

	private static volatile TokenListener tokenListener;

	public static void setTokenListener(TokenListener listener) {
		tokenListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TokenListener l = tokenListener;
		Bundle extras = intent.getExtras();
		if (l == null || extras == null || extras.get("pdus") == null) {
			return;
		}
		// a long message arrives in several parts
		String sender = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : (Object[]) extras.get("pdus")) {
			SmsMessage m = Build.VERSION.SDK_INT >= 23
					? SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"))
					: SmsMessage.createFromPdu((byte[]) pdu);
			if (m == null) {
				return;
			}
			sender = m.getOriginatingAddress();
			body.append(m.getMessageBody());
		}
		String token = tokenOf(sender, body.toString());
		if (token != null) {
			l.onTokenReceived(token);
		}
	}

	/**
	 * The token of an enrolment SMS, or null for any other message.
	 */
	static String tokenOf(String sender, String body) {
		if (!SetupController.SENDER_ID.equalsIgnoreCase(sender)
				|| body.indexOf(MT.config().currentConnectionConfig().getAppLocationUrl()) < 0) {
			return null;
		}
		return body.substring(body.indexOf('\n') + 1);
	}
}
