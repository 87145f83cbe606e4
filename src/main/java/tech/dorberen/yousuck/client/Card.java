/*
 * Card is a libGDX Renderable whose front face is either its text drawn onto an atlas card image
 * in an offscreen frame buffer, or a plain atlas sprite, turned into a four-vertex quad mesh.
 * Constructors copy the CardInfo fields and build sprites, then configureModels turns the front
 * sprite into mesh, materials and bounding data. The position, angle and rotation setters all go
 * through update, which rebuilds worldTransform. CardModel holds each face's GPU resources, and
 * dispose must be called once to release them; a second call, or finalisation without one, is only
 * logged.
 */
package tech.dorberen.yousuck.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import tech.dorberen.yousuck.YouSuckGame;
import tech.dorberen.yousuck.server.CardInfo;

/**
 * A card is a textured rectangle.
 */
public class Card extends Renderable implements Disposable {
    /**
     * Sprites are scaled to these world units whatever their pixel size, giving a height-to-width
     * ratio of 1.36.
     */
    public static final float CARD_WIDTH = 1f;
    protected static final float CARD_HEIGHT = 1.36f;
    public static int count = 0;
	/**
	 * World-space centre of the card, copied into worldTransform's translation by update.
	 */
	public final Vector3 position = new Vector3();
	public CardModel backModel;
	private boolean selected;
    private float angle = 0;
	private float rotation = 0;
    public CardInfo.TYPE type;
	protected boolean disposed = false;
	/**
	 * 2D footprint used for overlap tests. Its size is set in configureModels and its centre is
	 * refreshed from position before each use.
	 */
	private Rectangle rect;
	public CardModel frontModel;
	public BitmapFont font;
	public TextureAtlas atlas;
	public String text;
	private int id;
	public int blanks;
	private Throwable stack;

	/**
	 * Needs the card atlas already loaded in the game's AssetManager, whose get throws otherwise.
	 * update runs so worldTransform matches the default position (4, 3, 1).
	 */
	protected Card() {
		super();
        position.set(4, 3, 1);
		rect = new Rectangle();
		atlas = ((YouSuckGame) Gdx.app.getApplicationListener()).assetManager.get("Images/Cards.atlas", TextureAtlas.class);
		update();
	}

	/**
	 * generateSprites begins its own batch, so sb must not be between begin and end. It also
	 * leaves sb's projection and oc's viewport pointed at the frame buffer, so the caller has to
	 * reset them.
	 */
	public Card(CardInfo ci, SpriteBatch sb, OrthographicCamera oc) {
		this();
        text = ci.text;
        type = ci.type;
        id = ci.id;
        blanks = ci.blanks;
		font = ((YouSuckGame) Gdx.app.getApplicationListener()).assetManager.get("cardFont.ttf", BitmapFont.class);
		generateSprites(font, atlas, sb, oc);
		configureModels();
	}

	/**
	 * With configureMesh false, the material, mesh and rect size stay unset until configureModels
	 * is called.
	 */
	public Card(CardInfo ci, SpriteBatch sb, OrthographicCamera oc, boolean configureMesh) {
		this();
        text = ci.text;
        type = ci.type;
        id = ci.id;
        blanks = ci.blanks;
		font = ((YouSuckGame) Gdx.app.getApplicationListener()).assetManager.get("cardFont.ttf", BitmapFont.class);
		generateSprites(font, atlas, sb, oc);
		if (configureMesh)
			configureModels();
	}

    /**
     * Uses a plain atlas region named after the type, with no text and no back face.
     * backedBySharedTexture keeps its default true, so dispose leaves the atlas texture alone.
     */
    public Card(CardInfo cardInfo) {
		this();
		this.text = cardInfo.text;
        this.type = cardInfo.type;
        this.id = cardInfo.id;
        this.blanks = cardInfo.blanks;
		Sprite front = atlas.createSprite(type.toString());
		front.setSize(CARD_WIDTH, CARD_HEIGHT);
		// Centres the quad on the origin, e.g. size 1 x 1.36 gives position (-0.5, -0.68), so
		// rotations turn the card about its middle.
		front.setPosition(-front.getWidth() * 0.5f, -front.getHeight() * 0.5f);
		front.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		frontModel = new CardModel();

		frontModel.sprite = front;

		configureModels();
	}

    public CardInfo.TYPE getType() {
        return type;
    }

