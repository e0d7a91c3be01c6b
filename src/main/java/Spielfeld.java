import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

public class Spielfeld {
	
	// liefert nach Verst‰ndnis : vertikal= y,horizontal = x, 
	// aller 3 Liefersteine fŸr eine neue Figur
	private final int BREITE = 10, HOEHE = 16; 
	private Point STUECKE[][] = new Point[7][3];
	private Point actTile[] = new Point[3];
	private Point nextTile[] = new Point[3];
	private int besetzt[][] = new int[BREITE][HOEHE];
	private Color itscolors[] = new Color[7];
	private	int screenwidth,screenheight,tilewidth,tileheight; 
	private	Point actPos,actKoosyx,actKoosyy;
	private int actColor;
	private int actDeg = 0;
	private int dx, dy; // Offset Koordinaten in Screen KoordSys
	public final int FALLING = 0, BOTTOM = 1, OUTOFBOUNDS = 2;
	public final int MOVE = 0, BOUNDS = 1, TILE = 2;
	
	public Spielfeld(){
		// Ini Stuecke
		STUECKE[0][0]=new Point( 0, -1);
		STUECKE[0][1]=new Point( 0,  1);
		STUECKE[0][2]=new Point( 0,  2);
		STUECKE[1][0]=new Point( 0, -1);
		STUECKE[1][1]=new Point( 1,  1);
		STUECKE[1][2]=new Point( 0,  1);
		STUECKE[2][0]=new Point( 0, -1);
		STUECKE[2][1]=new Point( 0,  1);
		STUECKE[2][2]=new Point(-1,  1);
		STUECKE[3][0]=new Point( 1,-1);
		STUECKE[3][1]=new Point( 1, 0);
		STUECKE[3][2]=new Point( 0, 1);
		STUECKE[4][0]=new Point(-1,-1);
		STUECKE[4][1]=new Point(-1, 0);
		STUECKE[4][2]=new Point( 0, 1);
		STUECKE[5][0]=new Point(-1, 0);
		STUECKE[5][1]=new Point( 0,-1);
		STUECKE[5][2]=new Point( 1, 0);
		STUECKE[6][0]=new Point( 0, 1);
		STUECKE[6][1]=new Point( 1, 0);
		STUECKE[6][2]=new Point( 1, 1);
		
		for (int x = 0; x < BREITE; x++)
			for(int y = 0; y < HOEHE; y++)
				besetzt[x][y] = 0;
		
		itscolors[0]=Color.black;
		itscolors[1]=Color.red;
		itscolors[2]=Color.green;
		itscolors[3]=Color.orange;
		itscolors[4]=Color.cyan;
		itscolors[5]=Color.yellow;
		itscolors[6]=Color.pink;
		
		actPos = new Point(-5,-5);//nicht im darstellbaren Bereich
		dx=0;dy=0;
		initNextTile();
	}
	
	public Spielfeld(int breit,int hoch){
		this();
		screenwidth=breit;
		screenheight=hoch;
		// Integer division: a width of 305 gives tiles 30 wide, so the rest stays unused at the
		// right.
		tilewidth=screenwidth/BREITE;
		tileheight=screenheight/HOEHE;
	}
	
	public Spielfeld(int breit,int hoch,int deltax,int deltay){
		this(breit,hoch);
		dx=deltax;dy=deltay;
	}

	/**
	 * erg‰nzt das Spielfeld um eine neue Zeile, wenn verloren: return false
	 */
	public synchronized boolean addLine (Graphics outstream) {
		// pr¸fe Topzeile
		for (int i = 0; i < BREITE; i++)
			if (besetzt[i][0] != 0)
				return false;
		// alle Zeilen um eine Zeile nach oben kopieren
		for (int y = 0; y < (HOEHE - 1); y++)
			for (int x = 0; x < BREITE; x++) {
				besetzt[x][y] = besetzt[x][y + 1];
				drawPos(outstream, x,y, itscolors[ besetzt[x][y]] );
			}
		// unterste Zeile mit Zufall belegen
		for(int i=0;i<BREITE;i++){
			// belegt is 0 or 1. farb is 1..6, so a filled cell is never black, and index 0 stays
			// for empty.
			int belegt  = (int)(Math.random()*2);
			int farb = ((int)(Math.random()*6))+1;
			if (belegt != 0)		
			 besetzt[i][HOEHE-1] = farb;
			else
				besetzt[i][HOEHE-1]=0;
			drawPos(outstream,i,HOEHE-1,itscolors[besetzt[i][HOEHE-1]]);
		}
		
		return true;
	}
	
