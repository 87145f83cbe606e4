/*
 * A full-width overlay, 400 high, parked below the stage until a WinnerSelected message arrives on
 * its id. It then shows the message text, jumps to just right of centre, slides to the centre in 1
 * s, stays 5 s and fades out in 0.5 s. validate keeps its width equal to its parent's width.
 */
package tech.dorberen.yousuck.actors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import tech.dorberen.yousuck.messenger.Message;
import tech.dorberen.yousuck.messenger.Observer;
import tech.dorberen.yousuck.messenger.WinnerSelected;
import tech.dorberen.yousuck.utilities.ObserverManager;

public class WinnerBanner extends Window implements Observer {
    private Label label;

    public WinnerBanner(Skin skin, int id) {
        super("", skin, "MessageOverlay");

        ObserverManager.getInstance().addObserver(this, id);

        label = new Label("Just a simple debug string, nothing to see here.", skin, "mainMenuWhite");
        add(label);
        // Without this, Window would pull the parked banner back inside the stage.
        setKeepWithinStage(false);
        // An instant moveTo action; it takes effect on the next act.
        addAction(Actions.moveTo(0f, -400f));
    }


    @Override
    public void validate() {
        Group parent = getParent();
        if (parent != null) {
            Stage stage = getStage();
            float parentWidth;
            // On the stage root the stage width is used; in any other parent, the parent's width
            // is used.
            if (stage != null && parent == stage.getRoot()) {
                parentWidth = stage.getWidth();
            } else {
                parentWidth = parent.getWidth();
            }
            // The banner resizes only when the width differs, so the invalidate does not repeat on
            // every validate; the height is reset to 400 at the same time.
            if (getWidth() != parentWidth) {
                setWidth(parentWidth);
                setHeight(400f);
                invalidate();
            }
        }
        super.validate();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The batch colour is reset to white after the window draws, so this banner's tint and
        // alpha do not carry over to what the batch draws next.
        batch.setColor(Color.WHITE);
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof WinnerSelected) {
            label.setText(message.toString());
            // The start x is the stage centre plus half the banner's width, and the end x centres
            // the banner: with a 1920-wide stage and banner, it slides from 1920 to 0. alpha(1)
            // undoes the earlier fade, and getStage must not be null when the message arrives.
            addAction(
                    Actions.sequence(
                            Actions.moveTo(
                                    getStage().getWidth() / 2 + getWidth() / 2,
                                    getStage().getHeight() / 2 - getHeight() / 2
                            ),
                            Actions.alpha(1f),
                            Actions.moveTo(
                                    getStage().getWidth() / 2 - getWidth() / 2,
                                    getStage().getHeight() / 2 - getHeight() / 2,
                                    1.0f
                            ),
                            Actions.delay(5f),
                            Actions.alpha(0, 0.5f)
                    )
            );
        }
    }
}
