/*
 * Part of the working replacement for the StandOut floating-window library (see StandOutWindow):
 * the frame of one floating window, which a drag moves when its flags allow.
 */
package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {
    public final int id;
    private final int mFlags;
    private float mTouchX;
    private float mTouchY;
    private int mStartX;
    private int mStartY;
    private boolean mDragging;

    /**
     * Unlike StandOut's Window, whose constructor has the service build the window's content
     * through createAndAttachView, this one only reads the window's flags and adds no content.
     */
    public Window(StandOutWindow service, int id) {
        super(service);
        this.id = id;
        mFlags = service.getFlags(id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return (mFlags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0;
    }

    private boolean drag(MotionEvent event) {
        if ((mFlags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) == 0) {
            return false;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        float dx = event.getRawX() - mTouchX;
        float dy = event.getRawY() - mTouchY;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
            mStartX = params.x;
            mStartY = params.y;
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mDragging |= Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (mDragging) {
                moveTo(mStartX + (int) dx, mStartY + (int) dy);
            }
        }
        return mDragging;
    }

    /** Places the window at x, y, against the screen's edges when its flags keep it on the screen. */
    public void moveTo(int x, int y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if ((mFlags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
            if (getMeasuredWidth() == 0) {
                measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            }
            x = Math.max(0, Math.min(x, getResources().getDisplayMetrics().widthPixels - getMeasuredWidth()));
            y = Math.max(0, Math.min(y, getResources().getDisplayMetrics().heightPixels - getMeasuredHeight()));
        }
        params.x = x;
        params.y = y;
        if (getParent() != null) {
            ((WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE)).updateViewLayout(this, params);
        }
    }
}
