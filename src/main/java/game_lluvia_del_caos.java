/*
 * A falling-objects game for Processing: a 400x600 sketch shows a title screen, counts down after
 * Enter, then lets the player drag a character left and right to catch spinning monsters falling
 * from above. Each frame, draw() first swaps the looping soundtrack when Settings asks for it,
 * then runs the section picked by Settings.state. Intro and Game talk to draw() only through
 * shared flags in Settings: each constructor clears loadNewSection and sets loadSound, and Intro
 * raises state 1 with loadNewSection so the next frame builds a fresh Game. Monsters test
 * themselves against the player through Collidate, and Timer objects pace movement and the
 * countdown by wall-clock milliseconds.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class game_lluvia_del_caos extends PApplet {

	Settings settings;
	Fonts fonts;
	Txt txt;
	Intro intro;
	Game game;
	Minim minim;
	PlayAudio audio;

	/**
	 * Construction order matters: Intro's constructor reads settings and calls fonts.loadFonts, so
	 * both must exist first; PlayAudio comes last and only acts on the loadSound flag later, in
	 * draw().
	 */
	public void setup() {
		size(400, 600);
		frameRate(60);
		smooth();
		imageMode(CENTER);
		textAlign(CENTER);
		rectMode(CENTER);
		ellipseMode(CENTER);
		settings = new Settings();
		fonts = new Fonts();
		txt = new Txt();
		intro = new Intro();
		audio = new PlayAudio(this);
	}

	public void draw() {
		// load sound
		if (settings.loadSound) {
			// The flag is checked before the section runs, so a track change requested by a
			// constructor during this frame starts on the next frame.
			audio.loadSound();
			settings.loadSound = false;
		}
		// sections
		switch (settings.state) {
		case 0:
			intro.run();
			break;
		case 1:
			// Intro sets loadNewSection together with state 1, so the first frame in state 1
			// always builds a Game before game.run() is called; the Game constructor clears the
			// flag so later frames reuse it.
			if (settings.loadNewSection) {
				game = new Game();
			}
			game.run();
			break;
		default:
			intro.run();
		}
	}

	public void keyPressed() {
		println(keyCode);
		if (keyCode == 83) { // 'S' key
			// enable - disable
			if (!audio.mute) {
				// stop() only pauses the track, and play() resumes it looping; mute is also read
				// by loadSound, so a muted player stays silent when the section track changes.
				audio.stop();
				audio.mute = true;
			} else {
				audio.play();
				audio.mute = false;
			}
		}
	}

	/* -------------------------------------------------------------- */
	/* SETTINGS
	/* -------------------------------------------------------------- */

	class Settings {
		String version = "version 0.2";
		int state = 0; // 0 (intro) - 1 (game) 
		boolean loadSound = false;
		boolean loadNewSection = false;
		/**
		 * Upper bound for the random monster count; Game picks between 4 and this value.
		 */
		int maxMonstersInGame = 7;
	}
	
	/* -------------------------------------------------------------- */
	/* SOUNDS
	/* -------------------------------------------------------------- */
	
	class PlayAudio {
		AudioPlayer sound;
		boolean playing = false;
		boolean mute = false;
		
		PlayAudio(PApplet _p){
			// Assigns the sketch-level minim field, which loadSound later reuses to open each
			// track.
			minim = new Minim(_p);
			sound = minim.loadFile("lluvia.mp3");
		}
		
		public void loadSound() {
			// Closes the old track, including the one loaded by the constructor.
			if (sound != null) {
				sound.close();
			}
			switch (settings.state) {
			case 0: //intro
				sound = minim.loadFile("lluvia.mp3");
				// Loop points bound the repeated stretch: the intro loops from 0.5 s to 4 s of the
				// file, the game track from 0.5 s to 12 s.
				sound.setLoopPoints(500, 4000); // initial, final (milliseconds)
				if (!audio.mute){
					play();
				}
				break;
			case 1: //game
				sound = minim.loadFile("tormenta.mp3");
				sound.setLoopPoints(500, 12000); // initial, final (milliseconds)
				if (!audio.mute){
					play();
				}
				break;
			}
		}
		
		public void play(){
			sound.loop();
			playing = true;
		}
		
		public void stop(){
			sound.pause();
		}
	}
	
	/* -------------------------------------------------------------- */
	/* FONTS
	/* -------------------------------------------------------------- */

	class Fonts {

		PFont fontA;
		PFont fontB;

		/**
		 * Only section 0 loads fonts; for state 1 no case matches, so Game keeps drawing with the
		 * fonts Intro loaded.
		 */
		public void loadFonts(int _section) {
			switch (_section) {
			case 0: // intro
				fontA = loadFont("GazeNormal-48.vlw");
				fontB = loadFont("HeroQuest-48.vlw");
				break;
			}
		}

	}

	/* -------------------------------------------------------------- */
	/* TXT
	/* -------------------------------------------------------------- */

	class Txt {

		// INTRO
		String intro_0001 = "Lluvia Tonta del Caos";
		String intro_0002 = "by jdoe";
		String intro_0003 = "Press enter to start";
		String intro_0004 = "¿Preparado?";
		String intro_0005 = "www.juegos.example";
		
		// GAME
		String game_0001 = "Puntuación";

	}

	/* -------------------------------------------------------------- */
	/* INTRO
	/* -------------------------------------------------------------- */

	class Intro {

		Timer timer;
		/**
		 * Countdown shown on screen; it drops by one per tick of the one-second timer once Enter
		 * is pressed, and the game starts when it reaches 0, about four seconds after Enter.
		 */
		int seconds = 4;
		PImage graph;

		Intro() {
			settings.loadNewSection = false;
			settings.loadSound = true;
			fonts.loadFonts(settings.state);
			// One-second period, starting paused and in auto mode so it keeps firing every second
			// once unpaused.
			timer = new Timer(1, 1, true, true);
			graph = loadImage("logo.png");
		}

		public void run() {
			display();
			// keyCode keeps the last key after release, so Enter is read here each frame.
			// Enter unpauses and restarts the timer, so the first tick comes one second later.
			if (keyCode == ENTER && timer.pause) {
				timer.pause = false;
				timer.restart();
			}
			// seconds is decremented inside display(), which runs before this check in the same
			// frame, so the switch happens in the frame the count hits 0.
			if (!timer.pause && seconds <= 0) {
				settings.state = 1; // scene
				settings.loadNewSection = true;
			}
		}

		public void display() {
			// While paused the title screen is drawn; the else branch draws the countdown and is
			// the only place this timer is advanced.
			if (timer.pause) {

				background(0);
				
				// Graph
				pushMatrix();
				// imageMode is CENTER, so translating to half the image height plus 30 puts the
				// logo's top edge 30 px below the window top.
				translate(width / 2, graph.height / 2 + 30);
				image(graph, 0, 0);
				popMatrix();
				
				// Title
				fill(100);
				textFont(fonts.fontB, 30);
				text(txt.intro_0001, width / 2, height / 2 - 25);

				// Copy 
				textSize(17);
				text(settings.version, width / 2, height / 2);
				fill(255);
				textFont(fonts.fontA, 25);
				text(txt.intro_0002, width / 2, height / 2 + 40);
				text(txt.intro_0005, width / 2, height / 2 + 75);

				// Start prompt
				fill(100);
				textSize(30);
				text(txt.intro_0003, width / 2, height - 100);

			} else {
				background(0);
				if (timer.run()) {
					seconds--;
				}
				fill(255);
				textSize(40);
				text(txt.intro_0004, width / 2, height / 2 - 50);
				text(seconds, width / 2, height / 2 + 10);
			}
		}

	}

	/* -------------------------------------------------------------- */
	/* GAME
	/* -------------------------------------------------------------- */

	class Game {

		PImage graph;
		Collidate collidate;
		Player player;
		/**
		 * Holds Monster objects in a raw list, so each entry is cast back on read.
		 */
		ArrayList monsters;

		Game() {
			collidate = new Collidate();
			monsters = new ArrayList();
			settings.loadNewSection = false;
			settings.loadSound = true;
			fonts.loadFonts(settings.state);
			
			graph = loadImage("background.jpg");
			
			player = new Player(width / 2, height - 100);

			// random(4, 7) gives a float in [4, 7), so after rounding the game starts with 4 to 7
			// monsters.
			int _maxMonsters = round(random(4, settings.maxMonstersInGame));
			for (int i = 0; i < _maxMonsters; i++) {
				// Spawn x stays 35 px from each side, and y lies 20 to 475 px above the window so
				// monsters enter at different times.
				int _monsterX = PApplet.parseInt(random(0 + 35, width - 35));
				int _monsterY = PApplet.parseInt(random(0 - 475, 0 - 20));
				monsters.add(new Monster(_monsterX, _monsterY));
			}
		}

		public void run() {
			
			display();
			
			player.run();

			for (int i = 0; i < monsters.size(); i++) {
				Monster _m = (Monster) monsters.get(i);
				_m.run();
				// A monster dies either by touching the player (collision true, +1 point) or by
				// leaving the bottom of the window (-2 points); the score can go negative.
				if (_m.die) {
					// points
					if(_m.collision){
						player.points += 1;
					}else{
						player.points -= 2;
					}
					// remove the monsters and create new ones
					monsters.remove(i);
					i--; // the next monster has moved into index i
					int _monsterX = PApplet.parseInt(random(0 + 35, width - 35));
					int _monsterY = PApplet.parseInt(random(0 - 475, 0 - 20));
					// The replacement is appended to the end of the list, and since the loop
					// re-reads size() it is also run in this same frame.
					monsters.add(new Monster(_monsterX, _monsterY));
				}
			}

		}

		public void display() {
			// Processing's background(PImage) needs an image the same size as the window, here
			// 400x600.
			background(graph);
			
			fill(255);
			textFont(fonts.fontA, 20);

			// score
			text(txt.game_0001 + ": " + player.points, width - 85, height - 15);
			
		}

	}

	/* -------------------------------------------------------------- */
	/* COLLIDATE
	/* -------------------------------------------------------------- */

	class Collidate {

		/**
		 * Owner positions stored by detect() so collision() can turn each shape's relative offsets
		 * into window coordinates; collision() relies on detect() having set them first.
		 */
		int posXA, posYA, posXB, posYB;
		
		/**
		 * Returns true on the first pair of enabled shapes that touch; disabled shapes on either
		 * side are skipped, and an empty list gives false.
		 */
		public boolean detect(ArrayList _shapesA, int _posXA, int _posYA, ArrayList _shapesB, int _posXB, int _posYB) {

			posXA = _posXA;
			posYA = _posYA;
			posXB = _posXB;
			posYB = _posYB;

			for (int i = 0; i < _shapesA.size(); i++) {
				Shape _a = (Shape) _shapesA.get(i);
				if (_a.enable) {
					for (int j = 0; j < _shapesB.size(); j++) {
						Shape _b = (Shape) _shapesB.get(j);
						if (_b.enable) {
							// check the geometry
							if (collision(_a, _b)) {
								return true;
							}
						}
					}
				}
			}

			return false;
		}

		public boolean collision(Shape _a, Shape _b) {
			
			// Only a ball from list A against a rectangle from list B is tested; any other
			// pairing, including the swapped order, returns false, which is why Monster passes its
			// ball shapes first.
			if (_a.type == "ball") {
				if (_b.type == "rectangle") {
					if (rectBall(_b.posX + posXB, _b.posY + posYB, _b.sizeWidth, _b.sizeHeight, _a.posX + posXA, _a.posY + posYA, _a.radius)) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * The radius argument acts as a diameter: every test uses _radius / 2, matching how Shape
		 * draws it with ellipse(radius, radius). Rectangle coordinates are its center because
		 * rectMode is CENTER.
		 */
		public boolean rectBall(int _rectX, int _rectY, int _rectWidth, int _rectHeight, int _ballX, int _ballY, int _radius) {
			
			//check the horizontal
			if (_ballX + _radius / 2 >= _rectX - _rectWidth / 2 && _ballX - _radius / 2 <= _rectX + _rectWidth / 2) {
				// This pass needs the ball's span to overlap the rectangle's width and its center
				// within half the radius of the rectangle's center line; a rectangle at (200,470),
				// 50 wide, and a ball at (210,455) with radius 40 give 230 >= 175, 190 <= 225 and
				// |470-455| = 15 <= 20, so it hits.
				if (abs(_rectY - _ballY) <= _radius / 2) {
					return true;
				}
			}

			//check the vertical
			if (_ballY + _radius / 2 >= _rectY - _rectHeight / 2 && _ballY - _radius / 2 <= _rectY + _rectHeight / 2) {
				if (abs(_rectX - _ballX) <= _radius / 2) {
					return true;
				}
			}
			
			//check the edges (corners)
			//top, left
			float _a = _rectX - _rectWidth / 2 - _ballX;
			float _b = _rectY - _rectHeight / 2 - _ballY;
			float _c = sqrt((_a * _a) + (_b * _b));
			//top, right
			_a = _rectX + _rectWidth / 2 - _ballX;
			_b = _rectY - _rectHeight / 2 - _ballY;
			float _c2 = sqrt((_a * _a) + (_b * _b));
			if (_c2 < _c){
				_c = _c2;
			}
			//bottom, right
			_a = _rectX + _rectWidth / 2 - _ballX;
			_b = _rectY + _rectHeight / 2 - _ballY;
			_c2 = sqrt((_a * _a) + (_b * _b));
			if (_c2 < _c){
				_c = _c2;
			}
			//bottom, left
			_a = _rectX - _rectWidth / 2 - _ballX;
			_b = _rectY + _rectHeight / 2 - _ballY;
			_c2 = sqrt((_a * _a) + (_b * _b));
			if (_c2 < _c){
				_c = _c2;
			}
			
			if (_c < _radius / 2) {
				return true;
			}
			
			return false;
		}

	}

	/* -------------------------------------------------------------- */
	/* SHAPE
	/* -------------------------------------------------------------- */

	class Shape {

		/**
		 * type picks the collision test in Collidate, while code, set by whichever constructor
		 * runs, picks how display() draws it.
		 */
		String type; // rectangle, ball
		int code;
		boolean enable;
		int radius;
		int sizeWidth;
		int sizeHeight;
		int posX, posY;

		/**
		 * For a ball, radius is drawn as the diameter and halved in collision tests; posX and posY
		 * are offsets from the owner's position.
		 */
		Shape(String _type, boolean _enable, int _radius, int _x, int _y) {
			code = 1; // -> ball
			type = _type;
			enable = _enable;
			radius = _radius;
			posX = _x;
			posY = _y;
		}

		Shape(String _type, boolean _enable, int _sizeWidth, int _sizeHeight, int _x, int _y) {
			code = 2; // -> rectangle
			type = _type;
			enable = _enable;
			posX = _x;
			posY = _y;
			sizeWidth = _sizeWidth;
			sizeHeight = _sizeHeight;
		}

		/**
		 * Called inside the owner's pushMatrix after translate, so posX and posY draw relative to
		 * the owner.
		 */
		public void display() {
			
			// parameters
			stroke(205, 100, 0);
			fill(190, 90, 0, 75);
			
			// shapes
			switch (code) {
			case 1:
				ellipse(posX, posY, radius, radius);
				break;
			case 2:
				rect(posX, posY, sizeWidth, sizeHeight);
				break;
			}
		}

	}

	/* -------------------------------------------------------------- */
	/* PLAYER
	/* -------------------------------------------------------------- */

	class Player {

		Timer timer;
		int posX;
		int posY;
		int posZ;
		int nextPosX;
		int nextPosY;
		int nextPosZ;
		int points = 0;
		PImage graph;
		int sizeWidth;
		int sizeHeight;
		ArrayList shapes = new ArrayList();
		boolean showShapes = false; // for develop

		Player(int _x, int _y) {
			graph = loadImage("elfo_con_paraguas.png");
			// The first rectangle covers the whole sprite but is disabled, so collision and debug
			// drawing skip it; only the second, a strip graph.width-25 wide and 10 high centered
			// 30 px above the sprite's center, catches monsters.
			shapes.add(new Shape("rectangle", false, graph.width, graph.height, 0, 0));
			shapes.add(new Shape("rectangle", true, graph.width - 25, 10, 0, -30));
			sizeWidth = graph.width;
			sizeHeight = graph.height;
			nextPosX = _x;
			posX = _x;
			nextPosY = _y;
			posY= _y;
			// Timer(25) uses millisecond mode, so posX can change by 5 px at most once per 25 ms,
			// roughly every second frame at 60 frames per second.
			timer = new Timer(25); // speed limit
		}

		public void run() {
			move();
			display();
		}

		public void display() {
			
			// graphics
			pushMatrix();
			translate(posX, posY);
			image(graph, 0, 0);
			// shapes
			if (showShapes) {
				for (int i = 0; i < shapes.size(); i++) {
					Shape _shape = (Shape) shapes.get(i);
					if (_shape.enable) {
						_shape.display();
					}
				}
			}
			popMatrix();
			
		}

		public void move() {
			
			// choice next site
			if (mousePressed) {
				// Only the horizontal target follows the mouse while a button is held; posY never
				// changes after construction.
				nextPosX = mouseX;
			}
			
			// to sect the speed
			if (timer.run()){
				if (nextPosX > posX) {
					posX += 5;
					// Overshoot is clamped: from posX 200 toward 203 the step gives 205, which is
					// reset to 203, so the player stops exactly on target.
					if (nextPosX < posX){
						posX = nextPosX;
					}
				} else if (nextPosX < posX) {
					posX -= 5;
					if (nextPosX > posX){
						posX = nextPosX;
					}
				}
			}
			
		}
		
	}

	/* -------------------------------------------------------------- */
	/* MONSTER
	/* -------------------------------------------------------------- */

	class Monster {

		boolean die = false;
		boolean collision = false;
		PImage graph;
		int sizeWidth;
		int sizeHeight;
		int posX;
		int posY;
		int posZ;
		int nextPosX;
		int nextPosY;
		float graphRotate = 0;
		float speedRotate = 0.08f;
		/**
		 * 35 ms in millisecond mode; each tick moves the monster 5 px down and turns it by
		 * speedRotate radians.
		 */
		Timer timer = new Timer(35);
		ArrayList shapes = new ArrayList();
		boolean showShapes = false; // for develop

		Monster(int _x, int _y) {
			graph = loadImage("guerrero_del_caos.png");
			// One enabled ball centered on the monster, its diameter the sprite width.
			shapes.add(new Shape("ball", true, graph.width, 0, 0));
			sizeWidth = graph.width;
			sizeHeight = graph.height;
			posX = _x;
			posY= _y;
			nextPosX = _x;
			nextPosY = height + sizeHeight;
			// Random starting angle so monsters do not fall with matching rotation.
			graphRotate = radians(random(0, 360));
		}

		public void run() {
			move();
			display();
			// Reads the global game, so a Monster can only run after the Game that created it is
			// assigned; the monster's ball list goes first because Collidate tests only ball
			// against rectangle.
			if(game.collidate.detect(this.shapes, this.posX, this.posY, game.player.shapes, game.player.posX, game.player.posY)){
				die = true;
				collision = true;
			}
		}

		public void display() {
			
			// graphics
			pushMatrix();
			translate(posX, posY);
			rotate(graphRotate);
			image(graph, 0, 0);
			// shapes
			if (showShapes) {
				for (int i = 0; i < shapes.size(); i++) {
					Shape _shape = (Shape) shapes.get(i);
					if (_shape.enable) {
						_shape.display();
					}
				}
			}
			popMatrix();
			
		}

		public void move() {
			// to sect the speed
			if (timer.run()){
				posY += 5;
				graphRotate += speedRotate;
			}
			// The monster is marked to die once its center plus half the sprite width passes the
			// window bottom plus one sprite height, well out of view.
			if (posY + graph.width / 2 > height + sizeHeight) { //off screen
				die = true;
			}
		}

	}
	
	/* -------------------------------------------------------------- */
	/* TIMER
	/* -------------------------------------------------------------- */

	class Timer {
		
		/**
		 * pause freezes run() at its last result; auto false makes the timer fire once and then
		 * keep returning true without reading the clock again.
		 */
		boolean pause = false;
		boolean auto = true;
		int startClock;
		int stopClock;
		int timeClock;
		int modeClock = 1;
		boolean triggerClock = false;

		/**
		 * With this constructor modeClock stays 1, so the period is in milliseconds.
		 */
		Timer(int _stopClock) {
			startClock = millis();
			stopClock = _stopClock;
		}

		Timer(int _stopClock, int _modeClock) {
			startClock = millis();
			stopClock = _stopClock;
			setup(_modeClock); // 0 - milliseconds, 1 - seconds (default), 2 - minutes, 3 - hours
		}

		Timer(int _stopClock, int _modeClock, boolean _pause, boolean _auto) {
			startClock = millis();
			stopClock = _stopClock;
			setup(_modeClock);
			pause = _pause;
			auto = _auto;
		}
		
		public boolean run() {
			if(!pause && (auto || !triggerClock)){
				timeClock = millis();
				// The period is stopClock times the unit: Timer(1, 1, ...) fires after 1 x 1000 =
				// 1000 ms. Resetting startClock on each trigger measures the next period from the
				// moment it fired.
				if (timeClock - startClock >= stopClock * modeClock) {
					triggerClock = true;
					startClock = millis(); // countdown from current time
				} else {
					triggerClock = false;
				}
			}
			return triggerClock;
		}
		
		/**
		 * Used after unpausing so time spent paused does not cause an immediate tick.
		 */
		public void restart(){
			startClock = millis();
		}

		public void setup(int _mode) {
			switch (_mode) {
			case 0:
		        modeClock = 1; // milliseconds
				break;
			case 1:
		        modeClock = 1000; // seconds
				break;
			case 2:
				modeClock = 60000; //  minutes
				break;
			case 3:
				modeClock = 3600000; // hours
				break;
			default:
		        modeClock = 1000; // seconds
			}
		}

	}
	
	/* -------------------------------------------------------------- */
	/* PROCESS
	/* -------------------------------------------------------------- */

	class Process implements Runnable {
		public void run() {
		}

	}

	class Process2 extends Thread {
		public void run() {
		}
	}

	public static void main(String[] _args) {
		String[] _appletArgs = { "game_lluvia_del_caos" };
		// Extra command-line arguments are appended after the sketch class name before Processing
		// launches it.
		if (_args != null) {
			PApplet.main(concat(_appletArgs, _args));
		} else {
			PApplet.main(_appletArgs);
		}
	}
	
}
