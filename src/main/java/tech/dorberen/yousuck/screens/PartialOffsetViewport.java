package tech.dorberen.yousuck.screens;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.FitViewport;

// A viewport scaled to fill the screen width, shifted so that its top edge
// lines up with the top of the given screen area.
public class PartialOffsetViewport extends FitViewport {
  private int correctionValue;

  public PartialOffsetViewport(float worldWidth, float worldHeight, Camera camera) {
    super(worldWidth, worldHeight, camera);
    setScaling(Scaling.fillX);
  }

  public void update(int screenWidth, int screenHeight, int screenX, int screenY) {
    // Only the width is fitted, since the world height is passed as the screen height. For
    // example, a 1920x1080 world fitted to width 960 gives 960x540.
    Vector2 scaled = getScaling().apply(getWorldWidth(), getWorldHeight(), screenWidth, getWorldHeight());
    int viewportWidth = Math.round(scaled.x);
    int viewportHeight = Math.round(scaled.y);

    // Align the top edge with the top of the screen area.
    correctionValue = -(viewportHeight - screenHeight);
    setScreenBounds(screenX, correctionValue + screenY, viewportWidth, viewportHeight);

    apply(false);
  }

  @Override
  public void setScreenPosition(int screenX, int screenY) {
    // Keeps the top-edge offset when the position is set later.
    super.setScreenPosition(screenX, correctionValue + screenY);
  }
}