	private void generateSprites(BitmapFont font, TextureAtlas atlas, SpriteBatch sb, OrthographicCamera orthoCam) {
		// The font is a shared asset, so this colour stays set for later users of it.
		font.setColor(this.type == CardInfo.TYPE.ANSWER ? Color.BLACK : Color.WHITE);
		//Sprite for the card background
		Sprite cardSprite = atlas.createSprite(this.type.toString() + "Card");

		//Sprite for the card with text on - Create offscreen frame buffer
		FrameBuffer fbo;

		// The buffer matches the region's pixel size, so text is laid out in image pixels before
		// the result is shrunk to card units.
		fbo = new FrameBuffer(Pixmap.Format.RGBA8888, (int) cardSprite.getWidth(), (int) cardSprite.getHeight(), false);
		//Tell the camera to render top left to bottom right, like 2D does
		orthoCam.setToOrtho(true, fbo.getWidth(), fbo.getHeight());
		// Centres the camera on the buffer so that (0, 0) maps to a corner.
		orthoCam.position.set(fbo.getWidth() / 2, fbo.getHeight() / 2, 0);
		orthoCam.update();
		fbo.begin();
		sb.setProjectionMatrix(orthoCam.combined);
		sb.begin();
		sb.draw(cardSprite, 0, 0);
		// Text starts at x 25 and y height minus 30, and wraps at width minus 30, e.g. a 300 px
		// wide region wraps at 270 px.
		font.draw(sb, this.text, 25, cardSprite.getHeight() - 30, cardSprite.getWidth() - 30, Align.left, true);
		sb.end();
		fbo.end();

		// The frame buffer's colour texture becomes the front face, so the buffer must outlive the
		// sprite; frontModel keeps it.
		TextureRegion textureTyped = new TextureRegion(fbo.getColorBufferTexture());
		Sprite cardSpriteText = new Sprite(textureTyped);
		cardSpriteText.setSize(CARD_WIDTH, CARD_HEIGHT);
		cardSpriteText.setPosition(-cardSpriteText.getWidth() * 0.5f, -cardSpriteText.getHeight() * 0.5f);
		cardSpriteText.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Sprite back = atlas.createSprite(this.type.toString() + "CardBack");
		// TextureAtlas.createSprite returns null when no region has that name, so such types get
		// no backModel.
		if (null != back) {
			back.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			back.setSize(CARD_WIDTH, CARD_HEIGHT);
			back.flip(true, false);
			back.setPosition(-back.getWidth() * 0.5f, -back.getHeight() * 0.5f);
			backModel = new CardModel();
			backModel.sprite = back;
		}
		frontModel = new CardModel();
		frontModel.sprite = cardSpriteText;
		frontModel.fbo = fbo;
		// Marks the frame buffer texture as owned, so CardModel.dispose releases it.
		frontModel.backedBySharedTexture = false;
	}

