/*
 * Shows a small floating, draggable pokeball window through the StandOut library, along with a
 * minimum-priority notification that closes it when tapped. The first tap on the ball hides an
 * info panel and saves that in shared preferences, so later windows open without it. After that,
 * each tap spins the ball and opens AddLocationActivity in a fresh task. A long press closes the
 * window.
 */
package com.dorrara;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class RadarWindow extends StandOutWindow {
	/**
	 * Preference key; once it is true, every window created afterwards starts with the info panel
	 * hidden.
	 */
	private static final String KEY_SHOW_INFO = "show_pokeball_info";

	/**
	 * Reloaded each time the view is created and flipped by the first tap; it decides whether a
	 * tap dismisses the info or opens the activity.
	 */
	private boolean mInfoShown;

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.drawable.pokeball;
	}

	@Override
	public void createAndAttachView(final int id, FrameLayout frame) {
		// Defaults to false, so the info panel shows until the first tap is saved.
		mInfoShown = DorraRaApp.getInstance().getPrefs().getBoolean(KEY_SHOW_INFO, false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View root = inflater.inflate(R.layout.radar_window, frame, true);

		root.findViewById(R.id.info).setVisibility(mInfoShown ? View.GONE : View.VISIBLE);

		root.findViewById(R.id.pokeball).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				close(id);
				return true;
			}
		});

		root.findViewById(R.id.pokeball).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!mInfoShown) {
					root.findViewById(R.id.info).setVisibility(View.GONE);
					mInfoShown = true;

					DorraRaApp.getInstance().getPrefs().edit().putBoolean(KEY_SHOW_INFO, true).apply();
				} else {
					// Resetting to 0 makes every tap animate a full turn; without it, a view
					// already at 360 would not move.
					view.setRotation(0);
					view.animate().rotation(360).setInterpolator(new OvershootInterpolator());

					Intent intent = new Intent(getApplicationContext(), AddLocationActivity.class);
					// NEW_TASK is needed because this starts from a service context, not an
					// activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
		// Sized to its content; the extreme x and y values are passed to the library to resolve
		// into a screen position.
		return new StandOutWindow.StandOutLayoutParams(id,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Integer.MAX_VALUE,
				Integer.MIN_VALUE);
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Tap to dismiss";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// Always targets window id 0, whatever id is passed in.
		return StandOutWindow.getCloseIntent(this, RadarWindow.class, 0);
	}

	@Override
	public int getFlags(int id) {
		// Adds to the library defaults: no focus highlight, dragging by the body, and limits at
		// the screen edges.
		return super.getFlags(id)
				| StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
	}

	@Override
	public Animation getShowAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	@Override
	public Animation getCloseAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public Notification getPersistentNotification(int id) {
		long when = System.currentTimeMillis();
		String contentTitle = getPersistentNotificationTitle(id);
		String contentText = getPersistentNotificationMessage(id);
		Intent notificationIntent = getPersistentNotificationIntent(id);
		// A service PendingIntent, because the close intent is handled by this service;
		// FLAG_UPDATE_CURRENT refreshes an existing one with request code 0.
		PendingIntent contentIntent = PendingIntent.getService(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String tickerText = String.format("%s: %s", contentTitle, contentText);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setTicker(tickerText)
				.setWhen(when)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setSmallIcon(getAppIcon())
				.setContentTitle("Poke Radar quick locate")
				.setContentText(contentText)
				.setContentIntent(contentIntent);

		return builder.build();
	}

	public int pxFromDp(double dp) {
		// Example: 10 dp at density 2.0 gives 20 px; the cast drops any fraction.
		return (int) (dp * getResources().getDisplayMetrics().density);
	}
}