	/**
	 *pr¸ft, ob falling, non-falling oder to high, liefert entsprechende Konstanten
	 */
	public synchronized int checkBottom(){
		boolean anschlag = false;boolean loser = false;
		Point coo = new Point(actPos);
		for(int i=0;i<4;i++){
			// Cells above the field are not tested but mark the piece as still sticking out, so a
			// landing then reports OUTOFBOUNDS.
			if(coo.y<0) //nur Teilfigur ,die drin liegt anschauen
				{loser = true;
				if(i != 3){
					 // Each cell is actPos plus the piece offset turned by actKoosyx and
					 // actKoosyy, e.g. at actDeg 1 the offset (0,-1) becomes (1,0). The first pass
					 // checks actPos itself, and i != 3 stops the read after the third offset.
					 coo.x = actPos.x+(actKoosyx.x*actTile[i].x)+(actKoosyx.y*actTile[i].y);//x neu
					 coo.y = actPos.y+(actKoosyy.y*actTile[i].y)+(actKoosyy.x*actTile[i].x);//y neu
					 }
				}
			else
				{if(coo.y == (HOEHE-1) || (besetzt[coo.x][coo.y+1]!=0))
				anschlag = true;
			if(i != 3){
				 coo.x = actPos.x+(actKoosyx.x*actTile[i].x)+(actKoosyx.y*actTile[i].y);//x neu
				 coo.y = actPos.y+(actKoosyy.y*actTile[i].y)+(actKoosyy.x*actTile[i].x);//y neu
				 }}
		}
		// The piece is written into besetzt only when it has landed, and only the cells inside the
		// field.
		if(anschlag){// Fall: am Boden oder aufgelaufen
			// platziere Stein
			coo = new Point(actPos);
			for(int i=0;i<4;i++){
				if(coo.y<0)//nur Teilfigur ,die drin liegt eintragen
					{ if(i != 3){
						 coo.x = actPos.x+(actKoosyx.x*actTile[i].x)+(actKoosyx.y*actTile[i].y);//x neu
						 coo.y = actPos.y+(actKoosyy.y*actTile[i].y)+(actKoosyy.x*actTile[i].x);//y neu
						 }
					 }
				else
					{	besetzt[coo.x][coo.y] = actColor;
						if(i != 3){
							 coo.x = actPos.x+(actKoosyx.x*actTile[i].x)+(actKoosyx.y*actTile[i].y);//x neu
							 coo.y = actPos.y+(actKoosyy.y*actTile[i].y)+(actKoosyy.x*actTile[i].x);//y neu
							 }
					}
				}
			//Stein ausser Reichweite
			actPos = new Point(-5,-5);
		}
			
		if(anschlag&&loser)return OUTOFBOUNDS;
		if(anschlag)return BOTTOM;	
		return FALLING;
	}
	/**
	 * prueft Feldzeile auf vollstaendige Belegung, liefert false wenn nicht
	 */
	public boolean checkLine(int z){
		boolean itsOK = true;
		for(int x=0;x<BREITE;x++){
			if(besetzt[x][z] == 0)
				{itsOK=false;
				break;}
			}
			
			return itsOK;
		}
	/**
	 * Check der Verschiebung des Teils, liefert keine¸nderung, falschen Reamreich oder Feld belegt
	 */
	private int checkMove(int dx,int dy){
		return checkMove(dx,dy,new Point(actKoosyx),new Point(actKoosyy));
	}
	/**
	 * Tests the piece at actPos+(dx,dy) with the basis pkx/pky, so rotateTeil can test a turn
	 * before taking it.
	 */
	private int checkMove(int dx, int dy, Point pkx, Point pky){
		Point neu = new Point(actPos.x+dx,actPos.y+dy);
		Point next = new Point(neu);
		
		for(int i=0;i<4;i++){
				 if(next.x<0||next.x>(BREITE-1)||next.y>(HOEHE-1))
					 return BOUNDS;
				 // Cells with negative y lie above the field and are tested only against the side
				 // walls and the floor.
				 if( next.y >0 && (besetzt[next.x][next.y]!=0))
					 return TILE;
				 if(i != 3){
					 next.x = neu.x+(pkx.x*actTile[i].x)+(pkx.y*actTile[i].y);//x neu
					 next.y = neu.y+(pky.y*actTile[i].y)+(pky.x*actTile[i].x);//y neu
					 }
				}
		return MOVE;
	}
	/**
	 * low-level clear fÅr Spielfeld und Schatztruhe
	 */
	public synchronized void clear(){
		for (int y=0;y<HOEHE;y++)
			for(int x=0;x<BREITE;x++){
				 besetzt[x][y] = 0;
			}
		// Only the data is reset; nothing is repainted here.
		initNextTile();
}	
	/**
	 * lÅscht vollstaendig belegte Zeile, fuellt mit Nullen aufr¸ckend auf
	 */
	public synchronized void deleteLine(int z, Graphics outstream){
		
			// Rows above z move down by one and overwrite row z. Row 0 is then cleared.
			for (int y = z; y>0; y--)
				for (int x = 0; x < BREITE; x++){
					besetzt[x][y] = besetzt [x][y-1];		
					drawPos(outstream, x,y, itscolors[besetzt[x][y-1]] );	
				}
			for(int i=0;i<BREITE;i++){
				besetzt[i][0] = 0;
				drawPos(outstream,i,0,itscolors[besetzt[i][0]]);
			}			
		
	}
	/**
	 * zeichnet leeres Spielfeld in Farbe black
	 */
	