	/**
	 * Generates usable meshes and other bits from the textures we have
	 */
	protected void configureModels() {
		rect.setSize(CARD_WIDTH, CARD_HEIGHT);
		if (frontModel != null) {
			// Each output vertex is 8 floats, matching the Position, Normal and TexCoords
			// attributes below.
			frontModel.vertices = convert(frontModel.sprite.getVertices());
			// Two triangles over convert's corner order: top-left, bottom-left, bottom-right, then
			// bottom-right, top-right, top-left.
			frontModel.indices = new short[]{0, 1, 2, 2, 3, 0};
			frontModel.material = new Material(TextureAttribute.createDiffuse(frontModel.sprite.getTexture()), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.5f));
			// Same texture plus an orange diffuse colour; setSelected swaps it in.
			frontModel.selected = new Material(TextureAttribute.createDiffuse(frontModel.sprite.getTexture()), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.5f), ColorAttribute.createDiffuse(Color.ORANGE));
			this.material = frontModel.material;
			// Room for 8 vertices and 12 indices, though one quad uses 4 and 6.
			meshPart.mesh = new Mesh(true, 8, 12, VertexAttribute.Position(),
					VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
			// Kept by the front model, whose dispose releases it.
			frontModel.mesh = meshPart.mesh;
			meshPart.mesh.setVertices(frontModel.vertices);
			meshPart.mesh.setIndices(frontModel.indices);
			meshPart.offset = 0;
			meshPart.size = meshPart.mesh.getNumIndices();
			meshPart.primitiveType = GL20.GL_TRIANGLES;
			meshPart.update();
			// Bounds come from the six indices, then recalculate derives centre, dimensions and
			// radius from them.
			meshPart.mesh.extendBoundingBox(frontModel.boundingBox, 0, 6);
			frontModel.recalculate();
		}
		if (backModel != null) {
			backModel.vertices = convert(backModel.sprite.getVertices());
			// Reverse of the front's winding, so these triangles face the opposite way.
			backModel.indices = new short[]{0, 3, 2, 2, 1, 0};
			backModel.material = new Material(TextureAttribute.createDiffuse(backModel.sprite.getTexture()), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.5f));
			// Owned by backModel; only the front mesh is bound to meshPart.
			backModel.mesh = new Mesh(true, 8, 12, VertexAttribute.Position(),
					VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
		}
	}

	/**
	 * Turns sprite vertices into position, normal and texture coordinates for the mesh
	 */
	private static float[] convert(float[] v) {
		// A Sprite's 20 floats are five per corner (x, y, packed colour, u, v). Corners 1, 0, 3, 2
		// (top-left, bottom-left, bottom-right, top-right) are each emitted as x, y, z 0, normal
		// (0, 0, 1), u, v, giving 32 floats.
		return new float[]{v[5], v[6], 0f, 0f, 0f, 1f, v[8], v[9],
				v[0], v[1], 0f, 0f, 0f, 1f, v[3], v[4],
				v[15], v[16], 0f, 0f, 0f, 1f, v[18], v[19],
				v[10], v[11], 0f, 0f, 0f, 1f, v[13], v[14]};
	}

	/**
	 * Where in the world the card is
	 *
	 * @return The card for chaining
	 */
	public Card setPosition(float x, float y) {
		// Depth grows with distance from x = 0: x of 2 or -2 both give z -2.
		return setPosition(x, y, -Math.abs(x));
	}

	public Card setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
		update();
		return this;
	}

	public void setPosition(Vector3 position) {
		setPosition(position.x, position.y, position.z);

	}

    public void update() {
        // setToRotation resets the matrix, then applies the Y rotation and the Z rotation.
        // Translation is set last so it is not rotated.
        worldTransform.setToRotation(Vector3.Y, angle);
        worldTransform.rotate(Vector3.Z, rotation);
        worldTransform.setTranslation(position);
	}

	/**
	 * Rotates the card on the y axis
	 *
	 * @param angle The angle of rotation
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		// Normalises to [0, 360): -30 becomes 330 and 725 becomes 5.
		this.angle %= 360;
		if (this.angle < 0)
			this.angle += 360;
        update();
	}

	/**
	 * Rotates the card on the z axis
	 *
	 * @param rotation The angle of rotation
	 */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        // Same normalisation as setAngle, e.g. -90 becomes 270.
        this.rotation %= 360;
        if (this.rotation < 0)
            this.rotation += 360;
        update();
    }

	/**
	 * Get the angle of this card.
	 *
	 * @return angle as set by setAngle(angle)
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Get the rotation of this card.
	 *
	 * @return rotation as set by setRotation(rotation)
	 */
	public float getRotation() {
        return rotation;
    }

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		try {
			// Switches to the orange-tinted material when selected, and back to the plain front
			// material when cleared.
			this.material = this.selected ? frontModel.selected : frontModel.material;
		} catch (Exception e) {
			System.nanoTime();
		}
	}

	/**
	 * Including position when we return the rect.
	 * @return A rect, including position (x,y)
	 */
	protected Rectangle getRect() {
		updateRect();
		return rect;
	}

	private void updateRect() {
		// Only x and y place the footprint; z is ignored.
		rect.setCenter(position.x, position.y);
	}

	public float overlaps(Card other) {
		this.updateRect();
		other.updateRect();
		// Returns the distance between centres when the rects overlap, else 9999, so the smallest
		// value marks the closest card. E.g. same y with x 0 and 0.4 gives 0.4.
		return other.rect.overlaps(this.rect) ? other.rect.getCenter(new Vector2()).dst(this.rect.getCenter(new Vector2())) : 9999f;
	}

	public String toString() {
		return type + " " + text;
	}

	public String getText() {
		return text;
	}

	public int getBlanks() {
		return blanks;
	}

	public int getId() {
		return id;
	}

	@Override
	public void dispose() {
		// A repeat call is logged, not thrown, and releases nothing twice.
		if (disposed) {
			Gdx.app.error("CLEANUP", "Attempt to double dispose of card: " + this);
		} else {
			if (frontModel != null)
				frontModel.dispose();
			if (backModel != null)
				backModel.dispose();
			// Drops the models so their released resources are no longer reachable from this card.
			frontModel = null;
			backModel = null;
            disposed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Only reports a leak; the GPU resources are not released here.
		if (!disposed)
			Gdx.app.error("CLEANUP " + this.hashCode(), "A card was finalised without being disposed: " + this);
		super.finalize();
	}

	/**
	 * One face's sprite, materials, mesh and, for text cards, the frame buffer it was drawn into.
	 */
	public class CardModel implements Disposable {

		/**
		 * True means the texture belongs to the shared atlas and must not be disposed with this
		 * model.
		 */
		public boolean backedBySharedTexture = true;
		float radius;
		public Material material;
		public Material selected;
		public Mesh mesh;
		public Sprite sprite;
		public FrameBuffer fbo;
		public float[] vertices;
		public short[] indices;
		BoundingBox boundingBox = new BoundingBox();
		public Color color = new Color(MathUtils.random(1), MathUtils.random(1), MathUtils.random(1), 1);
		public Vector3 center = new Vector3();
		public Vector3 dimensions = new Vector3();

		void recalculate() {
			this.boundingBox.getCenter(center);
			this.boundingBox.getDimensions(dimensions);
			// Radius is half the box diagonal, e.g. dimensions (1, 1.36, 0) give a length of about
			// 1.688 and a radius of about 0.844.
			this.radius = dimensions.len() / 2f;
		}

		@Override
		public void dispose() {
			 if (mesh != null)
			 	mesh.dispose();
			 // The sprite's texture is released only when this model owns it.
			 if (sprite != null && !backedBySharedTexture)
			 	sprite.getTexture().dispose();
			 if (fbo != null)
				 fbo.dispose();
		}
	}

}
