package cn.com.torsanix.app.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * 下拉刷新、上拉加载布局: holds one ListView or GridView filling it.
 * <p>
 * Pulling down while the list is at its top (mode PULL_FROM_START or BOTH), or up while it is at
 * its end (PULL_FROM_END or BOTH), and letting go past a threshold calls onRefresh or onLoad.
 * Pulling up needs rows that overflow the view, unless setLoadNoFull(true). A bar in the
 * setColor colours grows with the pull, and runs along the top while refreshing and along the
 * bottom while loading; no new pull starts until setRefreshing(false) / setLoading(false).
 * DISABLED takes no pulls (the bars still show what setRefreshing / setLoading say).
 */
public class SwipeRefreshLayout extends ViewGroup {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    /** Pull needed to fire, in dp. */
    private static final int TRIGGER_DP = 64;
    private static final int BAR_HEIGHT_DP = 4;
    /** The pull follows the finger at this rate. */
    private static final float DRAG_RATE = 0.5f;
    /** Time for the running colours to cross the width once. */
    private static final long CYCLE_MS = 1200;

    private final int touchSlop;
    private final float triggerDistance;
    private final float barHeight;
    private final Paint paint = new Paint();
    /**
     * One colour until setColor; with a single colour the ready-to-fire cue in dispatchDraw keeps
     * that colour.
     */
    private int[] colors = {0xff33b5e5};

    private AbsListView target;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private boolean loading;
    private boolean loadNoFull;
    private OnRefreshListener refreshListener;
    private OnLoadListener loadListener;

