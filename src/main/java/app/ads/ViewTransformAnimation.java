/*
 * Keeps one transform animation per view in a weak map and, on every draw, hands the animation
 * framework the stored alpha and a matrix built from the stored transform values. Each transform
 * setter first records the view's transformed bounds, then stores the new value, then repaints the
 * parent. Getters return the stored values, or read scroll and layout position from the view. The
 * same applyTransform builds the matrix for drawing and for the bounds, so the repainted area
 * matches what is drawn. The touch listener uses this class only when isPreHoneycomb is true, and
 * it fetches the animation through of(view) each time.
 */
package app.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * An animation that applies a transform (alpha, pivot, rotation, scale and translation) to a view through
 * {@link #applyTransformation(float, Transformation)}, so these properties can be changed on API levels below 11.
 * When the transform changes, the parent is invalidated over the union of the old and new bounds.
 */
public final class ViewTransformAnimation extends Animation {

    /**
     * Parses the API level from the string field Build.VERSION.SDK; level 10 gives true and level
     * 11 gives false.
     */
    public static final boolean isPreHoneycomb = Integer.valueOf( Build.VERSION.SDK ) < 11;

    /**
     * Weak keys let a view that is no longer referenced elsewhere leave the map together with its
     * animation.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> instances = new WeakHashMap<View, ViewTransformAnimation>();



    /**
     * The cached animation is reused only while it is still the view's current animation. If
     * another animation replaced it, or none was cached, a fresh one is built and installed, and
     * every stored value goes back to its default.
     */
    public static ViewTransformAnimation of( final View view ) {
        ViewTransformAnimation anim = ViewTransformAnimation.instances.get( view );
        if (anim == null || anim != view.getAnimation() ) {
            ViewTransformAnimation.instances.put( view, anim = new ViewTransformAnimation( view ) );
        }

        return anim;
    }



    /**
     * Held weakly so the map value does not strongly reference its own WeakHashMap key, which
     * would keep the entry alive.
     */
    private final WeakReference<View> viewRef;
    private final Camera camera = new Camera();
    private float alpha = 1.0f;
    private float pivotX, pivotY;
    private float rotationX, rotationY, rotationZ;
    private float scaleX = 1.0f, scaleY = 1.0f;
    private float translationX, translationY;
    /**
     * False until a pivot setter runs; until then applyTransform pivots around the view's center.
     */
    private boolean hasPivot;

    /**
     * bounds holds the transformed area captured before a change, tmpBounds the area after it, and
     * matrix is scratch space for computing both.
     */
    private final RectF bounds = new RectF();
    private final RectF tmpBounds = new RectF();
    private final Matrix matrix = new Matrix();

    /**
     * A duration of 0 with fill-after makes the animation finish at once but keep applying its
     * transformation, so the stored values stay on screen.
     */
    private ViewTransformAnimation( final View view ) {
        this.setDuration( 0 );
        this.setFillAfter( true );
        // Installing itself here is what of() later compares against getAnimation().
        view.setAnimation( this );
        this.viewRef = new WeakReference<View>( view );
    }

    public float getAlpha() {
        return this.alpha;
    }

    /**
     * Alpha does not change where the view draws, so only the view itself is invalidated and the
     * parent region is left alone.
     */
    public void setAlpha( final float alpha ) {
        if ( this.alpha != alpha ) {
            this.alpha = alpha;

            final View view = this.viewRef.get();
            if ( view != null ) {
                view.invalidate();
            }
        }
    }

    public float getPivotX() {
        return this.pivotX;
    }

    /**
     * The first call runs even when the value equals the default 0, because it switches from the
     * centered pivot to an explicit one. Bounds are captured before the change so that
     * invalidateParent can repaint the area the view is leaving.
     */
    public void setPivotX( final float pivotX ) {
        if ( !this.hasPivot || this.pivotX != pivotX ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.hasPivot = true;
            this.pivotX = pivotX;
            this.invalidateParent();
        }
    }

    public float getPivotY() {
        return this.pivotY;
    }

    /**
     * Same order as setPivotX: capture the old bounds, set the flag and value, then invalidate the
     * union.
     */
    public void setPivotY( final float pivotY ) {
        if ( !this.hasPivot || this.pivotY != pivotY ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.hasPivot = true;
            this.pivotY = pivotY;
            this.invalidateParent();
        }
    }

    public float getRotationZ() {
        return this.rotationZ;
    }

    /**
     * Capturing the bounds after the assignment instead of before would leave the area the view is
     * leaving unrepainted; every transform setter keeps this order.
     */
    public void setRotationZ( final float rotationZ ) {
        if ( this.rotationZ != rotationZ ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.rotationZ = rotationZ;
            this.invalidateParent();
        }
    }

    public float getRotationX() {
        return this.rotationX;
    }

    public void setRotationX( final float rotationX ) {
        if ( this.rotationX != rotationX ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.rotationX = rotationX;
            this.invalidateParent();
        }
    }

    public float getRotationY() {
        return this.rotationY;
    }

    public void setRotationY( final float rotationY ) {
        if ( this.rotationY != rotationY ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.rotationY = rotationY;
            this.invalidateParent();
        }
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public void setScaleX( final float scaleX ) {
        if ( this.scaleX != scaleX ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.scaleX = scaleX;
            this.invalidateParent();
        }
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScaleY( final float scaleY ) {
        if ( this.scaleY != scaleY ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.scaleY = scaleY;
            this.invalidateParent();
        }
    }

    public int getScrollX() {
        final View view = this.viewRef.get();
        return view == null ? 0 : view.getScrollX();
    }

    /**
     * Scroll is not part of the stored transform, so it goes straight to the view's own scrollTo
     * and keeps the other axis unchanged.
     */
    public void setScrollX( final int scrollX ) {
        final View view = this.viewRef.get();
        if ( view != null ) {
            view.scrollTo( scrollX, view.getScrollY() );
        }
    }

    public int getScrollY() {
        final View view = this.viewRef.get();
        return view == null ? 0 : view.getScrollY();
    }

    public void setScrollY( final int scrollY ) {
        final View view = this.viewRef.get();
        if ( view != null ) {
            view.scrollTo( view.getScrollX(), scrollY );
        }
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public void setTranslationX( final float translationX ) {
        if ( this.translationX != translationX ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.translationX = translationX;
            this.invalidateParent();
        }
    }

    public float getTranslationY() {
        return this.translationY;
    }

    public void setTranslationY( final float translationY ) {
        if ( this.translationY != translationY ) {
            final View view = this.viewRef.get();
            if ( view != null ) {
                this.updateBounds( this.bounds, view );
            }

            this.translationY = translationY;
            this.invalidateParent();
        }
    }

    /**
     * Layout left plus stored translation; for example, left 40 and translationX 15 give 55.
     */
    public float getX() {
        final View view = this.viewRef.get();
        if ( view == null ) {
            return 0;
        }

        return view.getLeft() + this.translationX;
    }

    /**
     * Converted to a translation from the layout position: x 100 with left 40 sets translationX to
     * 60. Nothing happens while the view is gone.
     */
    public void setX( final float x ) {
        final View view = this.viewRef.get();
        if ( view != null ) {
            this.setTranslationX( x - view.getLeft() );
        }
    }

    public float getY() {
        final View view = this.viewRef.get();
        if ( view == null ) {
            return 0;
        }

        return view.getTop() + this.translationY;
    }

    public void setY( final float y ) {
        final View view = this.viewRef.get();
        if ( view != null ) {
            this.setTranslationY( y - view.getTop() );
        }
    }

    /**
     * Unions the new bounds with those the setter captured, then widens the result to whole pixels
     * with floor and ceil so partly covered pixels are repainted; for example, 10.4 to 20.6
     * becomes 10 to 21.
     */
    private void invalidateParent() {
        final View view = this.viewRef.get();
        if ( view != null && view.getParent() != null ) {
            this.updateBounds( this.tmpBounds, view );
            this.tmpBounds.union( this.bounds );

            final View parent = (View) view.getParent();
            parent.invalidate( (int) Math.floor( this.tmpBounds.left ), (int) Math.floor( this.tmpBounds.top ), (int) Math.ceil( this.tmpBounds.right ), (int)
                    Math.ceil( this.tmpBounds.bottom ) );
        }
    }

    /**
     * Maps the view's local rectangle through the drawing matrix, then offsets it by the layout
     * position to get the rectangle in parent coordinates.
     */
    private void updateBounds( final RectF bounds, final View view ) {
        bounds.set( 0, 0, view.getWidth(), view.getHeight() );

        // The reset is required because applyTransform only concatenates onto whatever the matrix
        // already holds.
        this.matrix.reset();
        this.applyTransform( this.matrix, view );
        this.matrix.mapRect( bounds );

        bounds.offset( view.getLeft(), view.getTop() );
        // If the mapped edges come out inverted, they are swapped so that union and invalidate
        // receive a rectangle with left <= right and top <= bottom.
        if ( bounds.right < bounds.left ) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if ( bounds.bottom < bounds.top ) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Builds the rotation, scale and translation of the view into the given matrix, around the pivot
     * (or the view's center when no pivot was set).
     */
    private void applyTransform( final Matrix matrix, final View view ) {
        final float w = view.getWidth();
        final float h = view.getHeight();
        final boolean hasPivot = this.hasPivot;
        final float px = hasPivot ? this.pivotX : w / 2.0f;
        final float py = hasPivot ? this.pivotY : h / 2.0f;
        final float rx = this.rotationX;
        final float ry = this.rotationY;
        final float rz = this.rotationZ;
        // When all three angles are 0, the rotation is skipped and the matrix stays as the caller
        // passed it.
        if ( rx != 0 || ry != 0 || rz != 0 ) {
            final Camera camera = this.camera;
            // save and restore return the shared camera to its earlier state, so rotations do not
            // build up across calls.
            camera.save();
            camera.rotateX( rx );
            camera.rotateY( ry );
            camera.rotateZ( -rz );
            camera.getMatrix( matrix );
            camera.restore();
            // The camera rotates about the origin; shifting the pivot to the origin before the
            // rotation and back after it makes the view turn around the pivot.
            matrix.preTranslate( -px, -py );
            matrix.postTranslate( px, py );
        }
        final float sx = this.scaleX;
        final float sy = this.scaleY;
        if ( sx != 1.0f || sy != 1.0f ) {
            matrix.postScale( sx, sy );
            // Scaling is about the origin, so this shift moves the pivot back to where it was. For
            // example, w 100, px 50 and sx 2 give -(0.5 × 100) = -50, so the center scales to 100
            // and returns to 50.
            matrix.postTranslate( -(px / w) * (sx * w - w), -(py / h) * (sy * h - h) );
        }
        // Translation is concatenated last, so it is in parent pixels and is neither scaled nor
        // rotated.
        matrix.postTranslate( this.translationX, this.translationY );
    }

    @Override
    protected final void applyTransformation( final float interpolatedTime, final Transformation transform ) {
        // interpolatedTime is ignored: the transformation is the stored state, not a value that
        // changes over time.
        final View view = this.viewRef.get();
        if ( view != null ) {
            transform.setAlpha( this.alpha );
            this.applyTransform( transform.getMatrix(), view );
        }
    }
}
