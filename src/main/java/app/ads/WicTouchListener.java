/*
 * Drags the overlay with touch. Each event goes to the gesture detector first, and an event it
 * consumes ends the handling. Otherwise, down records the start points; move shifts the window
 * vertically through its layout params and the layout horizontally through translation; up either
 * swipes the layout out and hides it, or snaps it back and saves its vertical position to the
 * client config. Once movement on one axis passes the touch slop, the other axis is locked, so a
 * drag becomes either a swipe or a reposition. Before API 11, translation is read and written
 * through ViewTransformAnimation.
 */
package app.ads;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ui.wic.WICLayout;

public class WicTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    /**
     * The window position and raw touch point captured on ACTION_DOWN; each move is applied as a
     * delta from these.
     */
    private int downWindowY;
    private float downRawY;
    private int downWindowX;
    private float downRawX;
    /**
     * isHorizontalDrag freezes the window's vertical motion, and isVerticalDrag freezes and zeroes
     * the horizontal translation. Both are cleared on down and on up.
     */
    private boolean isHorizontalDrag = false;
    private boolean isVerticalDrag = false;
    /**
     * Recomputed on every move from the container's screen position; on up they decide which
     * position value is saved.
     */
    private boolean atTop = false;
    private boolean atBottom = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private RelativeLayout container;
    private WICLayout wicLayout;
    /**
     * Read once at construction from the default display and not updated afterwards.
     */
    private int screenHeight;
    private int screenWidth;
    private WicManager wicManager;
    private Context context;

    private static final String tag = WicTouchListener.class.getSimpleName();
    private int touchSlop;
    /**
     * Never reset, so the moved event is tracked once per listener rather than once per drag.
     */
    private boolean hasLoggedDrag = false;

    public WicTouchListener(Context context, GestureDetector gestureDetector, WindowManager windowManager, WindowManager.LayoutParams layoutParams, RelativeLayout container, WICLayout wicLayout, WicManager wicManager) {
        this.context = context;
        this.gestureDetector = gestureDetector;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        this.container = container;
        this.wicLayout = wicLayout;
        this.wicManager = wicManager;
        // The slop is 50 dp rounded up; at density 2 that is 100 px. It is 0 without a context.
        this.touchSlop = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, context.getResources().getDisplayMetrics())) : 0;

        Display display = windowManager.getDefaultDisplay();
        this.screenHeight = display.getHeight();
        this.screenWidth = display.getWidth();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // When the detector consumes the event, it is counted as a fling and none of the drag
        // handling below runs for it.
        if (this.gestureDetector.onTouchEvent(motionEvent)) {
            CalldoradoStatsReceiver.trackEvent(context, StatsConstants.WIC_FLING);
            Logger.d(tag, "RETURNING WIC FLING");
            return true;
        }

        switch (motionEvent.getAction()) {
            // Other actions, such as ACTION_CANCEL, are left unhandled and do not snap the layout
            // back.
            default:
                return false;

            // Later moves are measured from these positions. The window x becomes the starting
            // translation of the layout. A new drag starts with neither axis locked.
            case MotionEvent.ACTION_DOWN: {
                this.isHorizontalDrag = false;
                this.isVerticalDrag = false;
                this.downWindowY = this.layoutParams.y;
                this.downRawY = motionEvent.getRawY();

                this.downWindowX = this.layoutParams.x;
                this.downRawX = motionEvent.getRawX();
                return true;
            }
            // End of ACTION_DOWN

            case MotionEvent.ACTION_UP: {
                View draggedView = this.wicLayout;
                // The event counts as a swipe when the layout is translated by more than half the
                // screen width, e.g. more than 540 px on a 1080 px screen, and the finger moved
                // less than 150 dp vertically.
                if (Math.abs(ViewTransformAnimation.isPreHoneycomb ? ViewTransformAnimation.of(draggedView).getTranslationX() : draggedView.getTranslationX()) > screenWidth / 2) {

                    // Without a context the vertical limit stays 0, so no swipe can qualify.
                    int verticalDistance = Math.abs((int) motionEvent.getRawY() - (int) this.downRawY);
                    int maxVerticalDistance = 0;
                    if (this.context != null) {
                        maxVerticalDistance = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0F, this.context.getResources().getDisplayMetrics()));
                    }
                    if (verticalDistance < maxVerticalDistance) {
                        final View swipedView = this.wicLayout;
                        // The direction comes from the sign in the translation's string form:
                        // -600.0 contains "-", so the swipe is to the left.
                        boolean isLeftDrag = String.valueOf(ViewTransformAnimation.isPreHoneycomb ? ViewTransformAnimation.of(swipedView).getTranslationX() : swipedView.getTranslationX()).contains("-");

                        // When the swipe-out animation ends, the window is hidden without a second
                        // animation.
                        LayoutHelper.animateSwipeOut(this.wicLayout, isLeftDrag, new LayoutHelper.AnimationEndCallback() {

                            @Override
                            public void onAnimationEnd() {
                                wicManager.hide(false);
                            }
                        });
                        isVerticalDrag = false;
                        isHorizontalDrag = false;

                        return true;
                    }
                }

                // Every up that is not a swipe snaps the layout back and then saves a position.
                LayoutHelper.animateBack(this.wicLayout);

                // On API 23 and above, while the keyguard restricts input, the position is stored
                // under the lockscreen setting; otherwise it goes to the normal one.
                boolean inKeyguardMode = ((KeyguardManager) this.context.getSystemService("keyguard")).inKeyguardRestrictedInputMode();
                // At the top the saved value is 0. At the bottom it is the screen height minus the
                // layout and status bar heights, e.g. 1920 - (300 + 72) = 1548. Anywhere else it
                // is the container's screen y minus the status bar height.
                if (this.atTop) {
                    if (inKeyguardMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicLockscreenPosition(0);
                    } else {
                        ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicPosition(0);
                    }
                } else {
                    if (this.atBottom) {
                        new StringBuilder("WIC SCREEN save bottom position at ")
                                .append(this.screenHeight - (this.wicLayout.getHeight() + ScreenUtils.getStatusBarHeight(this.context)));

                        if (inKeyguardMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicLockscreenPosition(this.screenHeight - (this.wicLayout.getHeight() + ScreenUtils.getStatusBarHeight(this.context)));

                        } else {
                            ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicPosition(this.screenHeight - (this.wicLayout.getHeight() + ScreenUtils.getStatusBarHeight(this.context)));

                        }
                    } else {
                        try {
                            if (this.container != null) {

                                int[] location = new int[2];
                                this.container.getLocationOnScreen(location);
                                if (inKeyguardMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicLockscreenPosition(location[1] - ScreenUtils.getStatusBarHeight(this.context));
                                } else {
                                    ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicPosition(location[1] - ScreenUtils.getStatusBarHeight(this.context));
                                }

                                new StringBuilder("WIC SCREEN save position at ").append(location[1]);
                            }
                        } catch (IllegalArgumentException e) {
                            Logger.d(tag, "windowManager IllegalArgumentException ", e);
                        }
                    }

                }
                // Set on every up that is not a swipe and was not consumed by the detector, even
                // when the finger never moved.
                ServiceRegistry.getInstance(this.context.getApplicationContext()).getClientConfig().setWicPositionMoved(true);
                this.isVerticalDrag = false;
                this.isHorizontalDrag = false;
                return true;
            }
            // End ACTION_UP

            case MotionEvent.ACTION_MOVE: {
                // With no container, the move breaks out of the switch and returns false.
                if (this.container == null) {
                    break;
                }
                if (this.wicLayout != null) {
                    if (!hasLoggedDrag) {
                        CalldoradoStatsReceiver.trackEvent(context, StatsConstants.WIC_MOVED);
                        hasLoggedDrag = true;
                    }
                    if (!this.isHorizontalDrag) {
                        // The vertical delta only changes the params here; updateViewLayout below
                        // applies it to the window.
                        int deltaY = (int) (motionEvent.getRawY() - this.downRawY);
                        this.layoutParams.y = (this.downWindowY + deltaY);

                    }
                    if (!isVerticalDrag) {
                        View draggedView = this.wicLayout;
                        // The horizontal delta translates the layout inside the window, starting
                        // from the window x captured on down.
                        int deltaX = (int) (motionEvent.getRawX() - this.downRawX);
                        if (ViewTransformAnimation.isPreHoneycomb) {
                            ViewTransformAnimation.of(draggedView).setTranslationX(this.downWindowX + deltaX);
                        } else {
                            draggedView.setTranslationX(this.downWindowX + deltaX);
                        }
                    }
                    // The slop checks run after this move has been applied, so the event that
                    // crosses the slop still moved both axes; the vertical lock then zeroes the
                    // translation. With a 100 px slop, 101 px of travel sets the lock.
                    boolean movedHorizontally = Math.abs((int) motionEvent.getRawX() - (int) this.downRawX) > this.touchSlop;
                    if (movedHorizontally) {
                        this.isHorizontalDrag = true;
                    }
                    if (Math.abs((int) motionEvent.getRawY() - (int) this.downRawY) > this.touchSlop) {
                        this.isVerticalDrag = true;
                        View resetView = this.wicLayout;
                        if (ViewTransformAnimation.isPreHoneycomb) {
                            ViewTransformAnimation.of(resetView).setTranslationX(0.0F);
                        } else {
                            resetView.setTranslationX(0.0F);
                        }
                    }
                    // updateViewLayout throws IllegalArgumentException if the container is no
                    // longer attached to the window manager; the move is still reported as
                    // handled.
                    try {
                        if (this.container != null) {

                            int[] location = new int[2];
                            this.container.getLocationOnScreen(location);

                            // Top and bottom need exact pixel matches: the container's y must
                            // equal the status bar height, or its bottom edge must equal the
                            // screen height. The position is read before this move's
                            // updateViewLayout takes effect.
                            if (location[1] == ScreenUtils.getStatusBarHeight(this.context)) {
                                this.atTop = true;
                            } else {
                                this.atTop = false;
                            }

                            if (location[1] + this.wicLayout.getHeight() == this.screenHeight) {
                                this.atBottom = true;
                            } else {
                                this.atBottom = false;
                            }
                            this.windowManager.updateViewLayout(this.container, this.layoutParams);

                        }
                    } catch (IllegalArgumentException e) {
                        Logger.d(tag, "windowManager IllegalArgumentException ", e);
                    }
                    return true;

                }
            }// End ACTION_MOVE
        }

        // Reached by a move with no container or layout, which leaves the event unconsumed.
        return false;

    }
}