	public void drawEmptySpielfeld(Graphics outstream){
		for (int x=0;x<BREITE;x++)
			for(int y=0;y<HOEHE;y++)
			{	outstream.setColor(Color.black );
				outstream.fillRect(x*tilewidth+dx,y*tileheight+dy,tilewidth+1,tileheight+1);	
			}
	}
	
	/**
	 * Schatztruhendarstellung
	 */
	public void drawNextTile(Graphics outstream,int farbe, Point pos){
			Color colo = itscolors[farbe];
			// Starts at the centre cell (0,0), then draws the three offsets relative to pos.
			// Negative offsets reach left of and above pos.
			Point grcorner = new Point(0,0);
			for (int i=0;i<4;i++){
				outstream.setColor(Color.black );
				outstream.drawRect(grcorner.x*tilewidth+pos.x, grcorner.y*tileheight+pos.y, tilewidth, tileheight);
				outstream.setColor(colo);
				outstream.fillRect(grcorner.x*tilewidth+1+pos.x, grcorner.y*tileheight+1+pos.y, tilewidth-1,tileheight-1);
				if(i != 3){
					 grcorner.x = nextTile[i].x;//x
					 grcorner.y = nextTile[i].y;//y
					 }
			}
	}
	/**
	 * zeichnet einzelne Position
	 */
	private void drawPos(Graphics outstream, int x, int y, Color colo) {
		outstream.setColor(colo);
		// The one-pixel inset keeps the black grid line drawn by drawSpielfeld.
		outstream.fillRect(x*tilewidth+1+dx,y*tileheight+1+dy,tilewidth-1,tileheight-1);	
	}
	/**
	 * zeichnet Spielfeld inkl. actTile
	 */
	public void drawSpielfeld(Graphics outstream){
		for (int x=0;x<BREITE;x++)
			for(int y=0;y<HOEHE;y++)
			{	outstream.setColor(Color.black );
				outstream.drawRect(x*tilewidth+dx,y*tileheight+dy,tilewidth,tileheight);
				outstream.setColor(itscolors[besetzt[x][y]]);
				outstream.fillRect(x*tilewidth+1+dx,y*tileheight+1+dy,tilewidth-1,tileheight-1);
			}
		drawTile(outstream,itscolors[actColor]);
	}
	/**
	 * zeichnet aktuelles Teil
	 */
	public void drawTile(Graphics outstream, Color colo){
		Point coo = new Point(actPos);
		
		for(int k = 0;k<4;k++){
			if(  (coo.x>=0)&&(coo.x<=(BREITE-1))&&
				 (coo.y>=0)&&(coo.y<=(HOEHE-1)))
			{		outstream.setColor(Color.black );
					outstream.drawRect(coo.x*tilewidth+dx,coo.y*tileheight+dy,tilewidth,tileheight);
					outstream.setColor(colo);
					outstream.fillRect(coo.x*tilewidth+1+dx,coo.y*tileheight+1+dy,tilewidth-1,tileheight-1);	
			}
			
			if(k!=3){
					coo.x = actPos.x+(actKoosyx.x*actTile[k].x)+(actKoosyx.y*actTile[k].y);//x neu
					coo.y = actPos.y+(actKoosyy.y*actTile[k].y)+(actKoosyy.x*actTile[k].x);//y neu
					}
		}
	}
	/**
	 * ¸berschreibt vorderes Teil mit einem der 7 Teile zuf‰llig
	 */
	private void initNextTile(){
		int nr = (int)(7*Math.random());
		for(int i=0;i<3;i++)
			nextTile[i]=new Point(STUECKE[nr][i]);
	}
	/**
	 * bewegt Teil um dx,dy, feste Richtung
	 */
	public synchronized int moveTeil(int dx, int dy,Graphics outstream){
		int test = checkMove(dx,dy);
		if(test != MOVE) 
			return test; 

		// Erases at the old position first, because drawTile always draws at actPos.
		drawTile(outstream, Color.black );
		actPos.x+=dx;actPos.y+=dy; 
		drawTile(outstream, itscolors[actColor]);
		return MOVE;  
	}
	/**
	 * ¸bernimmt vorderes zum hinteren, generiert neuen Nachwuchs
	 */
	public synchronized void newTile(int color, Graphics outstream){
		for(int i=0;i<3;i++)
			actTile[i]=new Point(nextTile[i]);
			initNextTile();
		// Starts above the field, so the piece slides in from the top.
		actPos = new Point(4,-4);
		actColor =color;
		actKoosyy =new Point(0,1);
		actKoosyx =new Point(1,0);
		actDeg = 0;
		drawTile(outstream, itscolors[actColor]);
	}
	/**
	 * dreht Teil um deg, 1 f¸r Uhrzeigersinn, -1 OHDS
	 */
	public synchronized void rotateTeil(int deg, Graphics out){
		 int teildeg = actDeg+deg;
		 if(teildeg <0 || teildeg >3)
		 	teildeg = ((teildeg % 4) + 4) % 4;
		 Point px,py;
		 switch(teildeg){
		 		case 0: px = new Point(1,0);py = new Point(0,1);break;
		 		case 1: px = new Point(0,-1);py = new Point(1,0);break;
		 		case 2: px = new Point(-1,0);py = new Point(0,-1);break;
		 		case 3: px = new Point(0,1);py = new Point(-1,0);break;
		 		default: px = new Point(1,0);py = new Point(0,1);
		 }
		 // check Dreheignung,d.h. Bereich
		 if(checkMove(0,0,px,py)!=MOVE){
		 	return;}
		 // The old cells are painted black before the basis changes; afterwards the old cells can
		 // no longer be found.
		 drawTile(out,Color.black);
		 actKoosyx= new Point(px);
		 actKoosyy= new Point(py);
		 actDeg = teildeg;	 
		 drawTile(out, itscolors[actColor]);
	}
	/**
	 * f‰rbt Zeile z in Farbe colo ein
	 */
	public void setLineColor(Color colo, int z,Graphics outstream){
		for(int x=0;x<BREITE;x++){
			 drawPos(outstream,x,z,colo);
		}
			}
}
