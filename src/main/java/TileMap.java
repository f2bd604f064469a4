/*
 * Loads a level and draws it. loadMap picks a tileset number from the level id, reads the binary
 * map into layers, cuts the tile sheet into tile images and records the first tile layer as the
 * static mainLayer. paint builds or reuses the shared MapView, scrolls it to the static camera,
 * copies its wrapped buffer to the screen, then draws trigger arrows and interleaves object-layer
 * images with actors by depth. drawLayer is what MapView calls to render mainLayer tiles into its
 * buffer, and the walkability helpers read the type-2 collision layer. Camera, tile size and
 * mainLayer are static, shared by all instances.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap{
	private static TileMap instance = null;
	/**
	 * Tile size in pixels; loadMapFile overwrites both from the map header, so they are 16 only
	 * until the first map loads.
	 */
	public static short tileWidth = 16;
	public static short tileHeight = 16;
	private short frameCount;
	private short[] frameIds;
	private short tileIdCount;
	private short[] tileIds;
	private short layerCount;
	private MapLayer[] layers;
	private Image[] tileImages;
	private Hashtable imageCache = new Hashtable();
	private String mapFolder;
	public static int tilesetId = -1;
	private static Animation arrow0 = null;
	private static Animation arrow2 = null;
	private static Animation arrow3 = null;
	private static Animation arrow1 = null;
	private SpriteData arrowSheet;
	private Image[] arrowFrames;
	public MapView scroller;
	/**
	 * Copied from GameState when this class initialises, so later changes to those GameState
	 * fields are not seen here.
	 */
	private static short screenWidth = GameState.screenWidth;
	private static short screenHeight = GameState.screenHeight;
	/**
	 * Map pixel at the screen's top-left, set by centerCamera and read by paint, drawObject and
	 * the arrow positions.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int tileCol, tileRow;
	private static MapLayer mainLayer;
	/**
	 * Scratch state written only by drawLayer.
	 */
	private int currentTile = 0;
	private int column = 0;
	private int row = 0;
	private int startCol = 0;
	private int endCol = 0;
	private int startRow = 0;
	private int endRow = 0;

	public TileMap(){
	}

	public static TileMap getInstance()
	{
		if(instance == null){
			instance = new TileMap();
		}
		return instance;
	}

	public final void loadMap(short levelId) {
		// A levelId not listed here leaves tilesetId as it was, which is -1 before any map has
		// loaded, so the folder and sheet paths come from the earlier map.
		switch (levelId) {
			case 0:
				tilesetId = 0;
				break;
			case 1:
			case 4:
				tilesetId = 1;
				break;
			case 23:
			case 24:
				tilesetId = 4;
				break;
			case 2:
			case 3:
			case 13:
				tilesetId = 3;
				break;
		}
		// mapFolder must be set before loadMapFile because readObjectLayer loads object images
		// from this folder.
		mapFolder = (new StringBuffer()).append("/map_").append(tilesetId).toString();
		loadMapFile((new StringBuffer()).append("/map_").append(levelId).append(".map").toString());
		// Level 0 takes its tile sheet from a fixed path instead of the one named by tilesetId.
		if (levelId == 0) {
			loadTileImages("/distimage/map_10.gxz");
		} else {
			loadTileImages((new StringBuffer()).append("/distimage/map_").append(tilesetId).append(".gxz").toString());
		}
		// Runs last because it scans the layers that loadMapFile just replaced; a map with no
		// type-0 layer keeps the previous mainLayer.
		selectMainLayer();
	}

	private void loadTileImages(String path) {
		Image sheet = CollisionUtil.loadImage(path);
		tileImages = null;
		// The sheet is one row of tiles taken from its top edge, and a partial tile at the right
		// is dropped: a 100-pixel sheet with 16-pixel tiles yields 6. This relies on tileWidth and
		// tileHeight already read by loadMapFile.
		int count = sheet.getWidth() / tileWidth;
		tileImages = new Image[count];
		for (int index = 0; index < count; index++) {
			tileImages[index] = Image.createImage(sheet, index * tileWidth, 0, tileWidth, tileHeight, 0);
		}
	}

	private void loadMapFile(String path)
    {
        DataInputStream stream = null;
        
        try
        {
            // Clears the previous map's arrays and image cache first, since object images are
            // cached by bare file name and a new folder may hold different files under the same
            // names.
            frameIds = null;
            tileIds = null;
        	layers = null;
            imageCache.clear();
            Object inst = new Object();
            InputStream in = inst.getClass().getResourceAsStream(path);
            stream = new DataInputStream(in);
            // Header: a string and two shorts are skipped, then tile width and height, then one
            // more skipped short.
            stream.readUTF();
            stream.readShort();
            stream.readShort();
            tileWidth = stream.readShort();
            tileHeight = stream.readShort();
            stream.readShort();
            // Next come a counted list of frame ids and a counted list of tile ids, each a short
            // count followed by that many shorts.
            frameCount = stream.readShort();
            frameIds = new short[frameCount];
            for(int i = 0; i < frameCount; i++)
                frameIds[i] = stream.readShort();
            
            tileIdCount = stream.readShort();
            tileIds = new short[tileIdCount];
            for(int j = 0; j < tileIdCount; j++)
                tileIds[j] = stream.readShort();
            
            layerCount = stream.readShort();
            layers = new MapLayer[layerCount];
            for(int k = 0; k < layerCount; k++)
            {
                // Each layer is a type byte then a body whose layout depends on the type; for a
                // type outside 0..3 no body is read.
                layers[k] = new MapLayer(this);
                layers[k].type = stream.readByte();
                switch (layers[k].type) {
                	case 0: 
						readTileLayer(stream, layers[k]);
						break;
					case 1:
						readObjectLayer(stream, layers[k]);
						break;
					case 2:
						readCollisionLayer(stream, layers[k]);
						break;
					case 3:
						readAnimLayer(stream, layers[k]);
						break;
                }
            }
            stream.close();
        }
        catch(Exception e)
        {
            // Any read error is printed and swallowed, leaving the fields holding whatever was
            // read before it.
            e.printStackTrace();
        }
    }
	public final void paint(Graphics g){
		// The arrow sheet is loaded once, on the first paint, and kept for later maps.
		if(arrowSheet == null){
			arrowSheet = SpriteData.load("/jiantou0.ct");
			arrowFrames = SpriteData.loadImages(arrowSheet,"jiantou0","jiantou0");
		}
		
		if(scroller == null){
			// MapView is a shared singleton: its buffer, size and map link are set once, and
			// firstDraw makes the first scrollTo redraw everything.
			if(MapView.instance == null){
				MapView.instance = new MapView();
				MapView.instance.buffer = Image.createImage(screenWidth,screenHeight);
				MapView.instance.map = this;
				MapView.instance.width = screenWidth;
				MapView.instance.height = screenHeight;
				MapView.instance.bufferGraphics = MapView.instance.buffer.getGraphics();
				MapView.instance.firstDraw = true;
			}
			scroller = MapView.instance;
		}
		// scrollTo must run before the copies so offsetX and offsetY describe the current camera.
		scroller.scrollTo(cameraX, cameraY);
		// The four copies undo the wrap: buffer column c shows at screen (c - offsetX) mod width.
		// With width 240 and offsetX 8, buffer 8..239 goes to screen 0..231 and buffer 0..7 to
		// 232..239; rows work the same way.
		scroller.drawRegion(g,0,0,scroller.offsetX,scroller.offsetY,scroller.width - scroller.offsetX,scroller.height - scroller.offsetY);
		scroller.drawRegion(g,scroller.offsetX,0,scroller.width - scroller.offsetX,scroller.offsetY,0,scroller.height - scroller.offsetY);
		scroller.drawRegion(g,0,scroller.offsetY,scroller.offsetX,scroller.height - scroller.offsetY,scroller.width - scroller.offsetX,0);
		scroller.drawRegion(g,scroller.offsetX,scroller.offsetY,scroller.width - scroller.offsetX,scroller.height - scroller.offsetY,0,0);
		// drawRegion leaves the clip at the view size; this resets it to the screen for the
		// overlays.
		g.setClip(0,0,screenWidth,screenHeight);
		// Column 11 of each trigger row selects one of four arrow kinds, and any other value draws
		// nothing. Columns 3 and 4 are shifted left by 4, i.e. multiplied by 16, to get map
		// pixels.
		for(int index = GameState.instance.triggers.length - 1; index >= 0; index--){
			switch(GameState.instance.triggers[index][11]){
				case 0:
					// Each arrow Animation is built once on first use and held in a static field,
					// so all instances share it. Kinds 0 and 2 play animation 0 and kinds 1 and 3
					// play animation 1, differing in pixel offsets and drawAlways flags.
					if(arrow0 == null){
						arrow0 = new Animation();
						arrow0.data = arrowSheet;
						arrow0.frames = arrowFrames;
						arrow0.setAnimation((short)0);
					}
					arrow0.drawAlways(g,(GameState.instance.triggers[index][3] << 4) - cameraX + 12,(GameState.instance.triggers[index][4] << 4) - cameraY + 12,false,true,false);
					break;
				case 1:
					if(arrow1 == null){
						arrow1 = new Animation();
						arrow1.data = arrowSheet;
						arrow1.frames = arrowFrames;
						arrow1.setAnimation((short)1);
					}
					arrow1.drawAlways(g,(GameState.instance.triggers[index][3] << 4) - cameraX - 12,(GameState.instance.triggers[index][4] << 4) - cameraY - 12,true,false,false);
					break;
				case 2:
					if(arrow2 == null){
						arrow2 = new Animation();
						arrow2.data = arrowSheet;
						arrow2.frames = arrowFrames;
						arrow2.setAnimation((short)0);
					}
					arrow2.drawAlways(g,(GameState.instance.triggers[index][3] << 4) - cameraX + 12,(GameState.instance.triggers[index][4] << 4) - cameraY,false,false,false);
					break;
				case 3:
					if(arrow3 == null){
						arrow3 = new Animation();
						arrow3.data = arrowSheet;
						arrow3.frames = arrowFrames;
						arrow3.setAnimation((short)1);
					}
					arrow3.drawAlways(g,(GameState.instance.triggers[index][3] << 4) - cameraX + 16,(GameState.instance.triggers[index][4] << 4) - cameraY - 12,false,false,false);
					break;
				default:
					break;
			}
		}
		MapLayer objectLayer = getLayer(1);
		// objects and actors are both depth-sorted; interleave them while drawing
		short actorIndex = (short)(GameState.instance.actors.length - 1);
		short objectIndex = 0;
		// Merge rule: objects must be sorted by bottom y, then by x. Actors are consumed from the
		// last index down. An object goes first when it sits above the actor's pixelY, or on the
		// same line at or left of its pixelX.
		while(objectIndex < objectLayer.objectCount){
			if(actorIndex < 0){
				drawObject(g,objectLayer.objects[objectIndex]);
				objectIndex++;
				continue;
			}
			if(objectLayer.objects[objectIndex].y < GameState.instance.actors[actorIndex].pixelY){
				drawObject(g,objectLayer.objects[objectIndex]);
				objectIndex++;
				continue;
			}
			if(objectLayer.objects[objectIndex].y == GameState.instance.actors[actorIndex].pixelY &&
			objectLayer.objects[objectIndex].x <= GameState.instance.actors[actorIndex].pixelX){
				drawObject(g,objectLayer.objects[objectIndex]);
				objectIndex++;
				continue;
			}
			GameState.instance.actors[actorIndex].paint(g);
			actorIndex--;
		}
		// Once every object is drawn, the actors left, from actorIndex down to 0, are painted
		// last.
		if(actorIndex >= 0){
			for(short remaining = actorIndex; remaining >= 0; remaining--){
				GameState.instance.actors[remaining].paint(g);
			}
		}
	}

	private void readObjectLayer(DataInputStream stream,MapLayer layer)
    {
        try
        {
            // Layout: a short count, then per entry a kind short, an image number short for kind 0
            // only, and transform, x and y shorts.
            layer.objectCount = stream.readShort();
            layer.objects = new ImageSlot[layer.objectCount];
            for(int i = 0; i < layer.objectCount; i++)
            {
                layer.objects[i] = new ImageSlot(this);
                layer.objects[i].kind = stream.readShort();
                // Only entries of kind 0 carry an image. The other entries read just the three
                // shorts below and keep no image.
                if(layer.objects[i].kind == 0)
                {
                    // imageId is the image number, which also names the file.
                    layer.objects[i].imageId = stream.readShort();
                    // images are cached by file name, shared across the map folder
                    String name = (new StringBuffer()).append(layer.objects[i].imageId).append(".gxz").toString();
                    Image image;
                    if(imageCache.containsKey(name))
                    {
                        image = (Image)imageCache.get(name);
                    } else
                    {
                        image = CollisionUtil.loadImage((new StringBuffer()).append(mapFolder).append("/").append(name).toString());
                        imageCache.put(name, image);
                    }
                    layer.objects[i].image = image;
                }
                // For kind 0, transform is the flip mode (0..3), x is the left edge and y the
                // bottom edge, all in map pixels.
                layer.objects[i].transform = stream.readShort();
                layer.objects[i].x = stream.readShort();
                layer.objects[i].y = stream.readShort();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Draws only kind 0 entries, anchored bottom-left at their map position minus the camera. A
	 * mode outside 0..3 draws nothing.
	 */
	private static void drawObject(Graphics g,ImageSlot slot){
		if(slot.kind == 0){
			switch(slot.transform){
				case 0:
					g.drawImage(slot.image,
					slot.x - cameraX,
					slot.y - cameraY,
					Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 1:
					CollisionUtil.drawTransformed(g,
					slot.image,
					slot.x - cameraX,
					slot.y - cameraY,
					Graphics.BOTTOM | Graphics.LEFT,
					Sprite.TRANS_MIRROR);
					break;
				case 2:
					CollisionUtil.drawTransformed(g,
					slot.image,
					slot.x - cameraX,
					slot.y - cameraY,
					Graphics.BOTTOM | Graphics.LEFT,
					Sprite.TRANS_MIRROR_ROT180);
					break;
				case 3:
					CollisionUtil.drawTransformed(g,
					slot.image,
					slot.x - cameraX,
					slot.y - cameraY,
					Graphics.BOTTOM | Graphics.LEFT,
					Sprite.TRANS_ROT180);
					break;
				}
		}
	}

	private static void readTileLayer(DataInputStream stream,MapLayer layer)
    {
        try
        {
            // Layout: rows and cols, two skipped shorts, then rows times cols cells in row-major
            // order, each a short tile number and a byte flip mode.
            layer.rows = stream.readShort();
            layer.cols = stream.readShort();
            stream.readShort();
            stream.readShort();
            layer.tileGrid = new int[layer.rows][layer.cols];
            layer.flagGrid = new int[layer.rows][layer.cols];
            for(int i = 0; i < layer.rows; i++)
            {
                for(int j = 0; j < layer.cols; j++)
                {
                    // Stored tile numbers start at 1; subtracting 1 turns a stored 0 into -1,
                    // which drawLayer skips as an empty cell. The flip mode uses the same 0..3
                    // codes as drawObject.
                    layer.tileGrid[i][j] = stream.readShort() - 1;
                    layer.flagGrid[i][j] = stream.readByte();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	private static void readCollisionLayer(DataInputStream stream,MapLayer layer)
    {
        try
        {
            // Same head as a tile layer but with four skipped shorts; cells are bare shorts with
            // no flag byte.
            layer.rows = stream.readShort();
            layer.cols = stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            // Cells are shifted by -1 as well: a stored 1 becomes 0, which blocks. A stored 0
            // becomes -1, which isWalkableCell counts as walkable because it is non-zero.
            layer.collisionGrid = new int[layer.rows][layer.cols];
            for(int i = 0; i < layer.rows; i++)
            {
                for(int j = 0; j < layer.cols; j++)
                    layer.collisionGrid[i][j] = stream.readShort() - 1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	private static void readAnimLayer(DataInputStream stream,MapLayer layer)
    {
        try
        {
            // objectCount here holds the number of animation entries.
            layer.objectCount = stream.readShort();
            layer.animGrid = new int[layer.objectCount][];
            int i = 0;
            int j = 0;
            int k = 0;
            for(int l = 0; l < layer.objectCount; l++)
            {
                // Each entry starts with a short id and a boolean. If true, a short count n
                // follows, then n groups of four shorts, stored as [id, n, then the 4n values], so
                // n = 3 gives an array of 14. If false, one short is read and discarded and the
                // entry is [id, 0].
                i = stream.readShort();
                if(stream.readBoolean())
                {
                    j = stream.readShort();
                    layer.animGrid[l] = new int[2 + (j << 2)];
                    layer.animGrid[l][0] = i;
                    layer.animGrid[l][1] = j;
                    for(int j1 = 2; j1 < 2 + (j << 2); j1 += 4)
                    {
                        layer.animGrid[l][j1] = stream.readShort();
                        layer.animGrid[l][j1 + 1] = stream.readShort();
                        layer.animGrid[l][j1 + 2] = stream.readShort();
                        layer.animGrid[l][j1 + 3] = stream.readShort();
                    }
                } else
                {
                    k = stream.readShort();
                    layer.animGrid[l] = new int[2];
                    layer.animGrid[l][0] = i;
                    layer.animGrid[l][1] = 0;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	public static MapLayer getMainLayer()
    {
        return mainLayer;
    }

	private void selectMainLayer()
    {
        // Takes the first type-0 layer and stores it in the static field that drawLayer and
        // centerCamera read.
        for(int i = 0; i < layerCount; i++)
        {
            if(layers[i].type == 0)
            {
                mainLayer = layers[i];
                break;
            }
        }

    }

	public final MapLayer getLayer(int type)
    {
        MapLayer r = null;
        // The loop does not stop at a match, so with several layers of one type this returns the
        // last one, unlike selectMainLayer; it returns null if none match.
        for(int i = 0; i < layers.length; i++)
        {
            if(layers[i].type == type)
                r = layers[i];
        }

        return r;
    }

	public final void drawLayer(Graphics g,int mapX,int mapY,int width,int height,int destX,int destY)
    {
        // Covers the map rectangle with whole tiles, end index included, then clamps to mainLayer.
        // With mapX 40, width 240 and 16-pixel tiles, columns 2 to 17 are drawn, the first at
        // destX - 8 so map pixel 40 lands at destX; column 17 reaches past the rectangle and is
        // trimmed by the clip.
        startCol = mapX / tileWidth;
        endCol = (mapX + width) / tileWidth;
        startRow = mapY/ tileHeight;
        endRow = (mapY + height) / tileHeight;
        if(startCol < 0)
            startCol = 0;
        if(endCol >= mainLayer.cols)
            endCol = mainLayer.cols - 1;
        if(startRow < 0)
            startRow = 0;
        if(endRow >= mainLayer.rows)
            endRow = mainLayer.rows - 1;
        column = 0;
        row = 0;
        // The clip and background fill keep drawing inside the destination rectangle, and cells
        // with tile -1 show the fill colour. The clip is still set to this rectangle on return.
        g.setClip(destX, destY, width, height);
        g.setColor(0x72cdf1);
        g.fillRect(destX,destY,width,height);
        for(int i = startRow; i <= endRow; i++)
        {
            // column and row count tiles from startCol and startRow, placing each tile relative to
            // destX and destY.
            column = 0;
            for(int j = startCol; j <= endCol; j++)
            {
                currentTile = (short)mainLayer.tileGrid[i][j];
                if(currentTile >= 0)
                {
                    // A flag outside 0..3 draws nothing for that cell.
                    switch(mainLayer.flagGrid[i][j])
                    {
                    case 0:
                         g.drawImage(tileImages[currentTile], destX + column * tileWidth - mapX % tileWidth, destY + row * tileHeight - mapY % tileHeight,0);
                        break;

                    case 1:
                        CollisionUtil.drawTransformed(g,tileImages[currentTile],destX + column * tileWidth - mapX % tileWidth, destY + row * tileHeight - mapY % tileHeight,Graphics.TOP | Graphics.LEFT,Sprite.TRANS_MIRROR);
                        break;

                    case 2:
                         CollisionUtil.drawTransformed(g,tileImages[currentTile], destX + column * tileWidth - mapX % tileWidth, destY + row * tileHeight - mapY % tileHeight,Graphics.TOP | Graphics.LEFT,Sprite.TRANS_MIRROR_ROT180);
                        break;

                    case 3:
                         CollisionUtil.drawTransformed(g, tileImages[currentTile], destX + column * tileWidth - mapX % tileWidth, destY + row * tileHeight - mapY % tileHeight,Graphics.TOP | Graphics.LEFT,Sprite.TRANS_ROT180);
                        break;
                    }
                }
                column++;
            }

            row++;
        }
    }

	public static void centerCamera(int x,int y)
    {
        // Keeps the view inside the map horizontally. For a 240-pixel screen and an 800-pixel map,
        // x 100 gives 0, x 700 gives 560 and x 400 gives 280. The vertical axis follows the same
        // rule.
        if(x <= screenWidth >> 1)
            cameraX = 0;
        else
        if(x >= mainLayer.cols * tileWidth - (screenWidth >> 1))
            cameraX = mainLayer.cols * tileWidth - screenWidth;
        else
            cameraX = x - (screenWidth >> 1);
        if(y <= screenHeight >> 1)
        {
            cameraY = 0;
            // Every branch also updates tileCol and tileRow, the tile under the camera's top-left
            // corner.
            tileCol = cameraX / tileWidth;
            tileRow = cameraY / tileHeight;
            return;
        }
        if(y >= mainLayer.rows * tileHeight - (screenHeight >> 1))
        {
            cameraY = mainLayer.rows * tileHeight - screenHeight;
            tileCol = cameraX / tileWidth;
            tileRow = cameraY / tileHeight;
            return;
        } else
        {
            cameraY = y - (screenHeight >> 1);
            tileCol = cameraX / tileWidth;
            tileRow = cameraY / tileHeight;
            return;
        }
    }

	/**
	 * Integer division truncates toward zero, so pixels -1..-15 map to column 0. isWalkableAt
	 * rejects negative values for this reason.
	 */
	public static int pixelToColumn(int x)
    {
        return x / tileWidth;
    }

	/**
	 * Truncates toward zero in the same way as pixelToColumn.
	 */
	public static int pixelToRow(int y)
    {
        return y / tileHeight;
    }

	public final boolean isWalkableAt(int x,int y)
    {
        // Negative pixels are rejected here because truncating division would map them to row or
        // column 0.
        if(x < 0 || y < 0)
            return false;
        return isWalkableCell(y / tileHeight, x / tileWidth);
    }

	public final boolean isWalkableCell(int row,int col)
    {
        // Bounds come from the size of the type-0 layer that getLayer returns, while the cell is
        // read from the type-2 layer. Any non-zero cell, including the -1 left by a stored 0, is
        // walkable, and a zero cell blocks.
        if(col < getLayer(0).cols && row < getLayer(0).rows && col >= 0 && row >= 0)
        {
            int i = getLayer(2).collisionGrid[row][col];
            if(i != 0)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

	public final void blockCell(int row,int col,short unused){
		// Writing 0 makes the cell blocked for isWalkableCell. The third parameter is not used,
		// and cells outside the collision layer are ignored.
		if(col < getLayer(2).cols && row < getLayer(2).rows && col >= 0 && row >= 0){
			getLayer(2).collisionGrid[row][col] = 0;
		}
	}

	public static boolean rectsOverlap(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2)
    {
        // Strict comparisons mean rectangles that only share an edge do not overlap: (0,0,10,10)
        // and (10,0,5,5) give false. Any width or height of zero or below also gives false.
        if(w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1)
            if(y1 < y2 + h2 && y2 < y1 + h1)
                return true;
      
        return false;
    }

	public static void loadMapGrid(String path)
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            // Layout: rows and cols as shorts, then rows times cols shorts in row-major order,
            // replacing GameState.instance.triggers. paint reads columns 3, 4 and 11 of each row.
            short rows = stream.readShort();
            short cols = stream.readShort();
            GameState.instance.triggers = new short[rows][cols];
            for(int i = 0; i < rows; i++)
            {
                for(int j = 0; j < cols; j++)
                    GameState.instance.triggers[i][j] = stream.readShort();
            }

            stream.close();
            System.gc();
        }
        catch(Exception e)
        {
            // Errors are printed and swallowed; triggers may keep the old table or hold a partly
            // read one.
            e.printStackTrace();
        }
    }
}
