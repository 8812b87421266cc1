package it.developing.ico2k2.luckyplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Mirrors the values passed to the support builder so that build() can build a plain Notification with
 * a custom RemoteViews layout when the support path is not used.
 */
public class StatusBarNotificationBuilder extends NotificationCompat.Builder {

	int icon;
	PendingIntent contentIntent;
	CharSequence tickerText;

	CharSequence titleText, contentText;
	long timeMillis;
	int flags;

	boolean forceCustomLayout = false;

	public StatusBarNotificationBuilder(Context context, String channelId) {
		super(context, channelId);
	}

	@Override
	public NotificationCompat.Builder setSmallIcon(int icon) {
		this.icon = icon;
		return super.setSmallIcon(icon);
	}

	@Override
	public NotificationCompat.Builder setContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		return super.setContentIntent(contentIntent);
	}

	@Override
	public NotificationCompat.Builder setContentTitle(CharSequence contentTitle) {
		// The title is kept through limitCharSequenceLength(), the same call the text setter uses, so the custom layout
		// shows what the support builder received.
		titleText = limitCharSequenceLength(contentTitle);
		return super.setContentTitle(contentTitle);
	}

	@Override
	public NotificationCompat.Builder setOngoing(boolean val) {
		// Keeps our own flags mask in step with the ongoing setting, because the custom-layout
		// path in build() copies flags straight into the Notification.
		setFlag(Notification.FLAG_ONGOING_EVENT, val);
		return super.setOngoing(val);
	}

	protected void setFlag(int mask, boolean value) {
		if (value)
			flags |= mask;
		else
			flags &= ~mask;
	}

	@Override
	public Notification build() {
		// Above API level 10 the support builder is used unless forceCustomLayout is set; only
		// older releases, or a forced layout, take the hand-built path below.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) && (!forceCustomLayout))
			return super.build();

		// Samsung devices above API level 8 get a separate layout resource; every other device
		// uses the default one.
		int layoutId = (Build.MANUFACTURER.toLowerCase().contains("samsung") && (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)) ? R.layout.status_bar_latest_event_content_samsung : R.layout.status_bar_latest_event_content;

		Notification nt = new Notification();

		nt.contentIntent = contentIntent;
		nt.icon = icon;
		nt.tickerText = tickerText;

		nt.contentView = new RemoteViews(mContext.getPackageName(), layoutId);
		// Each view is filled only when its value was set, so unset fields keep the layout
		// defaults. A zero icon or time counts as unset.
		if (icon != 0)
			nt.contentView.setImageViewResource(R.id.notificationIcon, icon);
		if (titleText != null)
			nt.contentView.setTextViewText(R.id.notificationTitle, titleText);
		if (contentText != null)
			nt.contentView.setTextViewText(R.id.notificationText, contentText);
		if (timeMillis != 0)
			nt.contentView.setLong(R.id.notificationTime, "setTime", timeMillis);

		nt.flags = flags;

		return nt;
	}

	@Override
	public NotificationCompat.Builder setContentText(CharSequence contentText) {
		this.contentText = limitCharSequenceLength(contentText);
		return super.setContentText(contentText);
	}
}