    private float startY;
    /** 1 pulling down (refresh), -1 pulling up (load), 0 no pull. */
    private int direction;
    /**
     * Pixels of pull after DRAG_RATE, never negative.
     */
    private float pullDistance;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        // At density 2, 64 dp is 128 px, so the finger must travel 256 px past the touch slop
        // before letting go fires.
        triggerDistance = TRIGGER_DP * density;
        barHeight = BAR_HEIGHT_DP * density;
    }

    /** The four bar colours, as colour resource ids. */
    public void setColor(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        Resources res = getResources();
        // Exactly four colours; an id that is not a colour throws Resources.NotFoundException.
        colors = new int[] {res.getColor(colorRes1), res.getColor(colorRes2), res.getColor(colorRes3),
                res.getColor(colorRes4)};
        invalidate();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Drops a pull in progress, so letting go after a mode change does not fire.
        resetPull();
    }

    public void setRefreshing(boolean refreshing) {
        // Only sets the flag and redraws; onRefresh is not called. While true no pull starts.
        this.refreshing = refreshing;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    /** Whether a pull up may load when the rows don't fill the view. */
    public void setLoadNoFull(boolean loadNoFull) {
        this.loadNoFull = loadNoFull;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Each child gets exactly the size inside the padding, so the list fills the layout;
        // negative room is clamped to 0.
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view, hence r - l and b - t.
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
                    b - t - getPaddingBottom());
        }
    }

    private AbsListView getTarget() {
        // The first AbsListView child is cached for good; a list added or swapped in later is not
        // seen.
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof AbsListView) {
                    target = (AbsListView) child;
                    break;
                }
            }
        }
        return target;
    }

    /** Whether a pull may start now. */
    private boolean acceptsPull() {
        return isEnabled() && mode != Mode.DISABLED && !refreshing && !loading && getTarget() != null;
    }

    private boolean isAtTop() {
        // No rows counts as the top. Otherwise row 0 must be shown with its top not scrolled above
        // the list's top padding.
        return target.getChildCount() == 0 || (target.getFirstVisiblePosition() == 0
                && target.getChildAt(0).getTop() >= target.getPaddingTop());
    }

    private boolean isAtEnd() {
        int last = target.getChildCount() - 1;
        // No rows counts as the end. Otherwise the adapter's last row must be shown with its
        // bottom inside the bottom padding.
        return last < 0 || (target.getLastVisiblePosition() == target.getCount() - 1
                && target.getChildAt(last).getBottom() <= target.getHeight() - target.getPaddingBottom());
    }

    private boolean canPullDown() {
        return (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && isAtTop();
    }

    /**
     * An empty list is both at top and at end, so pulling up on it loads only with loadNoFull.
     */
    private boolean canPullUp() {
        // All rows showing at once means they don't fill the view.
        return (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isAtEnd() && (loadNoFull || !isAtTop());
    }

    /** Starts a pull once the finger has moved past the touch slop towards a free edge. */
    private void startPullIfMoved(float y) {
        float dy = y - startY;
        if (dy > touchSlop && canPullDown()) {
            direction = 1;
            // The start moves by the slop so the pull grows from 0 without a jump: with a 16 px
            // slop, a finger 20 px below the touch gives (20 - 16) * 0.5 = 2 px.
            startY += touchSlop;
        } else if (dy < -touchSlop && canPullUp()) {
            direction = -1;
            startY -= touchSlop;
        }
    }

    private void resetPull() {
        direction = 0;
        pullDistance = 0;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN is taken before acceptsPull, so each gesture starts from a fresh point and no pull
        // left from the last one.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            resetPull();
        }
        // While refreshing, loading, disabled or without a list, every event goes to the children
        // untouched.
        if (!acceptsPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (direction == 0) {
                    startPullIfMoved(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                break;
        }
        // True takes the rest of the gesture from the list: it gets ACTION_CANCEL and later events
        // come to onTouchEvent.
        return direction != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A refresh or load turned on mid-gesture ends the pull here and stops consuming events.
        if (!acceptsPull()) {
            if (direction != 0) {
                resetPull();
            }
            return false;
        }
        switch (ev.getActionMasked()) {
            // Reached only when no child took the DOWN.
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                resetPull();
                break;
            case MotionEvent.ACTION_MOVE:
                if (direction == 0) {
                    startPullIfMoved(ev.getY());
                }
                if (direction != 0) {
                    // Math.max holds the bar at 0 when the finger goes back past the start,
                    // without ending the pull; 300 px down from the start gives 150 px.
                    pullDistance = Math.max(0, (ev.getY() - startY) * direction * DRAG_RATE);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Read before resetPull clears them.
                boolean fire = pullDistance >= triggerDistance;
                int pulled = direction;
                resetPull();
                if (fire && pulled > 0 && refreshListener != null) {
                    // Set before the call, so onRefresh may clear it with setRefreshing(false);
                    // until then no new pull starts. No listener means nothing fires.
                    refreshing = true;
                    refreshListener.onRefresh();
                } else if (fire && pulled < 0 && loadListener != null) {
                    loading = true;
                    loadListener.onLoad();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                break;
        }
        // Consuming every event keeps the gesture here once it has reached this method.
        return true;
    }

    /**
     * The list asks this when it starts scrolling; the request goes on to the parents, but this
     * layout keeps watching so that a pull at an edge is still seen.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // super is skipped, so this layout's own disallow flag is never set.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        if (refreshing || loading) {
            // Place in the cycle from the clock: 600 ms into the 1200 ms cycle on a 1080 px view
            // shifts by 540 px.
            float shift = (SystemClock.uptimeMillis() % CYCLE_MS) / (float) CYCLE_MS * width;
            if (refreshing) {
                drawRunningBar(canvas, 0, shift);
            }
            if (loading) {
                drawRunningBar(canvas, getHeight() - barHeight, shift);
            }
            // Asks for the next frame while either flag is on; redrawing stops on its own once
            // both are off.
            postInvalidateOnAnimation();
        } else if (direction != 0 && pullDistance > 0) {
            // Grows from the middle; the second colour says that letting go now fires.
            float progress = Math.min(1f, pullDistance / triggerDistance);
            // progress times half the width on each side of the centre: 64 of 128 px on 1080 px
            // gives 270 px each side.
            float half = width * progress / 2;
            float top = direction > 0 ? 0 : getHeight() - barHeight;
            // The second colour once the trigger is reached, if there is one.
            paint.setColor(colors[progress >= 1f && colors.length > 1 ? 1 : 0]);
            canvas.drawRect(width / 2f - half, top, width / 2f + half, top + barHeight, paint);
        }
    }

    /** The colours side by side, shifted right by shift and wrapping round. */
    private void drawRunningBar(Canvas canvas, float top, float shift) {
        int width = getWidth();
        // Equal slices: four colours on 1080 px are 270 px each.
        float segment = width / (float) colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // A slice running past the right edge is drawn again one width to the left: shift 900
            // gives slice 0 at 900 to 1170, and again at -180 to 90.
            float left = (shift + i * segment) % width;
            canvas.drawRect(left, top, left + segment, top + barHeight, paint);
            if (left + segment > width) {
                canvas.drawRect(left - width, top, left + segment - width, top + barHeight, paint);
            }
        }
    }
}
