/*
 * JUnit tests that run the Processing sketch game_lluvia_del_caos, post key and mouse events to it
 * and poll its public fields until an expected state appears or ten seconds pass. The job tests
 * pass state along: job1 creates the shared sketch, job2 moves it from the intro into a game, and
 * job3 to job5 act on that game's monsters and player. The rules tests build a sketch that is
 * never run and call its Collidate and Timer inner classes directly.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Each job drives the sketch as main() starts it: PApplet.runSketch, then its own setup(), draw()
 * and keyPressed(), with keys and the mouse posted as events. The job tests share one sketch and
 * run in name order; the sound test starts its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Set only by job1, then read by the later job tests, paused and walk; it stays null if job1
	 * has not run first.
	 */
	static game_lluvia_del_caos sketch;

	static game_lluvia_del_caos start() {
		game_lluvia_del_caos s = new game_lluvia_del_caos();
		PApplet.runSketch(new String[] { "game_lluvia_del_caos" }, s);
		// Waiting for a few frames ensures setup() has run before any test reads the fields it
		// creates.
		assertTrue(waitFor(() -> s.frameCount > 2));
		return s;
	}

	static boolean waitFor(BooleanSupplier condition) {
		// Returns false instead of throwing, so each caller's assertTrue reports the timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.yield();
		}
		return true;
	}

	static void press(PApplet s, char key, int keyCode) {
		// The native event is null and the modifiers are 0; '\n' with key code 10 is Enter, 'S'
		// with 83 is S.
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
	}

	static boolean loaded(game_lluvia_del_caos s, String file) {
		// Compares only the end of the name, so any directory in the loaded path does not matter.
		return s.audio.sound.getMetaData().fileName().endsWith(file);
	}

	static boolean playing(game_lluvia_del_caos s, String file) {
		return loaded(s, file) && s.audio.sound.isPlaying();
	}

	/** Runs r between two frames, so the sketch's lists are not read while they change. */
	static void paused(Runnable r) throws InterruptedException {
		sketch.noLoop();
		// The 100 ms sleep gives a frame already in progress time to finish before r changes the
		// lists.
		Thread.sleep(100);
		r.run();
		sketch.loop();
	}

	@Test
	public void job1StartShowsTheIntroWithItsTrack() {
		sketch = start();
		assertEquals(0, sketch.settings.state);
		assertNotNull(sketch.fonts.fontA);
		assertNotNull(sketch.fonts.fontB);
		assertTrue(waitFor(() -> playing(sketch, "lluvia.mp3")));
	}

	@Test
	public void job2EnterCountsDownIntoTheGame() {
		assertTrue(sketch.intro.timer.pause);
		press(sketch, '\n', 10);
		assertTrue(waitFor(() -> !sketch.intro.timer.pause));
		assertTrue(waitFor(() -> sketch.settings.state == 1 && sketch.game != null && playing(sketch, "tormenta.mp3")));
	}

	@Test
	public void job3MonstersFallAndAreReplaced() throws InterruptedException {
		game_lluvia_del_caos.Game game = sketch.game;
		int count = game.monsters.size();
		assertTrue(count >= 4 && count <= 7);
		game_lluvia_del_caos.Monster monster = (game_lluvia_del_caos.Monster) game.monsters.get(0);
		int y = monster.posY;
		assertTrue(waitFor(() -> monster.posY > y));
		// Moving the monster below the bottom edge makes the game drop it; the count returning to
		// its old value shows a replacement was added.
		paused(() -> monster.posY = sketch.height + 100);
		assertTrue(waitFor(() -> !game.monsters.contains(monster) && game.monsters.size() == count));
	}

	@Test
	public void job4PressedMouseWalksThePlayerToIt() {
		game_lluvia_del_caos.Player player = sketch.game.player;
		int from = player.posX;
		// Neither 63 nor 101 is a multiple of 5, so each walk ends on a shorter step: from 300 to
		// 237 the player passes 295 ... 240, then 237.
		walk(player, from - 63);
		walk(player, from - 63 + 101);
	}

	/** Records the player's x after each frame, when no step is half done. */
	public static class Trail {
		final game_lluvia_del_caos.Player player;
		/**
		 * A Vector because post() runs on the sketch's thread while the test thread reads; walk
		 * copies it before iterating.
		 */
		final Vector<Integer> seen = new Vector<Integer>();

		Trail(game_lluvia_del_caos.Player player) {
			this.player = player;
		}

		public void post() {
			seen.add(player.posX);
		}
	}

	/** Presses the mouse at target until the player stands there; each step but the last is 5 px and none overshoots. */
	static void walk(game_lluvia_del_caos.Player player, int target) {
		int from = player.posX;
		Trail trail = new Trail(player);
		// Processing then calls trail.post() after every draw.
		sketch.registerMethod("post", trail);
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, target, 300, PApplet.LEFT, 1));
		assertTrue(waitFor(() -> trail.seen.contains(target)));
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, target, 300, PApplet.LEFT, 1));
		sketch.unregisterMethod("post", trail);
		for (int x : new ArrayList<Integer>(trail.seen)) {
			// The product is at most zero only when x lies between from and target. For example,
			// from 300, target 237 and x 240 give -60 * 3 = -180.
			assertTrue("posX " + x, (x - from) * (x - target) <= 0 && (x == target || (from - x) % 5 == 0));
		}
		// The first step is exactly 5 px toward the target.
		assertTrue(trail.seen.contains(from + Integer.signum(target - from) * 5));
	}

	@Test
	public void job5CatchScoresOneAndAMissCostsTwo() throws InterruptedException {
		game_lluvia_del_caos.Game game = sketch.game;
		game_lluvia_del_caos.Player player = game.player;
		game_lluvia_del_caos.Monster[] two = new game_lluvia_del_caos.Monster[2];
		// One-element arrays let the lambdas write results, since captured locals must be
		// effectively final.
		int[] before = new int[1];
		paused(() -> {
			// Every monster is parked high above the screen, so only the two chosen ones can score
			// or cost points.
			for (Object m : game.monsters) {
				((game_lluvia_del_caos.Monster) m).posY = -400;
			}
			two[0] = (game_lluvia_del_caos.Monster) game.monsters.get(0);
			two[1] = (game_lluvia_del_caos.Monster) game.monsters.get(1);
			two[0].posX = player.posX;
			// 30 px above the player is where its catching strip sits, as in rulesCollidate.
			two[0].posY = player.posY - 30;
			before[0] = player.points;
		});
		assertTrue(waitFor(() -> !game.monsters.contains(two[0])));
		assertEquals(before[0] + 1, player.points);
		paused(() -> two[1].posY = sketch.height + 100);
		assertTrue(waitFor(() -> !game.monsters.contains(two[1])));
		assertEquals(before[0] + 1 - 2, player.points);
	}

	@Test
	public void job6SMutesAndResumesAndAMutedSwitchStaysSilent() {
		game_lluvia_del_caos s = start();
		assertTrue(waitFor(() -> playing(s, "lluvia.mp3")));
		press(s, 'S', 83);
		assertTrue(waitFor(() -> s.audio.mute));
		assertFalse(s.audio.sound.isPlaying());
		press(s, '\n', 10);
		// Enter while muted loads the game track without playing it.
		assertTrue(waitFor(() -> loaded(s, "tormenta.mp3")));
		assertFalse(s.audio.sound.isPlaying());
		press(s, 'S', 83);
		assertTrue(waitFor(() -> !s.audio.mute && playing(s, "tormenta.mp3")));
	}

	@Test
	public void rulesCollidate() {
		game_lluvia_del_caos s = new game_lluvia_del_caos();
		game_lluvia_del_caos.Collidate collidate = s.new Collidate();
		ArrayList<Object> rect = new ArrayList<Object>();
		// A 100x10 strip 30 px above its owner at (200, 530), as the player holds it: x 150..250, y 495..505.
		rect.add(s.new Shape("rectangle", true, 100, 10, 0, -30));
		ArrayList<Object> ball = new ArrayList<Object>();
		ball.add(s.new Shape("ball", true, 20, 0, 0));
		// The ball's centre is 10 px past the strip's right edge. In "apart" it is 20 px past, and
		// in "corner" it is about 8.5 px from the corner.
		assertTrue("side", collidate.detect(ball, 260, 500, rect, 200, 530));
		assertTrue("above", collidate.detect(ball, 200, 485, rect, 200, 530));
		assertTrue("corner", collidate.detect(ball, 256, 489, rect, 200, 530));
		assertFalse("apart", collidate.detect(ball, 270, 500, rect, 200, 530));
		// Order matters: with the rectangle passed first, the same overlap gives false.
		assertFalse("rectangle first", collidate.detect(rect, 200, 530, ball, 260, 500));
		((game_lluvia_del_caos.Shape) rect.get(0)).enable = false;
		assertFalse("disabled", collidate.detect(ball, 200, 500, rect, 200, 530));
	}

	@Test
	public void rulesTimer() throws InterruptedException {
		game_lluvia_del_caos s = new game_lluvia_del_caos();
		game_lluvia_del_caos.Timer timer = s.new Timer(25);
		assertFalse(timer.run());
		Thread.sleep(30);
		assertTrue(timer.run());
		assertFalse("re-armed", timer.run());

		game_lluvia_del_caos.Timer paused = s.new Timer(1, 0, true, true);
		// Moving startClock back fakes elapsed time without sleeping; built this way, the timer
		// still reports false.
		paused.startClock -= 1000;
		assertFalse(paused.run());

		game_lluvia_del_caos.Timer seconds = s.new Timer(1, 1, false, true);
		seconds.startClock -= 500;
		// Here the duration acts in seconds: 500 ms is not enough, and 1000 ms is.
		assertFalse(seconds.run());
		seconds.startClock -= 500;
		assertTrue(seconds.run());
	}
}
