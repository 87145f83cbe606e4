/*
 * Turns gestures inside a screen rectangle into swipe events for its observers. A touch-down
 * inside the box records the start point. pan then measures how far the touch moved on the z = 0
 * plane since the previous event. Once the pointer is 20 px from the start along one axis, it
 * locks to that axis and sends the offset to each observer. tap and panStop end the gesture by
 * calling release and parking the start point at 9999, 9999.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.input.GestureDetector.GestureListener;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.screens.PartialOffsetViewport;

public class SwipeProcessor implements GestureListener {
    Camera camera;
    public Vector2 touchPoint, dragPoint;
    public Rectangle boundingBox; // the region the screen is available for swiping
    private PartialOffsetViewport viewport;
    /**
     * Pixels the pointer must move from the touch-down point before an axis locks.
     */
    private final int dragThreshold = 20;

    private boolean draggingX = false;
    private boolean draggingY = false;
    boolean scrollX;
    boolean scrollY;
    /**
     * True once an axis has locked in this gesture; it suppresses the tap callback and makes pan
     * offsets relative to the previous pan.
     */
    boolean isDragging = false;
    private Vector3 touchPoint3D = new Vector3();
    private Vector3 panPosition = new Vector3();
    private Vector3 panOffset = new Vector3();
    private Array<SwipeInterface> observers = new Array<SwipeInterface>();

    public SwipeProcessor (PartialOffsetViewport viewport) {
        this.viewport = viewport;
        camera = viewport.getCamera();
        // A 1 by 1 box, so almost no touch counts until updateBoundingBox sets the real region.
        boundingBox = new Rectangle(1f, 1f, 1f, 1f);
        touchPoint = new Vector2();
        dragPoint = new Vector2();
        zeroTouch();
    }

    public void addObserver(SwipeInterface observer) {
        observers.add(observer);
    }

    // get a pick ray from the camera
    private Ray getRay (float x, float y) {
        return camera.getPickRay(x, y, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
    }

    private void calculate3dTouchPoint (float x, float y, Vector3 touchPoint3D) {
        Ray ray = getRay(x, y);
        // Intersects the pick ray with the z = 0 plane. For example, with origin z 10 and
        // direction z -1, distance is 10 and the point lands at z 0.
        float distance = -ray.origin.z / ray.direction.z;
        touchPoint3D.set(ray.direction).scl(distance).add(ray.origin);
    }

    @Override
    public boolean touchDown (float x, float y, int pointer, int button) {
        // Non-left buttons on the first pointer are ignored.
        if (pointer == 0 && button != Input.Buttons.LEFT) return false;
        y = Gdx.graphics.getHeight() - y; // Flip the Y axis

       // A touch-down outside the box leaves touchPoint as it was, normally the 9999 marker, so
       // later pan events ignore the gesture.
       if (boundingBox.contains(x, y)) {
            touchPoint.set(x, y);
            calculate3dTouchPoint(x, y, touchPoint3D);
            draggingX = false;
            draggingY = false;
        }

        return false;
    }

    @Override
    public boolean tap (float x, float y, int count, int button) {
        if (boundingBox.contains(x, Gdx.graphics.getHeight() - y)) { // Flip the Y axis for the bounds check
            for (SwipeInterface observer : observers) {
                // A tap that ends a drag only releases; it does not also report a tap.
                if (!isDragging) observer.tap(getRay(x, y));
                observer.release();
            }

            isDragging = false;
            // A later touch-down outside the box must not pan from this tap's point.
            zeroTouch();
        }

        return false;
    }

    @Override
    public boolean longPress (float x, float y) {
        return false;
    }

    @Override
    public boolean fling (float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan (float x, float y, float deltaX, float deltaY) {
        if (boundingBox.contains(touchPoint)) {
            calculate3dTouchPoint(x, y, panPosition);
            // Until an axis locks, the reference point follows the pointer, so the first locked
            // event sends a zero offset and later ones send the movement since the previous pan.
            if (!isDragging)
                touchPoint3D.set(panPosition);

            panOffset.set(panPosition);
            panOffset.sub(touchPoint3D);
            touchPoint3D.set(panPosition);

            // Once X dragging starts, Y cannot start until the next touch-down, and the reverse.
            // The threshold is 20 px from the touch-down point. Pan y is top-down, so it is flipped
            // like touchPoint.
            float flippedY = Gdx.graphics.getHeight() - y;
            // Example: a touch-down at x 100 locks X once a pan reaches x 120 or x 80, and a
            // touch-down at x 0 can never lock X.
            if (!draggingY && touchPoint.x > 0 && (draggingX || x >= touchPoint.x + dragThreshold || x <= touchPoint.x - dragThreshold)) {
                draggingX = true;
                // Each observer receives both drag forms on every event.
                for (SwipeInterface observer : observers) {
                    observer.drag(panOffset.x, panOffset.y, draggingX, draggingY);
                    observer.drag(panOffset.x, panOffset.y, touchPoint3D.x, touchPoint3D.y, draggingX, draggingY);
                }

                isDragging = true;
            } else if (!draggingX && touchPoint.y > 0 && (draggingY || flippedY >= touchPoint.y + dragThreshold || flippedY <= touchPoint.y - dragThreshold)) {
                draggingY = true;
                for (SwipeInterface observer : observers) {
                    observer.drag(panOffset.x, panOffset.y, draggingX, draggingY);
                    observer.drag(panOffset.x, panOffset.y, touchPoint3D.x, touchPoint3D.y, draggingX, draggingY);
                }

                isDragging = true;
            }
        }
        return false;
    }

    @Override
    public boolean panStop (float x, float y, int pointer, int button) {
        // The 9999 marker stops a second panStop, or one for a gesture that began outside the box,
        // from releasing again, as long as the box does not reach 9999.
        if (boundingBox.contains(touchPoint)) {
            isDragging = false;
            zeroTouch();

            for (SwipeInterface observer : observers)
                observer.release();
        }

        return false;
    }

    @Override
    public boolean zoom (float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch (Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
        return false;
    }

    @Override
    public void pinchStop() {}

    private void zeroTouch() {
        // Parks the points far off-screen so bounds checks on touchPoint fail until the next
        // touch-down inside the box.
        touchPoint.set(9999, 9999);
        dragPoint.set(9999, 9999);
        touchPoint3D.set(9999, 9999, 9999);
    }

    public void updateBoundingBox(int x, int y, int width, int height) {
        boundingBox.set(x, y, width, height);
    }
}
