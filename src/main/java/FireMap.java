import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A horizontally scrolling background map with
 * darkening and flash overlays.
 */
public final class FireMap
{
	
	/**
	 * One shared map, created by the first getInstance call and reused after that.
	 */
	private static FireMap instance = null;
	/* Screen width and height, copied from GameState by loadMap */
	public short screenWidth;
	private short screenHeight;
	/* Image of the background for the area */
	private Image mapImage = null;
	/** The camera scroll position */
	public int cameraX = 0;
	/** x scroll offset of the area elements */
	public short scrollX;	
	/** ARGB buffer, screen-sized, for the dark overlay drawn by fillOverlay. */
	public int[] pixels = null;
	public static short mapWidth = 300;

	/** returns the shared map instance */
	public static FireMap getInstance()
	{
		if(instance==null)
			instance = new FireMap();
		
		return instance;
	}
	
	/** loads the map image and resets the scroll position.
	 */
	public final void loadMap()
	{
		// load the map if it has not already been loaded
		if(mapImage == null)
		{
			mapImage = CollisionUtil.loadImage("/fireMap1.png");
		}

		// The screen size is copied from GameState on each load, so call loadMap after GameState
		// knows its size.
		screenWidth = GameState.screenWidth;
		screenHeight = GameState.screenHeight;
		scrollX = 0;
	}
	/** scrolls from cameraX toward the x position given.
	 * the camera moves by at most 8 pixels per call.
	 * returns true once the position is reached.
	 */
	public final boolean scrollTowards(int x, int speed)
	{
		short fullStep = 8;
		short dist;
		// already at x
		if((dist=((short)(cameraX-x)))==0)
			return true;

		// move the camera position, to follow the trajectory
		if(Math.abs(cameraX-x)>=fullStep)
		{
			if(dist>0)
				cameraX-=fullStep;
			if(dist<0)
				cameraX+=fullStep;
		}else
		{
			// move the remaining distance
			short step = (short)Math.abs(cameraX-x);
			if(dist>0)
				cameraX-=step;
			if(dist<0)
				cameraX+=step;
		}
		// this will calculate scrollX based on the cameraX position
		clampCamera(cameraX);
		return false;		
	}
	/** calculates scrollX from the camera position,
	 * keeping it inside the map.
	 */
	public final void clampCamera(int cameraX)
	{
		/* if the left-most side of the screen is to the
		 * left of the level-start*/
		if(cameraX<=(screenWidth>>1) - 40)
			scrollX = 0;
		// if the  screen edge is past the last screen in the map
		else if(cameraX>=mapWidth - (screenWidth>>1) - 40)
			scrollX = ((short)(mapWidth-screenWidth));
		else
			scrollX = (short)(cameraX-((screenWidth>>1) - 40));
	}
	
	/** draws the map image twice side by side at the scroll offset */
	public final void drawBackground(Graphics g)
	{		
		short toScreen = (short)-scrollX;
		g.drawImage(mapImage,toScreen,0,0);
		// The second copy starts one screen width to the right and fills the area the first one
		// leaves as it scrolls left. They only join without a gap if the image is one screen wide.
		g.drawImage(mapImage,toScreen+GameState.screenWidth,0,0);
	}
	
	/** draws a transparent black overlay */
	public final void fillOverlay(Graphics g, byte darkness, boolean bypassOverlay)
	{
		// The buffer is allocated once at screen size, only while darkness is below 18, and reused
		// after that. Darkness 2, 4, 6 and 8 give alpha of about a quarter, a half, three quarters
		// and full. Any other value redraws the buffer as it was left.
		if(pixels == null && darkness < 18)
			pixels = new int[screenWidth*screenHeight];

		if(darkness == 2)
		{
			for(int i=pixels.length-1;i>=0;i--)
				pixels[i] = 0x40000000;
		}else if(darkness == 4)
		{
			for(int i=pixels.length-1;i>=0;i--)
				pixels[i] = 0x80000000;
		}else if(darkness == 6)
		{
			for(int i=pixels.length-1;i>=0;i--)
				pixels[i] = 0xc0000000;
		}else if(darkness == 8)
		{
			for(int i=pixels.length-1;i>=0;i--)
				pixels[i] = 0xff000000;
		}
		
		if(pixels!=null)
			g.drawRGB(pixels,0,screenWidth,0,0,screenWidth,screenHeight,true);
	}
	
	/** flashes the whole screen red and white on alternate frames */
	public static void drawFlashOverlay(Graphics g)
	{
		// leadEnemy is used as an index into enemies, so it must stay inside that array while this is
		// drawn.
		if(BattleScreen.enemies[BattleScreen.leadEnemy].state == 6 &&
				 BattleScreen.skillQueued &&
				 GameState.heroes[0].getMoveType()==21)
		{
			if(GameState.frameCounter%2 != 0 )
	    	{
	    		g.setColor(0xff0000);
	    	}else
	    	{
	    		// setColor uses only the low 24 bits, so this is white.
	    		g.setColor(0xffffffff);
	    	}
	    	g.fillRect(0,0,GameState.screenWidth,GameState.screenHeight);
		}
	}
	
}
