/*
 * Holds the set of cards to draw and turns it into renderables on each call. Fronts are passed
 * through as the cards themselves. Every card back is merged into one shared mesh that is rebuilt
 * on each getRenderables call and drawn as a single renderable with one material.
 */
package tech.dorberen.yousuck.utilities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Pool;

import tech.dorberen.yousuck.client.Card;
import tech.dorberen.yousuck.client.Hand;

public class CardBatch extends ObjectSet<Card> implements RenderableProvider, Disposable {
    private Mesh mesh;
    private MeshBuilder meshBuilder;
    private Renderable renderable;

    public CardBatch () {
        meshBuilder = new MeshBuilder();
        renderable = new Renderable();
        // Capacity is fixed at 416 vertices and 624 indices, and all backs merged in
        // getRenderables must fit within it.
        mesh = new Mesh(false, 8 * 52, 12 * 52,
                        VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
    }

    public void remove(Hand hand) {
        for (Card card : hand.cards)
            remove(card);
    }

    @Override
    public boolean add(Card key) {
        // A duplicate is only logged; the set still keeps one copy, and super.add returns false.
        if (contains(key))
            Gdx.app.error("CARD-BATCH", "Re-adding " + key + " to card batch");
        return super.add(key);
    }

    public void add(Hand hand) {
        addAll(hand.cards);
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        boolean addedBackModel = false;

        meshBuilder.begin(mesh.getVertexAttributes());
        meshBuilder.part("cardBack", GL20.GL_TRIANGLES, renderable.meshPart);
        for (Card card : this) {
            if (card.frontModel != null)
                renderables.add(card);

            if (card.backModel != null) {
                addedBackModel = true;
                // Every back shares one renderable, so the material of the last card visited wins.
                renderable.material = card.backModel.material;
                // Each back's vertices are moved by that card's world transform as they are copied
                // into the shared mesh.
                meshBuilder.setVertexTransform(card.worldTransform);
                meshBuilder.addMesh(card.backModel.vertices, card.backModel.indices);
            }
        }
        meshBuilder.end(mesh);

        if (addedBackModel)
            renderables.add(renderable);
    }

    @Override
    public void dispose () {
        mesh.dispose();
    }

}
