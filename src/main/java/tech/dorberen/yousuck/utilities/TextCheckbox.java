/*
 * A label that works as a toggle, showing one of two texts by its checked state, which flips on
 * every touch-down.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class TextCheckbox extends Label {

    private boolean checked = false;
    private String textOn, textOff;

    public TextCheckbox(String textOff, String textOn, Skin skin, String styleName) {
        super(textOff, skin, styleName);

        this.textOff = textOff;
        this.textOn = textOn;

        addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                setChecked();
                // Returning true claims the touch for this listener, and the toggle happens on
                // press, not on release.
                return true;
            }
        });

        // Sized to the off text at construction.
        setSize(getPrefWidth(), getPrefHeight());
    }

    private void setChecked() {
        checked = !checked;
        if (checked)
            setText(textOn);
        else
            setText(textOff);
    }

    public boolean isChecked() {
        return checked;
    }
}
