/*
 * Hosts a JetrisApplet in an AppletViewer subclass that records shown URLs and audio-clip calls
 * instead of acting on them. It drives the applet with key and mouse events and checks its private
 * state through SpielfeldTest's reflection helpers, and its drawing through Robot screen captures.
 * Each test calls host() first, because the viewer's constructor runs init() and start(); most
 * then call newGame() so the game thread is running. The game thread changes state on its own, so
 * conditions are polled with waitFor rather than read once. close() runs after every test and
 * shuts all windows so no game outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;

// the applet hosted as the start command hosts it, driven by the events a person makes
public class JetrisAppletTest{

	/**
	 * A test that hosts a second applet must replace this before calling host() again, since the
	 * viewer is given whatever this field holds.
	 */
	JetrisApplet applet = new JetrisApplet();
	AppletViewer host;
	/**
	 * When set before host(), the viewer reports this URL as its code base; null falls back to the
	 * viewer's own.
	 */
	URL codeBase;
	Robot robot;
	/**
	 * Filled by the viewer's overrides, which can run while the test reads them; copy-on-write
	 * lists keep those reads from failing on concurrent changes.
	 */
	List<String> shown = new CopyOnWriteArrayList<String>();
	List<String> sounds = new CopyOnWriteArrayList<String>();

	@SuppressWarnings("removal")
	private void host(String... args) throws Exception{
		robot = new Robot();
		host = new AppletViewer(applet,args){
			public URL getCodeBase(){
				return codeBase != null ? codeBase : super.getCodeBase();
			}
			public void showDocument(URL url){
				shown.add(url.toString());
			}
			public AudioClip getAudioClip(URL url){
				// Keeps only the last path segment: a URL ending in /start.au gives start.au, so
				// entries read "start.au loop".
				String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
				return new AudioClip(){
					public void play(){ sounds.add(name + " play"); }
					public void loop(){ sounds.add(name + " loop"); }
					public void stop(){ sounds.add(name + " stop"); }
				};
			}
		};
	}

	@After
	public void close(){
		for(Window w : Window.getWindows())
			w.dispatchEvent(new WindowEvent(w,WindowEvent.WINDOW_CLOSING));
		for(Window w : Window.getWindows())
			w.dispose();
	}

	private void key(int code){
		// dispatchEvent runs the applet's handler on the calling thread, so the key has been
		// handled when this returns.
		applet.dispatchEvent(new KeyEvent(applet,KeyEvent.KEY_PRESSED,System.currentTimeMillis(),0,code,KeyEvent.CHAR_UNDEFINED));
	}

	private void mouse(int id, int x, int y){
		applet.dispatchEvent(new MouseEvent(applet,id,System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
	}

	private void newGame(){
		// (50,50) is where the applet's hint says a click starts a game; the wait covers the time
		// until isRunning turns true.
		mouse(MouseEvent.MOUSE_PRESSED,50,50);
		waitFor(() -> get("isRunning").equals(true));
	}

	/**
	 * Polls every 20 ms and fails with "timed out" after 20 s, so a condition that never holds
	 * ends the test instead of hanging it.
	 */
	private static void waitFor(BooleanSupplier condition){
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean()){
			assertTrue("timed out",System.currentTimeMillis() < end);
			try{
				Thread.sleep(20);
			}
			catch(InterruptedException e){}
		}
	}

	private Object get(String name){
		return SpielfeldTest.get(applet,name);
	}

	private Object feld(String name){
		return SpielfeldTest.get(get("feld"),name);
	}

	/**
	 * The field's live occupancy array, indexed [x][y]; tests write distinct values into it to
	 * trace cells as rows move.
	 */
	private int[][] besetzt(){
		return (int[][]) feld("besetzt");
	}

	// the applet's area x,y,w,h as it stands on the screen
	private int[] pixels(int x, int y, int w, int h){
		Point p = applet.getLocationOnScreen();
		// The applet's on-screen origin plus x,y gives screen coordinates; getRGB returns the w*h
		// pixels row by row.
		return robot.createScreenCapture(new Rectangle(p.x + x,p.y + y,w,h)).getRGB(0,0,w,h,null,0,w);
	}

	// the same area as paint() draws it
	private int[] painted(int x, int y, int w, int h){
		// 300x255 is the applet's size; filling with its background first makes the result
		// comparable with the screen.
		BufferedImage img = new BufferedImage(300,255,BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(applet.getBackground());
		g.fillRect(0,0,300,255);
		applet.paint(g);
		return img.getRGB(x,y,w,h,null,0,w);
	}

	private boolean drawn(Color c, int x, int y, int w, int h){
		// One pixel of exactly that colour anywhere in the area is enough.
		return IntStream.of(pixels(x,y,w,h)).anyMatch(rgb -> rgb == c.getRGB());
	}

	private HiscoreDialog dialog(){
		for(Window w : Window.getWindows())
			if(w instanceof HiscoreDialog && w.isShowing())
				return (HiscoreDialog) w;
		return null;
	}

	private void pressOk(HiscoreDialog d){
		// Relies on OK being the dialog's third component.
		Button ok = (Button) d.getComponent(2);
		ok.dispatchEvent(new ActionEvent(ok,ActionEvent.ACTION_PERFORMED,"OK"));
	}

	// a game with these points ends: every column but the last is full from row 1 down
	private void gameOver(int points){
		newGame();
		SpielfeldTest.set(applet,"points",points);
		// Columns 0 to 8, rows 1 to 15: column 9 stays free, so no row is full and nothing is
		// cleared.
		for(int x=0;x<9;x++)
			for(int y=1;y<16;y++)
				besetzt()[x][y] = 1;
		key(KeyEvent.VK_DOWN);
		// The wait ends when the hi-score dialog shows or when the game thread has ended without
		// one.
		waitFor(() -> dialog() != null || get("itsThread") == null);
	}

	@Test
	public void startShowsTheFieldAndLoopsTheTitleMusic() throws Exception{
		host();
		assertEquals(new Dimension(300,255),applet.getSize());
		// The first paint can come after start() returns, so the red title area is awaited.
		waitFor(() -> drawn(Color.red,15,55,80,40));
		assertTrue(drawn(Color.black,5,5,100,160));
		assertEquals(100,applet.jlogo.getWidth(null));
		assertEquals(0,get("points"));
		assertEquals(1,get("level"));
		assertEquals("[start.au loop]",sounds.toString());
	}

	@Test
	public void clickOnTheFieldStartsANewGame() throws Exception{
		host();
		// Leftovers that newGame() must reset: points to 0, speed to 600, the filled cell to
		// empty.
		SpielfeldTest.set(applet,"points",500);
		SpielfeldTest.set(applet,"speed",300);
		besetzt()[0][15] = 1;
		newGame();
		assertEquals(0,get("points"));
		assertEquals(1,get("level"));
		assertEquals(600,get("speed"));
		assertEquals(0,besetzt()[0][15]);
		// Index 1, because entry 0 is the title loop.
		assertEquals("start.au stop",sounds.get(1));
		int y = ((Point) feld("actPos")).y;
		// The piece falls one row on the game thread's tick, with no key pressed.
		waitFor(() -> ((Point) feld("actPos")).y != y);
		assertEquals(y + 1,((Point) feld("actPos")).y);
	}

	@Test
	public void arrowKeysMoveThePieceUpToTheWall() throws Exception{
		host();
		newGame();
		Point p = (Point) feld("actPos");
		int x = p.x;
		// a key waits while the game thread is at work on the field
		Thread keys = new Thread(() -> key(KeyEvent.VK_RIGHT));
		// While the test holds the field's monitor, the key thread's handler blocks, so after 300
		// ms p.x has not moved.
		synchronized(get("feld")){
			keys.start();
			Thread.sleep(300);
			assertEquals(x,p.x);
		}
		keys.join();
		assertEquals(x + 1,p.x);
		// Ten presses exceed the field's width, so the piece ends against the left wall.
		for(int i=0;i<10;i++)
			key(KeyEvent.VK_LEFT);
		int left = 0;
		// Tile points are offsets from actPos; the smallest x offset (negatives only, as left
		// starts at 0) plus p.x is the leftmost cell.
		for(Point t : (Point[]) feld("actTile"))
			left = Math.min(left,t.x);
		assertEquals(0,p.x + left);
	}

	@Test
	public void upKeyTurnsThePieceClockwise() throws Exception{
		host();
		newGame();
		key(KeyEvent.VK_UP);
		assertEquals(1,feld("actDeg"));
		assertEquals(new Point(0,-1),feld("actKoosyx"));
	}

	@Test
	public void downKeyDropsThePieceFastAndTheNextOneComes() throws Exception{
		host();
		newGame();
		long t = System.currentTimeMillis();
		key(KeyEvent.VK_DOWN);
		// teile counts placed pieces, so 1 means the first one landed.
		waitFor(() -> get("teile").equals(1));
		// The 5 s bound separates a fast drop from a fall at the normal tick.
		assertTrue(System.currentTimeMillis() - t < 5000);
		int n = 0;
		for(int x=0;x<10;x++)
			n += besetzt()[x][15];
		assertTrue(n > 0);
	}

	@Test
	public void fullRowsVanishAndScore() throws Exception{
		host();
		newGame();
		// With rows 14 and 15 full, the 5 in row 13 reaches row 15 only once both rows are gone.
		for(int x=0;x<10;x++)
			besetzt()[x][14] = besetzt()[x][15] = 1;
		besetzt()[0][13] = 5;
		key(KeyEvent.VK_DOWN);
		waitFor(() -> besetzt()[0][15] == 5);
		assertEquals(100,get("points"));
		assertEquals(0,besetzt()[9][15]);
		assertTrue(sounds.contains("fall.au play"));
		assertTrue(sounds.contains("line.au play"));
	}

	@Test
	public void everyTwentiethPieceRaisesTheLevelOnce() throws Exception{
		host();
		newGame();
		// 19 placed, so the piece about to land is the twentieth.
		SpielfeldTest.set(applet,"teile",19);
		for(int x=0;x<10;x++)
			besetzt()[x][15] = 1;
		key(KeyEvent.VK_DOWN);
		// Waits for the full row to clear and for the next piece's position to be set.
		waitFor(() -> besetzt()[9][15] == 0 && ((Point) feld("actPos")).y > -4);
		assertEquals(2,get("level"));
		assertEquals(140,get("points"));
		assertEquals(500,get("speed"));
	}

	@Test
	public void levelStepsSpeedUpAndPushRows() throws Exception{
		host("hiscore=no");
		// updateDisplays is called directly so levels can be stepped without playing.
		Method step = JetrisApplet.class.getDeclaredMethod("updateDisplays",Graphics.class);
		step.setAccessible(true);
		SpielfeldTest.set(applet,"teile",20);
		// Each row is {level before, speed before, speed after}; e.g. level 1 at 600 becomes level
		// 2 at 500.
		int[][] steps = {{1,600,500},{5,400,350},{11,205,200}};
		for(int[] s : steps){
			SpielfeldTest.set(applet,"level",s[0]);
			SpielfeldTest.set(applet,"speed",s[1]);
			step.invoke(applet,applet.g);
			assertEquals(s[0] + 1,get("level"));
			assertEquals(s[2],get("speed"));
		}
		// Stepping from level 6 also pushes the rows up: the 5 in row 15 ends in row 13.
		besetzt()[0][15] = 5;
		SpielfeldTest.set(applet,"level",6);
		step.invoke(applet,applet.g);
		assertEquals(5,besetzt()[0][13]);
		assertEquals(200,get("speed"));
	}

	@Test
	public void nextBoxShowsTheComingPieceInItsColour() throws Exception{
		host();
		newGame();
		// (156,46) is inside the next box; orange there marks the coming piece.
		waitFor(() -> drawn(Color.orange,156,46,9,9));
		Point next[] = ((Point[]) feld("nextTile")).clone();
		key(KeyEvent.VK_DOWN);
		waitFor(() -> get("teile").equals(1));
		assertEquals(3,feld("actColor"));
		// Only the first three points of the tile are compared.
		for(int i=0;i<3;i++)
			assertEquals(next[i],((Point[]) feld("actTile"))[i]);
		waitFor(() -> drawn(Color.cyan,156,46,9,9));
	}

	@Test
	public void pauseHidesTheFieldAndCostsPoints() throws Exception{
		host();
		// P before any game started leaves isPaused false.
		key(KeyEvent.VK_P);
		assertFalse((Boolean) get("isPaused"));
		gameOver(0); // while the piece drops
		newGame();
		besetzt()[0][15] = 1;
		SpielfeldTest.set(applet,"points",30);
		// Pausing costs points: 30 become 0 here.
		key(KeyEvent.VK_P);
		assertEquals(0,get("points"));
		waitFor(() -> drawn(Color.red,15,68,90,15) && !drawn(Color.red,5,140,100,25));
		Point p = (Point) feld("actPos");
		int y = p.y;
		// VK_PAUSE toggles the pause too, and the piece falls again.
		key(KeyEvent.VK_PAUSE);
		assertFalse((Boolean) get("isPaused"));
		waitFor(() -> p.y > y);
	}

	@Test
	public void sKeyTurnsTheSoundOffAndOn() throws Exception{
		host();
		// The sound indicator area as drawn before S is pressed.
		int soundOff[] = painted(115,235,100,15);
		key(KeyEvent.VK_S);
		assertEquals("start.au stop",sounds.get(sounds.size() - 1));
		assertFalse(Arrays.equals(soundOff,painted(115,235,100,15)));
		// Waits until the screen shows the new drawing.
		waitFor(() -> Arrays.equals(painted(115,235,100,15),pixels(115,235,100,15)));
		newGame();
		key(KeyEvent.VK_DOWN);
		waitFor(() -> get("teile").equals(1));
		// With sound off, landing plays no fall.au.
		assertFalse(sounds.contains("fall.au play"));
		key(KeyEvent.VK_S);
		assertTrue(Arrays.equals(soundOff,painted(115,235,100,15)));
	}

	@Test
	public void gameOverClearsTheFieldAndPlaysTheTitleMusicAgain() throws Exception{
		host();
		gameOver(0);
		assertNull(dialog());
		assertEquals(0,besetzt()[0][15]);
		assertEquals("[dead.au play, start.au loop]",sounds.subList(sounds.size() - 2,sounds.size()).toString());
		waitFor(() -> drawn(Color.red,15,55,80,40));
	}

	@Test
	public void newHiScoreSendsPointsNameAndChecksum() throws Exception{
		host();
		gameOver(41);
		HiscoreDialog d = dialog();
		assertEquals("New Hi-Score Entry",d.getTitle());
		assertTrue(d.isModal());
		d.input.setText("A B");
		pressOk(d);
		// n is the third line of score.htm in the code base; for 41 points and the 3-character
		// name "A B", the checksum is 41/3 + 41%3 + n = 13 + 2 + n.
		int n = Integer.parseInt(Files.readAllLines(Paths.get(host.getCodeBase().toURI()).resolve("score.htm")).get(2));
		// The space in the name is sent as an underscore.
		assertEquals("[" + new URL(host.getCodeBase(),"score.cgi?41&A_B&" + (41 / 3 + 41 % 3 + n)) + "]",shown.toString());
		// The game thread must end before gameOver starts another game.
		waitFor(() -> get("itsThread") == null);
		// an empty name is sent as the dialog's default name
		gameOver(41);
		dialog().input.setText("");
		pressOk(dialog());
		// With "Player" (6 characters): 41/6 + 41%6 = 6 + 5, plus n.
		assertTrue(shown.get(1).endsWith("score.cgi?41&Player&" + (41 / 6 + 41 % 6 + n)));
	}

	@Test
	public void noHiScoreEntryForAScoreNotAboveTheLowestOrWhenTurnedOff() throws Exception{
		host();
		// 40 points bring no dialog, though 41 do in the test above.
		gameOver(40);
		assertNull(dialog());
		close();
		// The old applet was destroyed by close(), so a fresh one is hosted.
		applet = new JetrisApplet();
		host("hiscore=no");
		gameOver(1000);
		assertNull(dialog());
		assertTrue(shown.isEmpty());
	}

	@Test
	public void unreadableScoreListCountsAsLowestScoreZero() throws Exception{
		// An empty temporary folder holds no score.htm, so with 1 point and "Player" the checksum
		// is 1/6 + 1%6 + 0 = 1.
		codeBase = Files.createTempDirectory("jetris").toUri().toURL();
		host();
		gameOver(1);
		pressOk(dialog());
		assertEquals("[" + new URL(codeBase,"score.cgi?1&Player&1") + "]",shown.toString());
	}

	@Test
	public void mouseShowsHintsAndTheLogoOpensTheWebSite() throws Exception{
		host();
		mouse(MouseEvent.MOUSE_MOVED,50,50);
		assertEquals("Click to start Game!",host.status.getText());
		mouse(MouseEvent.MOUSE_MOVED,50,200);
		assertEquals("Click to enter www.gamesite.example!",host.status.getText());
		mouse(MouseEvent.MOUSE_PRESSED,50,200);
		assertEquals("[http://www.gamesite.example/]",shown.toString());
	}

	@Test
	public void closingTheHostStopsTheMusicAndTheGame() throws Exception{
		host();
		newGame();
		sounds.clear();
		// The viewer's listener calls stop(), destroy() and dispose().
		host.dispatchEvent(new WindowEvent(host,WindowEvent.WINDOW_CLOSING));
		waitFor(() -> get("itsThread") == null);
		assertFalse(host.isDisplayable());
		// sounds was cleared before closing, so the stop is its first entry.
		assertEquals("start.au stop",sounds.get(0));
	}
}
