/*
 * Test screen that draws two answer cards and a help card in 3D through a CardBatch rendered by a
 * ModelBatch, and picks cards by casting a ray from the perspective camera. touchDown records the
 * card under the pointer and touchUp selects it only if the same card is still under the pointer.
 * resize() places the camera so a fixed width stays in view. The constructor registers this screen
 * as the input processor.
 */
package tech.dorberen.yousuck.screens.tests;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;

import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.screens.GameState;
import tech.dorberen.yousuck.server.CardInfo;
import tech.dorberen.yousuck.utilities.CardBatch;
import tech.dorberen.yousuck.utilities.fontgenerator.SmartFontGenerator;

public class CardTest extends GameState implements InputProcessor {
    /**
     * -1 means no card. selecting holds the card pressed in touchDown until touchUp.
     */
    private int selected = -1, selecting = -1;
    private Array<Card> cards = new Array<Card>();
    /**
     * Scratch vector shared by intersects() and render() so no vector is allocated per card or per
     * frame.
     */
    private Vector3 position = new Vector3();

    // Font_related stuff
    private OrthographicCamera camera = new OrthographicCamera();


    private SmartFontGenerator fontGen = new SmartFontGenerator();
    private FileHandle exoFile = Gdx.files.internal("Fonts/OpenSans-Bold.ttf");
    /**
     * Built in the field initializer, so fontGen and exoFile must be declared above this line to
     * be set when it runs.
     */
    public BitmapFont font = createFont(37);

    private CardBatch batch = new CardBatch();
    private ModelBatch modelBatch = new ModelBatch();
    private SpriteBatch spriteBatch = new SpriteBatch();

    private PerspectiveCamera cam;
    private CameraInputController camController;

    private ShapeRenderer shapes;

    private Card help;

    public CardTest() {
        Card card;
        // Places two cards at x = 0 and x = 1. Only these go into cards, so only they can be
        // picked.
        for (int i = 0; i < 2; i++) {
            card = new Card(new CardInfo("This is a test string " + i, CardInfo.TYPE.ANSWER), spriteBatch, camera);
            card.setPosition(i, 0);
            card.update();
            batch.add(card);
            cards.add(card);
        }

        cam = new PerspectiveCamera();
        modelBatch.begin(cam);
        modelBatch.render(batch);
        modelBatch.end();

        camController = new CameraInputController(cam);

        Gdx.input.setInputProcessor(new InputMultiplexer(this));

        shapes = new ShapeRenderer();

        // Added to the batch but not to cards, so it is drawn but getObject() never returns it.
        help = new Card(new CardInfo(CardInfo.TYPE.HELP));
        batch.add(help);
        help.setPosition(-10, -10);
    }

    BitmapFont createFont(int dp){
        BitmapFont font = fontGen.createFont(exoFile, "exo-medium", dp);
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return font;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_COLOR_BUFFER_BIT);
        modelBatch.begin(cam);
        modelBatch.render(batch);
        modelBatch.end();
        shapes.setProjectionMatrix(cam.combined);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (Card card : cards) {
            shapes.setColor(card.frontModel.color);
            card.worldTransform.getTranslation(position).add(card.frontModel.center);
        }
        shapes.end();
    }

    @Override
    public boolean keyDown(int keycode) {
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /** Squared distance from the card's center to the ray, or -1 if the ray misses the card. */
    public float intersects (Matrix4 transform, Ray ray, Card.CardModel card){
        // The card's world center is the transform's translation plus the model's center offset.
        transform.getTranslation(position).add(card.center);
        float dst2 = -1;
        if (Intersector.intersectRayBoundsFast(ray, position, card.dimensions)) {
            // len is how far along the ray the center lies, so origin + direction*len is the
            // closest point on the ray. With origin (0,0,5), direction (0,0,-1) and center
            // (0.5,0,0), len = 5, the closest point is (0,0,0), and dst2 = 0.25.
            final float len = ray.direction.dot(position.x-ray.origin.x, position.y-ray.origin.y, position.z-ray.origin.z);
            dst2 = position.dst2(ray.origin.x+ray.direction.x*len, ray.origin.y+ray.direction.y*len, ray.origin.z+ray.direction.z*len);
        }
        return dst2;
    }

    /**
     * Returns the index of the hit card with the smallest score, where the score is the squared
     * ray distance plus |z|, or -1 if no card is hit. For hits scoring 0.1 at z = 0 and 0.05 at z
     * = 0.2, the totals are 0.1 and 0.25, so the first card wins.
     */
    public int getObject (int screenX, int screenY){
        Ray ray = cam.getPickRay(screenX, screenY);
        int result = -1;
        float distance = -1;
        for (int i = 0, n = cards.size; i < n; ++i) {
            final Card instance = cards.get(i);
            float dist2 = intersects(instance.worldTransform, ray, instance.frontModel);
            if (dist2 >= 0) {
                dist2 += Math.abs(instance.position.z);
                if (distance < 0 || dist2 < distance) {
                    result = i;
                    distance = dist2;
                }
            }
        }
        return result;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returns true only when a card is hit, so the event is consumed only then.
        selecting = getObject(screenX, screenY);
        return selecting >= 0;
    }

    /**
     * Does nothing when the value is unchanged, and otherwise deselects the previous card before
     * storing the new index.
     */
    public void setSelected (int value){
        if (selected == value) return;
        if (selected >= 0) {
            cards.get(selected).setSelected(false);
            Gdx.graphics.setTitle("None Selected");
        }
        selected = value;
        if (selected >= 0) {
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // A card is selected only if touchDown and touchUp land on the same card. With no card
        // pressed, selecting is -1, so the else branch clears the selection.
        if (selecting >= 0) {
            if (selecting == getObject(screenX, screenY)) {
                setSelected(selecting);
            }
            selecting = -1;
            return true;
        } else {
            setSelected(selecting);
            return false;
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void dispose() {
        modelBatch.dispose();
        spriteBatch.dispose();
        shapes.dispose();
        font.dispose();
        batch.dispose();
    }

    @Override
    public void resize(int width, int height) {
        // Half-height of the view in world units: 1.5, stretched for portrait screens. For
        // 800x1200 it becomes 2.25.
        float w = 1.5f;
        float h = w;
        if (height > width) {
            h *= (float)height / (float)width;
        }
        // Camera distance at which the half-height fills half the field of view. With a 90 degree
        // field, tan(45°) = 1, so d equals h.
        float d = h / (float)Math.tan((MathUtils.degRad * cam.fieldOfView) * 0.5f);
        cam.viewportWidth = 6;
        // Keeps the screen's aspect ratio over a width of 6 units. An 800x600 window gives a
        // height of 4.5.
        cam.viewportHeight = 6 * (float)height / (float)width;
        cam.position.set(0, 0, d);
        cam.lookAt(0, 0, 0);
        cam.update();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
