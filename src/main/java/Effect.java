import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * A map thing (gate, chest or switch) that draws one of two images and keeps
 * its state in GameState's bit fields.
 */
public final class Effect extends Walker
{

	/** the thing's data row: type, id, tile row and column, then type-specific values */
	public short[] data;
	public static Image boxImage=null,boxOpenImage=null;

	
	public final void paint(Graphics g)
	{
		// Nothing is drawn unless shown is set and characterType is 5.
		if(!shown) return;
		switch(characterType)
		{
			case 5:
				// The clip limits drawing to the 22 by 24 cell at the on-screen position. The
				// full-screen clip is restored after it.
				g.setClip(pixelX-TileMap.cameraX,pixelY-TileMap.cameraY,
						22,24);
				switch(moveType)
				{
				// chest not yet opened
				case 0:
					g.drawImage(boxImage,
							pixelX-TileMap.cameraX,pixelY-TileMap.cameraY,0);
					break;
				// chest opened
				case 1:
					g.drawImage(boxOpenImage,
							pixelX-TileMap.cameraX,pixelY-TileMap.cameraY,0);
					break;
				}
				g.setClip(0,0,GameState.screenWidth,GameState.screenHeight);
		}
	}

	/** reads a stored value of the given type and id.
	 *  types 4 and 6 are stored with size 2, the others with size 1.
	 */
	public static long queryValue(int type, int id)
	{
		// Types 4 and 6 use size 2, and types 0 to 3, 5 and 7 to 9 use size 1. Any other type
		// reads as 0 and is never stored. storeValue must use the same size for each type.
		switch(type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 7:
		case 8:
		case 9:
			return GameState.instance.getBitField(type,id,1);
		case 4:
		case 6:
			return GameState.instance.getBitField(type,id,2);
		}
		return 0;
	}
	/** stores a value of the given type and id.
	 *  types 4 and 6 are stored with size 2, the others with size 1.
	 */
	public static void storeValue(int type, int id, int value)
	{
		switch(type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 7:
		case 8:
		case 9:
			GameState.instance.setBitField(type, id, value, 1);
			break;
		case 4:
		case 6:
			GameState.instance.setBitField(type, id, value, 2);
			break;
		}
	}
	


	/** sets the tile position and the matching pixel position */
	public final void setTilePosition(int tileY, int tileX)
	{
		this.tileX=tileX;
		this.tileY=tileY;
		// The parameters are in y, x order. Example: tile 3 with 16-pixel tiles is pixel 48.
		pixelX = (TileMap.tileWidth*this.tileX);
		pixelY = (TileMap.tileHeight*this.tileY);
	}
}
