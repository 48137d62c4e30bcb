/*
 * Working replacement for the StandOut floating-window library, which no registry serves,
 * written from what RadarWindow and MainActivity call: a service that shows floating windows
 * over other apps, each in a ui.Window, and stays in the foreground while one is open.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
    private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    private static final String EXTRA_ID = "id";
    private static final int NOTIFICATION_ID = 1;

    private final SparseArray<Window> mWindows = new SparseArray<>();

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getIntent(context, cls, ACTION_SHOW, id));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(getIntent(context, cls, ACTION_CLOSE_ALL, 0));
    }

    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return getIntent(context, cls, ACTION_CLOSE, id);
    }

    private static Intent getIntent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
        return new Intent(context, cls).setAction(action).putExtra(EXTRA_ID, id);
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    /**
     * This is abstract here, so each subclass must build its own notification. StandOut's default
     * builds one from the app icon and the title, message and intent methods above, which nothing
     * in this replacement calls.
     */
    public abstract Notification getPersistentNotification(int id);

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Animation getShowAnimation(int id) {
        return null;
    }

    public Animation getCloseAnimation(int id) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                open(id);
            } else if (ACTION_CLOSE.equals(intent.getAction())) {
                close(id);
            } else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
                while (mWindows.size() > 0) {
                    close(mWindows.keyAt(0));
                }
            }
        }
        return START_NOT_STICKY;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    private void open(int id) {
        if (mWindows.get(id) != null) {
            return;
        }
        Window window = new Window(this, id);
        createAndAttachView(id, window);
        StandOutLayoutParams params = getParams(id, window);
        window.setLayoutParams(params);
        window.moveTo(params.x, params.y);
        getWindowManager().addView(window, params);
        mWindows.put(id, window);

        Animation animation = getShowAnimation(id);
        if (animation != null) {
            window.getChildAt(0).startAnimation(animation);
        }
        startForeground(NOTIFICATION_ID, getPersistentNotification(id));
    }

    /** Plays the close animation on the window's content, then takes window id off the screen; no window left stops the service. */
    public void close(int id) {
        final Window window = mWindows.get(id);
        if (window == null) {
            return;
        }
        mWindows.remove(id);
        Animation animation = getCloseAnimation(id);
        if (animation != null) {
            window.getChildAt(0).startAnimation(animation);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindowManager().removeView(window);
            }
        }, animation == null ? 0 : animation.getDuration());

        if (mWindows.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int width, int height, int x, int y) {
            super(width, height,
                    Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x;
            this.y = y;
        }
    }
}
