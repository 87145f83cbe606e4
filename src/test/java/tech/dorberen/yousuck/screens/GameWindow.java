package tech.dorberen.yousuck.screens;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import tech.dorberen.yousuck.desktop.DesktopLauncher;

/**
 * The real game in a desktop window, started through the desktop start on a thread of its own;
 * the test reads and drives it on the game's thread. Needs a display (Xvfb).
 */
public class GameWindow {
    private final Thread thread;

    public GameWindow() {
        thread = new Thread(() -> DesktopLauncher.main(new String[0]), "game");
        thread.setDaemon(true);
        thread.start();
    }

    public <T> T onGameThread(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        while (Gdx.app == null) {
            Thread.sleep(20);
        }
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Polls on the game's thread until the condition holds, failing after timeoutSeconds. */
    public void waitUntil(String what, float timeoutSeconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (timeoutSeconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (onGameThread(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    /** The screen on top; read it on the game's thread. */
    public static GameState current() {
        return (GameState) ((Game) Gdx.app.getApplicationListener()).getScreen();
    }

    /** The visible actor on the screen's stage showing this text, or null. */
    public static Actor find(GameState screen, String text) {
        return find(screen, actor -> actor instanceof Label && ((Label) actor).getText().toString().equals(text)
                || actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text));
    }

    /** Whether a visible list on the current screen holds this item; read it on the game's thread. */
    @SuppressWarnings("unchecked")
    public static boolean listShows(Object item) {
        return find(current(), actor -> actor instanceof List && ((List<Object>) actor).getItems().contains(item, false)) != null;
    }

    /** The first visible actor on the screen's stage that passes the test, or null. */
    public static Actor find(GameState screen, Predicate<Actor> test) {
        return find(screen.stage.getRoot(), test);
    }

    private static Actor find(Group group, Predicate<Actor> test) {
        for (Actor actor : new Array<>(group.getChildren())) {
            if (!actor.isVisible()) {
                continue;
            }
            if (test.test(actor)) {
                return actor;
            }
            if (actor instanceof Group) {
                Actor found = find((Group) actor, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the title once its cards are in place, then taps the main menu's entry. */
    public void openFromMainMenu(String entry) throws Exception {
        waitUntil("the title cards", 60, () -> current() instanceof MainMenuScreen && find(current(), "YOU") != null);
        tap("YOU");
        tap(entry);
    }

    /** Waits until the actor showing this text has come to rest on screen, then taps it. */
    public void tap(String text) throws Exception {
        Vector2 last = new Vector2(-1, -1);
        waitUntil(text + " at rest on screen", 10, () -> {
            Actor actor = find(current(), text);
            if (actor == null) {
                return false;
            }
            Vector2 now = actor.localToStageCoordinates(new Vector2());
            boolean still = now.epsilonEquals(last, 0.01f) && now.x >= 0 && now.y >= 0;
            last.set(now);
            return still;
        });
        tap(onGameThread(() -> find(current(), text)));
    }

    /** Touches the window at the centre of the actor, as a finger or mouse would. */
    public void tap(Actor actor) throws Exception {
        onGameThread(() -> {
            Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            actor.getStage().stageToScreenCoordinates(point);
            tapScreen((int) point.x, (int) point.y);
            return null;
        });
    }

    private static void tapScreen(int x, int y) {
        Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
        Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
    }

    public void key(int keycode) throws Exception {
        onGameThread(() -> {
            Gdx.input.getInputProcessor().keyDown(keycode);
            return Gdx.input.getInputProcessor().keyUp(keycode);
        });
    }

    /** Types the text on the keyboard. */
    public void type(String text) throws Exception {
        onGameThread(() -> {
            for (char c : text.toCharArray()) {
                Gdx.input.getInputProcessor().keyTyped(c);
            }
            return null;
        });
    }

    /** A field the screens keep to themselves, read for checking only. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits for the game to close by itself. */
    public void waitForExit() throws InterruptedException {
        thread.join(20000);
        assertTrue("the game did not close", !thread.isAlive());
    }

    public void close() throws Exception {
        if (thread.isAlive()) {
            onGameThread(() -> {
                Gdx.app.exit();
                return null;
            });
            waitForExit();
        }
    }
}
