/*
 * Falling-block game applet. init builds the playfield and loads the logo and sounds. A mouse
 * press in the playfield resets the game state and starts a worker thread whose run loop drives
 * gravity, landing, line-clear animation and game over. Key handlers move, rotate, drop, pause and
 * toggle sound on the event thread, sharing the flags isPlaying, isFalling, animating and isPaused
 * and the Graphics g with run. On death, the score is compared with a minimum read from score.htm;
 * if it is higher, a name dialog leads to a score.cgi request.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class JetrisApplet extends Applet implements KeyListener, MouseMotionListener, MouseListener, Runnable{

	private Spielfeld feld;
	private int speed = 600;
	Thread itsThread;
	boolean isRunning = false;
	/**
	 * Colour counter for tiles: newT cycles it through 0..5 and passes it plus one, so tiles use
	 * colours 1..6.
	 */
	private int farbe = 1;
	boolean isPlaying = false;
	boolean animating = false;
	boolean oldPlaying = false;
	boolean oldAnimating = false;
	boolean isPaused = false;
	boolean sound = true;
	Graphics g;
	/**
	 * Row indices of up to four full rows found by checkLines; -1 marks an unused slot, and run
	 * stops at the first -1.
	 */
	int lines[] = {-1,-1,-1,-1};
	private final Point nt = new Point(155,45);
	/**
	 * Set by the Down key's hard drop so that run switches to its fast 50 ms fall loop.
	 */
	private boolean isFalling = false;
	/**
	 * rightSide and leftSide record that the tile hit a wall, so further presses toward it return
	 * early; both are cleared when a tile lands.
	 */
	private boolean rightSide = false;
	private boolean leftSide = false;
	private int points = 0;
	private int level = 1;
	private int teile = 0;
	private int minpoints = 0;
	private int cstime = 0;
	private boolean noHiscore = false;
	private AudioClip audio_start;
	private AudioClip audio_fall;
	private AudioClip audio_line;
	private AudioClip audio_dead;
	Image jlogo;

	/**
	 * Called with isPlaying already false. It scans rows 0..15, stores the full ones and adds 40,
	 * 100, 200 or 400 points for 1 to 4 rows, then sets animating so run plays the fade. If no row
	 * is full, it restores isPlaying instead.
	 */
	private void checkLines(){
		int q=0,ln=0;
		if(sound)
			audio_fall.play();
		for(int i=0;i<16;i++){
			if(feld.checkLine(i)){
				lines[ln] = i;
				ln++;
				q++;
			}
		}
		if (q>0){
			animating = true;
			switch (q){
				case 1:
					points+=40;
					break;

				case 2:
					points+=100;
					break;

				case 3:
					points+=200;
					break;

				case 4:
					points+=400;
					break;
			}
			if(sound)
				audio_line.play();
		}
		else{
			isPlaying=true;
		}
	}

	public void destroy(){
		if(sound)
			audio_start.stop();
		isRunning = false;
	}

	private void drawMetal(Graphics graphics){
		graphics.setColor(Color.gray);
		graphics.drawRect(0,0,220,255);
		graphics.drawRect(4,4,212,247);
		graphics.drawLine(106,4,106,251);
		graphics.drawLine(110,4,110,251);
		graphics.drawLine(4,166,216,166);
		graphics.drawLine(4,170,216,170);
		graphics.drawLine(110,82,216,82);
		graphics.drawLine(110,86,216,86);

		graphics.setColor(Color.lightGray);
		graphics.drawRect(1,1,218,253);
		graphics.drawRect(3,3,214,249);
		graphics.drawLine(3,167,217,167);
		graphics.drawLine(3,169,217,169);
		graphics.drawLine(107,3,107,252);
		graphics.drawLine(109,3,109,252);
		graphics.drawLine(109,83,217,83);
		graphics.drawLine(109,85,217,85);

		graphics.setColor(Color.white);
		graphics.drawRect(2,2,216,251);
		graphics.drawLine(2,168,218,168);
		graphics.drawLine(108,2,108,253);
		graphics.drawLine(108,84,218,84);

		graphics.setColor(Color.black);
		graphics.drawLine(105,171,105,250);

		graphics.drawImage(jlogo,5,171,this);

		graphics.setColor(Color.black);
		graphics.drawString("Move with l/r arrow",115,185);
		graphics.drawString("Up arrow - rotate",115,200);
		graphics.drawString("Down arrow - drop",115,215);
		graphics.drawString("P - Pause (-40 P.)",115,230);
		if(sound)
			graphics.drawString("S - Sound off",115,245);
		else
			graphics.drawString("S - Sound on",115,245);

	}

	private void drawNextDisplay(Graphics graphics){
		graphics.setColor(Color.white);
		graphics.fillRect(111,5,104,76);
		// Shows the colour that newT will use next, e.g. farbe 5 gives (5+1)%6+1 = 1, matching
		// newT's (5+1)%6 = 0 plus one.
		if(!isPaused)
		  feld.drawNextTile(graphics,((farbe + 1) % 6 + 1),nt);
	}

	private void drawStatus(Graphics graphics){
		graphics.setColor(Color.white);
		graphics.fillRect(111,87,84,78);
		graphics.setColor(Color.black);
		graphics.drawString("Points:",115,120);
		graphics.drawString(String.valueOf(points),160,120);
		graphics.drawString("Level:",115,140);
		graphics.drawString(String.valueOf(level),160,140);
	}

	private void drawText(Graphics graphics){
		graphics.setColor(Color.red);
		graphics.drawString("Click here",15,70);
		graphics.drawString("to start !",15,90);
	}

	public String getAppletInfo(){
		return( "Jetris! V1.21\n"+
					"(c) 1999 by Alex Sample.\n"+
					"Email: alex.sample@mail.example\n"+
					"WWW: http://www.gamesite.example/");
	}

	/**
	 * Reads score.htm from the code base: it drops the first four and last three characters of
	 * line one and parses the rest as minpoints, skips line two and parses line three as cstime.
	 * Any failure logs and sets minpoints to 0, so any positive score qualifies; cstime keeps its
	 * earlier value.
	 */
	private void getMinPoints(){
		try {
			URLConnection urlconn = new URL(getCodeBase(),"score.htm").openConnection();
			urlconn.setUseCaches(false);
			InputStream ins = urlconn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(ins));
			String tmps = br.readLine().substring(4);
			tmps = tmps.substring(0,tmps.length()-3);
			minpoints = Integer.parseInt(tmps);
			br.readLine();
			cstime = Integer.parseInt(br.readLine());
			noHiscore = false;
			br.close();
			ins.close();
		}
		catch(Throwable t) {
			System.out.println(t.toString());

			minpoints = 0;
		}
	}

	public String[][] getParameterInfo(){
		String[][] info = { { "hiscore", "String", "yes = hiscore on, no = hiscore off. default = yes" } };
		return info;
	}

	public void init(){
		String tmps;

		resize( 300 ,255);
		setBackground(Color.white);
		// The mouse handlers test clicks against a rectangle with these same figures,
		// (5,5,100,160).
		feld = new Spielfeld(100,160,5,5);
		// A single Graphics fetched once and used by the worker thread and the key handler to draw
		// outside paint.
		g = getGraphics();
		feld.newTile(farbe,g);
		// Only the exact value "no" disables the hiscore; an absent or other value leaves it on.
		tmps = getParameter("hiscore");
		if(tmps != null)
			if( "no".equals(tmps))
				noHiscore = true;
		try{
			jlogo = getImage(getCodeBase(),"jlogo.jpg");
			// Blocks until the logo has loaded or failed, so the first paint can draw it; any
			// error is ignored.
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(jlogo,1);
			try{
				tracker.waitForAll();
			}
			catch(Throwable t){}
		}
		catch(Throwable t){}
		try {
			audio_start = getAudioClip(new URL(getCodeBase(),"start.au"));
			audio_fall = getAudioClip(new URL(getCodeBase(),"fall.au"));
			audio_dead = getAudioClip(new URL(getCodeBase(),"dead.au"));
			audio_line = getAudioClip(new URL(getCodeBase(),"line.au"));
		}
		catch(MalformedURLException muerr) {}
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// The title tune loops while no game runs; it is stopped on start and resumed in isDead.
		if(audio_start != null && sound)
			audio_start.loop();
	}

	/**
	 * Clearing isRunning makes run exit after the current pass and null itsThread, so the next
	 * click can start a new thread. saveHiScore runs before feld.clear while points still hold the
	 * final score, and its modal dialog blocks the calling thread.
	 */
	private void isDead(){
		if(sound)
			audio_dead.play();
		isRunning=false;
		isPlaying=false;
		saveHiScore();
		feld.clear();
		repaint();
		if(sound)
			audio_start.loop();
	}

	public void keyPressed(KeyEvent event){
		int k = event.getKeyCode();
		int rv;
		// pause itself refuses while a hard drop is under way, during line animation, or before a
		// game has begun (isPlaying and isPaused both false).
		if(k == KeyEvent.VK_P || k == KeyEvent.VK_PAUSE){
			if(isPaused)
				pause(false);
			else
				pause(true);
		}
		// While paused, every key other than pause is ignored, including S.
		if(isPaused)
			return;
		switch(k){
			case KeyEvent.VK_RIGHT:
				if(rightSide)
					return;
				// Each move follows the same steps: move, then checkBottom; if the tile no longer
				// falls, the wall flags are cleared and the game either ends or spawns the next
				// tile.
				rv = feld.moveTeil(1,0,g);
				int t=feld.checkBottom();
				if( t != feld.FALLING){
					leftSide = false;
					rightSide = false;
					if(t == feld.OUTOFBOUNDS){
						isDead();
						return;
					}
					else newT(g);
				}
				if(rv == feld.BOUNDS)
					rightSide = true;
				// Moving away from the left wall frees left moves again.
				if(leftSide)
					leftSide = false;
				break;

			case KeyEvent.VK_LEFT:
				if(leftSide)
					return;
				rv = feld.moveTeil(-1,0,g);
				t=feld.checkBottom();
				if( t != feld.FALLING){
					leftSide = false;
					rightSide = false;
					if(t == feld.OUTOFBOUNDS){
						isDead();
						return;
					}
					else newT(g);
				}
				if(rv == feld.BOUNDS)
					leftSide = true;
				else if(rightSide)
					rightSide = false;
				break;

			case KeyEvent.VK_UP:
					feld.rotateTeil(1,g);
					t=feld.checkBottom();
				if( t != feld.FALLING){
					leftSide = false;
					rightSide = false;
					if(t == feld.OUTOFBOUNDS){
						isDead();
						return;
					}
					else newT(g);
				}
				break;

			case KeyEvent.VK_DOWN:
				// Down does not land the tile here: after one successful step, it hands control to
				// run's isFalling branch by clearing isPlaying.
				rv = feld.moveTeil(0,1,g);
				if(rv == feld.MOVE){
					isFalling = true;
					isPlaying = false;
				}
				break;

			// 'S' toggles the sound
			case KeyEvent.VK_S:
				if(sound){
					sound = false;
					audio_start.stop();
				}
				else{
					sound = true;
					// Turning sound back on restarts the title loop only when no game is running.
					if(!isRunning)
						audio_start.loop();
				}
				repaint();
				break;
		}
	}

	public void keyReleased(KeyEvent event){
	}

	public void keyTyped(KeyEvent event){
	}

	public void mouseClicked(MouseEvent event){

	}

	public void mouseDragged(MouseEvent event){

	}

	public void mouseEntered(MouseEvent event){

	}

	public void mouseExited(MouseEvent event){

	}

	public void mouseMoved(MouseEvent event){
		Point p = event.getPoint();
		Rectangle rec = new Rectangle(5,5,100,160);
		Rectangle url = new Rectangle(5,171,100,80);
		if(rec.contains(p)){
			if(!isRunning)
				showStatus("Click to start Game!");
			else showStatus("Jetris! V1.21 (c) 1999 by Alex Sample (www.gamesite.example)");
		}
		else
			if(url.contains(p))
				showStatus("Click to enter www.gamesite.example!");
			else
				showStatus("Jetris! V1.21 (c) 1999 by Alex Sample (www.gamesite.example)");
	}

	public void mousePressed(MouseEvent event){
		Point p = event.getPoint();
		Rectangle rec = new Rectangle( 5, 5, 100, 160);
		Rectangle url = new Rectangle(5,171,100,80);
		// Resets counters, speed and colour before setting isRunning, so the thread's loop
		// condition holds when start() creates it.
		if( rec.contains(p)&& !isRunning ){
			teile = 0;
			isFalling = false;
			speed = 600;
		  points = 0;
		  level = 1;
		  farbe = 1;
			feld.clear();
			feld.newTile(farbe,g);
		  isRunning = true;
		  isPlaying = true;
		  if( audio_start != null && sound)
			  audio_start.stop();
		  repaint();
		  start();
		}
		else{
			// A click in the logo area below the playfield opens a fixed web page through the
			// applet context.
			if(url.contains(p)){
				try{
					getAppletContext().showDocument(new URL( "http://www.gamesite.example/"));
				}
				catch(MalformedURLException e) {}
			}
		}
	}

	public void mouseReleased(MouseEvent event){

	}

	/**
	 * farbe wraps, e.g. 5 becomes 0 and the tile gets colour 1. Counting teile lets updateDisplays
	 * level up every 20 tiles.
	 */
	private void newT(Graphics graphics){
    farbe++;
    farbe %= 6;
		feld.newTile(farbe+1,graphics);
		teile++;
		updateDisplays(graphics);
	}

	public void paint(Graphics graphics){
		drawMetal(graphics);
		if(!isPaused)
			feld.drawSpielfeld(graphics);
		else{
			feld.drawEmptySpielfeld(graphics);
			graphics.setColor(Color.red);
			graphics.drawString("Game paused!",15,80);
		}
		drawNextDisplay(graphics);
		drawStatus(graphics);
		if (!isRunning){
			drawText(graphics);
		}
	}

	/**
	 * Pausing costs 40 points with a floor of 0, e.g. 30 points becomes 0.
	 */
	private void pause(boolean param){
		if(isFalling || (!isPlaying && !isPaused))
			return;
		if(param == true){
			isPaused = true;
			isPlaying = false;
			points = points - 40;
			if(points < 0)
				points = 0;
		}
		else{
			isPaused = false;
			isPlaying = true;
		}
		repaint();
	}

	/**
	 * Runs three modes chosen by flags: isPlaying gives normal gravity with a speed ms sleep,
	 * animating fades and removes full rows, and isFalling gives a hard drop with a 50 ms sleep.
	 */
	public void run(){
		while(isRunning){
			int t = feld.checkBottom();
			if (isPlaying){
				if( t!=feld.FALLING){
					leftSide = false;
					rightSide = false;
					if( t == feld.OUTOFBOUNDS)
						isDead();
					else{
					  // isPlaying is cleared before newT and checkLines so that checkLines decides
					  // between the animation and resuming play.
					  isPlaying = false;
				    newT(g);
				    checkLines();
					}
				}
				else
					feld.moveTeil(0,1,g);
				try{
					Thread.sleep(speed);
				}
				catch (InterruptedException e){}
			}
			else{
				if (animating){
					// fade the completed lines before removing them
					for(int i = 0, j=255, k=0;j>0 && k<255; i+=20,j-=20,k+=20){
						for(int st=0;st<4 && lines[st] != -1 ;st++)
						  feld.setLineColor(new Color(i,j,125),lines[st],g);
						try{
							Thread.sleep(50);
						}
						catch (InterruptedException e){}
					}
					for(int i = 0, j=255, k=0;j>0 && k<255; i+=20,j-=20,k+=20){
						for(int st=0;st<4 && lines[st] != -1 ;st++)
						  feld.setLineColor(new Color(j,k,125),lines[st],g);
						try{
							Thread.sleep(50);
						}
						catch (InterruptedException e){}
					}
					// Rows are deleted in the ascending order in which checkLines stored them.
					for(int st=0;st<4 && lines[st] != -1 ;st++)
					  feld.deleteLine(lines[st],g);
          animating = false;
					isPlaying = true;
					// All four slots are reset so the next scan starts empty.
					lines[0] = -1;
					lines[1] = -1;
					lines[2] = -1;
					lines[3] = -1;
					drawStatus(g);
				}
				else if(isFalling){
					if( t!=feld.FALLING){
						leftSide = false;
						rightSide = false;
						if( t == feld.OUTOFBOUNDS)
							isDead();
						else {
							newT(g);
							isFalling = false;
							checkLines();
						}
					}
					else
						feld.moveTeil(0,1,g);
					try{
						Thread.sleep(50);
					}
					catch (InterruptedException e){}
				}
			}
		}
		itsThread = null;
	}

	private void saveHiScore(){
		if(noHiscore)
			return;
		getMinPoints();
		// The score must strictly exceed the fetched minimum.
		if(points <= minpoints)
			return;
		Container c = getParent();
		while(!(c instanceof Frame)) c = c.getParent();
		new HiscoreDialog((Frame) c,this).show();
	}

	public void setName(String name){
		if(name.length() == 0)
			name = "Player";
		// checksum sent along with the score
		int cs = points/name.length() + points%name.length() + cstime;
		String query = "score.cgi?"+points+"&"+name+"&"+cs;
		try {
			getAppletContext().showDocument(new URL(getCodeBase(),query));
		}
		catch(Throwable t) {
			System.out.println(t.toString());
		}
	}

	public void start(){
		// A thread is created only when none exists; run nulls itsThread when it ends.
		if (itsThread == null){
			itsThread = new Thread(this);
			itsThread.start();
		}
	}

	public void stop(){
		if(sound)
			audio_start.stop();
		isRunning = false;
	}

	private void updateDisplays(Graphics graphics){
		// Every 20th tile raises the level and adds 100 points. Odd levels push up (level-2)/4+1
		// rows, capped at 5: level 3 gives 1, level 7 gives 2, and level 23 gives 6, capped to 5.
		if( teile % 20 == 0){
			level++;
			points+=100;
			if( level % 2 != 0){
				int tmpi = (level - 2) / 4 +1;
				if (tmpi>5)
				  tmpi=5;
				for(int i=0;i<tmpi;i++){
					// A false result from addLine ends the game.
					if(!feld.addLine(g))
						isDead();
				}
			}
			else{
				// Even levels speed up by 100 ms below level 5, 50 ms below level 11 and 10 ms
				// after that, with a floor of 200. From 600 ms, level 2 gives 500, level 4 gives
				// 400 and level 6 gives 350.
				if( level < 5)
					speed -= 100;
				else if(level < 11)
					speed -= 50;
				else
					speed -= 10;
				if (speed < 200)
				  speed = 200;
			}
		}
		drawStatus(graphics);
		drawNextDisplay(graphics);
	}

}
