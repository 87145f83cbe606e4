/*
 * A Card that also gathers a list of answer cards and carries a UUID for the set. Both
 * constructors defer to Card, and answers are appended one at a time or in bulk.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

import java.util.UUID;

import tech.dorberen.yousuck.server.CardInfo;

public class AnswerSet extends Card {
    /**
     * Built with Card.class so the backing array is typed as Card[] rather than Object[].
     */
    public Array<Card> answers = new Array<>(Card.class);
    public UUID uuid;

    public AnswerSet(CardInfo ci, SpriteBatch sb, OrthographicCamera oc) {
        super(ci, sb, oc);
    }

    public AnswerSet() {
        super();
    }

    public void addAnswers(Array<Card> newAnswers) {
        answers.addAll(newAnswers);
    }

    public void addAnswer(Card answer){
        answers.add(answer);
    }

    public void setUUID(String uuid){
        // UUID.fromString throws IllegalArgumentException if the string is not in UUID form,
        // leaving the old uuid in place.
        this.uuid = UUID.fromString(uuid);

    }
}
