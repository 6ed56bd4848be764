package com.brilario.mt.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.RssActivity;

public class NotificationHelper {
	private static NotificationHelper inst;

	public static enum MessageType {
		START_SERVICE,
		SYNC_PROGRESS,
		NORMAL_NO_ACTION,
		NEW_RSS_MESSAGES,
		NEW_VERSION
	}
	
	/**
	 * Removes only notification id 1, the shared messages one; the new-version notification (id 2)
	 * stays.
	 */
	public void cancel(){
		NotificationManager mNM = (NotificationManager)MT.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(1);
	}

	/**
	 * Every type except NEW_VERSION posts under id 1, so each post replaces the previous one.
	 * START_SERVICE and SYNC_PROGRESS post nothing.
	 */
	public void notify(MessageType message){
	    NotificationManager mNM = (NotificationManager)MT.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    String title = "";
	    String text = "";
		switch (message){
		case START_SERVICE:
			break;
		case SYNC_PROGRESS:
			break; 
		case NEW_VERSION: {
			Intent intent = new Intent(MT.getContext(), MainActivity.class);
			intent.putExtra("update", true);
			// SINGLE_TOP lets an already-open MainActivity receive the "update" extra instead of
			// stacking a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(MT.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(MT.getContext())
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.notification)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle("ASSISTEX")
			.setContentText(MT.getContext().getString(R.string.new_version_message))
			.build();
			// With ONLY_ALERT_ONCE, re-posting an id that is still shown updates it without sound.
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
			mNM.notify(2, notification);
			break;
		} default: {
			if( message==MessageType.NORMAL_NO_ACTION || 
				message==MessageType.NEW_RSS_MESSAGES) {
				// A positive count shows "label: count". Zero clears id 1 and posts nothing. Any
				// other count posts with empty text.
				long unreadMessageQty = MTController.getInst().unreadMessageCount();
				if( unreadMessageQty>0 ) {
					text = MT.getContext().getString(R.string.new_messages)+": "+unreadMessageQty;
					if( message==MessageType.NEW_RSS_MESSAGES ) {
						// Cancelling first makes this a fresh post, so sound and lights play even
						// though ONLY_ALERT_ONCE is set.
						mNM.cancel(1);
					}
				} else if(unreadMessageQty==0 ) {
					// Any failure here is ignored because nothing is posted afterwards anyway.
					try {mNM.cancel(1); } catch(Throwable th){}
					return;
				}
			}
			// Only NEW_RSS_MESSAGES gets sound and lights.
			createNotification(1, message==MessageType.NEW_RSS_MESSAGES, mNM, text, title);
		}
		}
	}

	/**
	 * Tapping always opens RssActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
	 * PendingIntent for this intent.
	 */
	private void createNotification(int id, boolean alert, NotificationManager mNM, String text, String title){
		Intent intent = new Intent(MT.getContext(), RssActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(MT.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(MT.getContext())
		.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.notification)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle("ASSISTEX")
		.setContentText(text)
		.build();
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		if( alert ) {
			// OR keeps whatever defaults the builder already set.
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		mNM.notify(id, notification);
	}

	private NotificationHelper(){}

	public static NotificationHelper getInst(){
		if( inst==null )
			inst = new NotificationHelper();
		return inst;
	}
}
