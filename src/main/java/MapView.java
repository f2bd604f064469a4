/*
 * Keeps a screen-sized off-screen image as a wrap-around copy of the map so that scrolling redraws
 * only the newly exposed strips. scrollTo shifts offsetX and offsetY, the buffer point shown at
 * the screen's top-left, and has map.drawLayer fill the strips that came into view. drawRegion
 * then copies pieces of the buffer to the screen. The first call, a jump of a full screen or more,
 * and a step that crosses the buffer seam part-way all redraw everything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView{
	static MapView instance;
	TileMap map;
	public Image buffer = null;
	public Graphics bufferGraphics;
	private int lastX;
	private int lastY;
	short offsetX = 0;
	short offsetY = 0;
	short width;
	short height;
	boolean firstDraw = true;
	private boolean needsFullRedraw = false;
	private int deltaX = 0;
	private int deltaY = 0;

	MapView() {
	}

	public final void scrollTo(int x,int y)
    {
        if(firstDraw)
        {
            redrawAll(x,y);
            firstDraw = false;
            return;
        }
        if(x == lastX && y == lastY)
            return;
        // Positive means the camera moved left or up: lastX 100 to x 92 gives 8.
        deltaX = lastX - x;
        deltaY = lastY - y;
        if(abs(deltaX) >= width || abs(deltaY) >= height)
        {
            redrawAll(x,y);
            return;
        }
        // Moving right 8 from offsetX 0 gives 8, and the new right-hand strip goes into buffer
        // columns 0..7.
        offsetX= wrapOffset(offsetX, deltaX, width);
        offsetY= wrapOffset(offsetY, deltaY, height);
        if(needsFullRedraw)
        {
            redrawAll(x,y);
            needsFullRedraw= false;
            return;
        }
        if(deltaX < 0)
        {
            map.drawLayer(bufferGraphics,
					x + width + deltaX,
					y,
					-deltaX,
					height - offsetY,
					offsetX + deltaX,
					offsetY);
            // A non-zero offsetY splits the buffer column at its vertical seam, so the lower map
            // part goes into buffer rows 0..offsetY.
            if(offsetY != 0)
                map.drawLayer(bufferGraphics,
								x + width + deltaX,
								y + height - offsetY,
								-deltaX,
								offsetY,
								offsetX + deltaX,
								0);
		}
		else if(deltaX > 0)
        {
            map.drawLayer(bufferGraphics,x,y,deltaX,height - offsetY,offsetX,offsetY);
            if(offsetY != 0)
                map.drawLayer(bufferGraphics,x,y + height - offsetY,deltaX,offsetY,offsetX,0);
		}
		if(deltaY < 0)
        {
            map.drawLayer(bufferGraphics,
							x,
							y + height + deltaY,
							width - offsetX,
							-deltaY,
							offsetX,
							offsetY + deltaY);
            if(offsetX != 0)
                map.drawLayer(bufferGraphics,
								x + width - offsetX,
								y + height + deltaY,
								offsetX,
								-deltaY,
								0,
								offsetY + deltaY);
		}
		else if(deltaY > 0)
        {
            map.drawLayer(bufferGraphics,x,y,width - offsetX,deltaY,offsetX,offsetY);
            if(offsetX != 0)
                map.drawLayer(bufferGraphics,x + width - offsetX,y,offsetX,deltaY,0,offsetY);
		}
		lastX = x;
		lastY = y;
	}

	private void redrawAll(int x,int y)
    {
        offsetY = 0;
        offsetX = 0;
		map.drawLayer(bufferGraphics,x,y,width,height,0,0);
		lastX = x;
		lastY = y;
	}

	private short wrapOffset(short current,int delta,short size)
    {
        // A result equal to size is kept and wraps only on the next step; leaving 0..size from a
        // start that is not an edge, e.g. current 4 moving left 8, flags a full redraw.
        short offset = (short)(current - delta);
        if(offset > size)
        {
            if(offset + delta == size)
                offset -= size;
            else
                needsFullRedraw = true;
        } else
        if(offset < 0)
            if(offset + delta == 0)
                offset += size;
            else
                needsFullRedraw = true;
        return offset;
    }

	private static int abs(int value)
    {
        if(value >= 0)
            return value;
        else
            return -value;
    }

	public final void drawRegion(Graphics g,int srcX,int srcY,int w,int h,int destX,int destY)
    {
        g.setClip(destX,destY,w,h);
        g.drawImage(buffer,destX - srcX,destY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0,0,width,height);
    }
}
