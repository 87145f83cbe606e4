/*
 * Receives swipe events: axis-locked drag offsets, with or without the plane point, plus release
 * and tap rays.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.math.collision.Ray;

public interface SwipeInterface {

    public void drag (float deltaX, float deltaY, boolean dragX, boolean dragY);

    public void release ();

    public void tap (Ray ray);

    public void drag (float deltaX, float deltaY, float screen3DX, float screen3DY, boolean dragX, boolean dragY);

}
