/*
 * Tests Spielfeld on its own, outside any applet, drawing to an off-screen Graphics. Its static
 * get and set reach private fields by reflection and are shared with JetrisAppletTest.
 * straightPiece() loads the straight piece as the next tile and calls newTile, so each test starts
 * from a known piece.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

public class SpielfeldTest{

	Spielfeld feld = new Spielfeld(100,160,5,5);
	Graphics g = new BufferedImage(300,255,BufferedImage.TYPE_INT_RGB).getGraphics();
	/**
	 * Holds the field's own array, so writes here change the field's state.
	 */
	int besetzt[][] = (int[][]) get(feld,"besetzt");

	/**
	 * getDeclaredField looks only at the object's own class; reflection failures become
	 * AssertionError, so a missing field fails the test.
	 */
	static Object get(Object o, String name){
		try{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value){
		try{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o,value);
		}
		catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	// the straight piece (STUECKE[0]): column 4, rows y-1 to y+2 of its position
	private void straightPiece(){
		Point next[] = (Point[]) get(feld,"nextTile");
		Point stuecke[][] = (Point[][]) get(feld,"STUECKE");
		// Copies only the first three points of STUECKE[0].
		for(int i=0;i<3;i++)
			next[i] = new Point(stuecke[0][i]);
		feld.newTile(1,g);
	}

	private Point pos(){
		return (Point) get(feld,"actPos");
	}

	@Test
	public void checkBottomTellsFallingBottomAndOutOfBounds(){
		straightPiece();
		assertEquals(feld.FALLING,feld.checkBottom());
		while(feld.moveTeil(0,1,g) == feld.MOVE);
		assertEquals(feld.BOTTOM,feld.checkBottom());
		assertEquals(1,besetzt[4][15]);
		assertEquals(1,besetzt[4][12]);

		// A block in column 4, row 1 stops the next straight piece at once, and checkBottom then
		// reports OUTOFBOUNDS.
		besetzt[4][1] = 2;
		straightPiece();
		while(feld.moveTeil(0,1,g) == feld.MOVE);
		assertEquals(feld.OUTOFBOUNDS,feld.checkBottom());
	}

	@Test
	public void moveTeilMovesOrTellsBoundsAndTile(){
		straightPiece();
		assertEquals(feld.MOVE,feld.moveTeil(0,8,g));
		assertEquals(new Point(4,4),pos());
		// Cell (2,5) lets the first step left through but blocks the second.
		besetzt[2][5] = 3;
		assertEquals(feld.MOVE,feld.moveTeil(-1,0,g));
		assertEquals(feld.TILE,feld.moveTeil(-1,0,g));
		assertEquals(new Point(3,4),pos());
		// Moves leaving the field return BOUNDS and leave actPos as it was.
		assertEquals(feld.BOUNDS,feld.moveTeil(7,0,g));
		assertEquals(feld.BOUNDS,feld.moveTeil(0,10,g));
		assertEquals(new Point(3,4),pos());
	}

	@Test
	public void rotateTeilIsRefusedAtTheWall(){
		straightPiece();
		// At column 0 a turn is refused, so actDeg and actKoosyx keep their start values.
		feld.moveTeil(-4,0,g);
		feld.rotateTeil(1,g);
		assertEquals(0,get(feld,"actDeg"));
		assertEquals(new Point(1,0),get(feld,"actKoosyx"));
	}

	@Test
	public void deleteLineMovesTheRowsAboveDown(){
		for(int x=0;x<10;x++)
			besetzt[x][15] = 1;
		// The 5 and 6 are traced: each moves down one row when row 15 goes.
		besetzt[2][14] = 5;
		besetzt[7][0] = 6;
		assertTrue(feld.checkLine(15));
		assertFalse(feld.checkLine(14));
		feld.deleteLine(15,g);
		assertEquals(5,besetzt[2][15]);
		assertEquals(0,besetzt[3][15]);
		assertEquals(6,besetzt[7][1]);
		assertEquals(0,besetzt[7][0]);
	}

	@Test
	public void addLinePushesRowsUpUnlessTheTopRowIsTaken(){
		besetzt[2][15] = 5;
		assertTrue(feld.addLine(g));
		assertEquals(5,besetzt[2][14]);
		// A taken cell in row 0 makes addLine refuse and change nothing.
		besetzt[9][0] = 1;
		assertFalse(feld.addLine(g));
		assertEquals(5,besetzt[2][14]);
	}
}
