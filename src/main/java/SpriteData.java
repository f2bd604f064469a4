/*
 * Loads a sprite from a binary resource and draws its frames. load reads, in order, a header
 * string, a frame table of seven shorts per frame, part lists, and animation sequences with their
 * delays and box lists. loadImages then loads one image per frame, stores each image's real size
 * and sets loaded, which makes drawFrame draw whole images instead of regions cut from shared
 * source images. drawFrame turns a part-list index, usually taken from sequences, into placed and
 * transformed draws.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteData
{
	/**
	 * Number of entries in the frame table; loadImages loads this many images.
	 */
	private int frameCount;
	/**
	 * Seven shorts per frame, at frame position times 7: source image index, source x, source y,
	 * width, height, anchor x, anchor y.
	 */
	private short[] frameData;
	private byte format;
	private short[][] partData;
	/**
	 * Frame id for each table position, in file order; loadImages builds file names from it.
	 */
	private short[] originalIds;
	/**
	 * Set only by loadImages; switches drawFrame from region drawing to whole-image drawing.
	 */
	private boolean loaded;
	/**
	 * After load, maps a frame id to its table position; ids that appear in no frame map to
	 * position 0.
	 */
	private short[] indexLookup; 

	/** the first array is the animation set, the next is the frame and the third is the
	 * box list (0 attack boxes, 1 body boxes), each an array of shorts, four values per box */
	public short[][][][] frameParts;
	/** frame sequence to use for each animation set
	 * this array will be referenced by the animation */
	public short[][] sequences;
	/**
	 * Per-frame delay, read as an unsigned byte; Animation moves on only when its timer exceeds
	 * it, so a delay of 3 shows the frame for 4 ticks.
	 */
	public short[][] sequenceDelays;

	/**
	 * Returns null if the header differs or any read fails, including a missing resource.
	 */
	public static SpriteData load(String path)
	{
	    SpriteData data = new SpriteData();

	    try
	    {
	        DataInputStream dis;
        	// Class.getResourceAsStream resolves names without a leading slash against String's
        	// package, so callers pass absolute paths.
        	dis = new DataInputStream(path.getClass().getResourceAsStream(path));
	        String version = dis.readUTF();
	        // Rejects any file whose header string differs; the stream is closed before returning
	        // null.
	        if (!version.equals("CartoonEditV1.0.0"))
	        {
	             dis.close();
	             return null;
	        }
	        
	        // *** reading editor version *** //
	        dis.readByte();
	        
	        // *** Reading Frame Data *** //
	        int frameNum = dis.readShort();
	        // The format decides how the two anchor slots of each frame are filled below.
	        data.format = dis.readByte();
	        data.frameCount = frameNum;
	        data.indexLookup = new short[frameNum];
	        data.frameData = new short[frameNum*7];
	        // Chooses between short and unsigned-byte frame ids; the per-frame data after the id
	        // is the same.
	        boolean shortIds = dis.readBoolean();
	        int index=0;
	        if (shortIds)
	        {
	            short frameId;
	            for(int i=0; i<frameNum; i++)
	            {
	                frameId = dis.readShort();
	                data.indexLookup[i] = frameId;

	                // source image index, source x, source y, width, height
	                data.frameData[index++] = (short)(dis.readByte()&0xff);
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                // Formats 0 and 5 read the anchor; format 2 copies width into anchor x; format
	                // 3 falls through to also copy height into anchor y; format 4 copies only
	                // height; others leave the anchor at 0.
	                switch(data.format)
	                {
	                case 0: case 5:
	                    data.frameData[index] = dis.readShort();
	                    data.frameData[index+1] = dis.readShort();
	                    break;
	                case 2:
	                    data.frameData[index] = data.frameData[index-2];
	                    break;
	                case 3:
	                    data.frameData[index] = data.frameData[index-2];
	                case 4:
	                    data.frameData[index+1] = data.frameData[index-1];
	                    break;
	                default:
	                }
	                // every frame takes 7 entries
	                index += 2;
	            }
	        }
	        else
	        {
	            short frameId;
	            for(int i=0; i<frameNum; i++)
	            {
	                frameId = (short)(dis.readByte()&0xff);
	                data.indexLookup[i] = frameId;

	                // source image index, source x, source y, width, height
	                data.frameData[index++] = (short)(dis.readByte()&0xff);
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                data.frameData[index++] = dis.readShort();
	                switch(data.format)
	                {
	                case 0: case 5:
	                    data.frameData[index] = dis.readShort();
	                    data.frameData[index+1] = dis.readShort();
	                    break;
	                case 2:
	                    data.frameData[index] = data.frameData[index-2];
	                    break;
	                case 3:
	                    data.frameData[index] = data.frameData[index-2];
	                case 4:
	                    data.frameData[index+1] = data.frameData[index-1];
	                    break;
	                default:
	                }
	                // every frame takes 7 entries
	                index += 2;
	            }
	        }

	        // *** Reading Part Data *** //
	        // how many parts? 
	        int partNum = dis.readShort();
	        data.partData=new short[partNum][];
	        for(int i=0; i<partNum; i++)
	        {
	            // Each stored count is in groups of four values, so 3 in the file means 12 shorts.
	            int length = dis.readShort()*4;
	            data.partData[i] = new short[length];
	            for(int j=0; j<length; j+=4)
	            {
	                // Per part: transform code as an unsigned byte, frame id, then x and y
	                // offsets, as drawFrame reads them.
	                data.partData[i][j] = (short)(dis.readByte()&0xff);
	                data.partData[i][j+1] = dis.readShort();
	                data.partData[i][j+2] = dis.readShort();
	                data.partData[i][j+3] = dis.readShort();
	            }
	        }

	        // *** Reading Sequence *** //
	        // how many sequence? 
	        int seqNum = dis.readShort();
	        // The three arrays share the animation index, then the frame index.
	        data.sequences = new short[seqNum][];
	        data.sequenceDelays = new short[seqNum][];
	        data.frameParts = new short[seqNum][][][];

	        for(int anim=0; anim<seqNum; anim++)
	        {
	            // how many frames in the current sequence?
	            int frameInSeqNum = dis.readShort();
	            data.sequences[anim] = new short[frameInSeqNum];
	            data.sequenceDelays[anim] = new short[frameInSeqNum];
	            data.frameParts[anim] = new short[frameInSeqNum][][];

	            // loop through each frame in the current sequence
	            for(int frame=0; frame<frameInSeqNum; frame++)
	            {
	                short frameId = dis.readShort();
	                // Read unsigned, so delays range 0 to 255.
	                short delay = (short)(dis.readByte()&0xff);
	                data.sequences[anim][frame] = frameId;
	                data.sequenceDelays[anim][frame] = delay;
	                // what's the part's num for this frame?
	                int partNumForFrame = dis.readShort();
	                data.frameParts[anim][frame] = new short[partNumForFrame][];

	                // loop through each part in the current frame
	                for(int part=0; part<partNumForFrame; part++)
	                {
	                    int arrayLength = dis.readShort()*4;
	                    data.frameParts[anim][frame][part] = new short[arrayLength];
	                    for(int k=0; k<arrayLength; k+=4)
	                    {
	                        data.frameParts[anim][frame][part][k] = dis.readShort();
	                        data.frameParts[anim][frame][part][k+1] = dis.readShort();
	                        data.frameParts[anim][frame][part][k+2] = dis.readShort();
	                        data.frameParts[anim][frame][part][k+3] = dis.readShort();
	                    }
	                }
	            }
	        }

	        dis.close();
	        System.gc();
	        
	        // Keeps position-to-id order for loadImages before indexLookup is replaced by the
	        // id-to-position map.
	        data.originalIds = data.indexLookup;
	        data.indexLookup = invertIndex(data.indexLookup);
	        
	        return data;
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	        return null;
	    }
	}

	/**
	 * Loads folder/namePattern-id.png for each frame; for example folder sp, pattern hero and id
	 * 12 give /sp/hero-12.png.
	 */
	public static Image[] loadImages(SpriteData data, String folder, String namePattern)
	{
	    String[] fileNames = new String[data.frameCount];
	    for (int i=0; i<data.frameCount; i++)
	    {
	         fileNames[i] = namePattern+"-"+data.originalIds[i]+".png";
	    }
	    // loads one image per frame
	    Image []images = new Image[fileNames.length];
		for (int i=0; i<fileNames.length; i++)
		{
			images[i] = CollisionUtil.loadImage("/"+folder+"/"+fileNames[i]);
		}

	    for(int i=0; i<data.frameCount; i++)
	    {
	        int index = i*7;
	        // store the real image size of each frame
	        data.frameData[index+3] = (short)images[i].getWidth();
	        data.frameData[index+4] = (short)images[i].getHeight();
	    }
	    
	    // Must run after the sizes are stored, because drawFrame then indexes images by frame
	    // position.
	    data.loaded = true;
	    return images;
	}

	/**
	 * Draws every part of one part list, placing each at x, y plus its offset minus its anchor.
	 */
	public static void drawFrame(Graphics g, Image[] images, SpriteData data, int frame, int x, int y, boolean flipX, boolean flipY)
	{
	    // A frame value of -1 draws nothing.
	    if(frame==-1)
	        return;
	    // The frame value indexes partData directly, not the frame table.
	    short[] parts = data.partData[frame];
	    int  i=0,imgIndex=0,index=0;
	    int tx = 0,ty = 0,spriteTransform=Sprite.TRANS_NONE;
	    for(i=0; i<parts.length; i+=4)
	    {
	        // transform code of the part
	        int transform = parts[i];
	        int subIndex = parts[i+1];
	        // The part names a frame by id; indexLookup converts it to the table position used for
	        // the seven-short record and the image.
	        imgIndex = data.indexLookup[subIndex];
	        index = imgIndex * 7;

	        // get image width and height
	        int partImageW = data.frameData[index+3];
	        int partImageH = data.frameData[index+4];
	        
	        tx = data.frameData[index+5];
	        ty = data.frameData[index+6];

	        // Flips toggle bit 0 (mirror in x) and bit 1 (mirror in y) of the part's own code, so
	        // a mirrored part under flipX draws unmirrored.
	        if(flipX)
	        {
	           transform ^= 1;
	        }
	        if(flipY)
	        {
	           transform ^= 2;
	        }
	        // Codes map to MIDP sprite transforms, and the anchor is moved to the same pixel in
	        // the transformed image; codes 4 to 7 come only from the file.
	        switch(transform)
	        {
	            case 0:
	                spriteTransform = Sprite.TRANS_NONE;
	                break;
	            // Mirroring in x moves the anchor to the other side: width 20 and anchor 4 give 20
	            // - 4 - 1 = 15.
	            case 1: 
	                tx = partImageW - tx - 1;
	                spriteTransform = Sprite.TRANS_MIRROR;
	                break;
	            case 2: 
	                ty = partImageH - ty - 1;
	                spriteTransform = Sprite.TRANS_MIRROR_ROT180;
	                break;
	            case 3: 
	                tx = partImageW - tx - 1; 
	                ty = partImageH - ty - 1; 
	                spriteTransform = Sprite.TRANS_ROT180;
	                break;
	            case 4:
	                int tmp = tx;
	                tx = partImageH - ty - 1;
	                ty = tmp;
	                spriteTransform = Sprite.TRANS_ROT90;
	                break;
	            case 5:
	                int tmp2 = tx;
	                tx = ty;
	                ty = tmp2;
	                spriteTransform = Sprite.TRANS_MIRROR_ROT270;
	                break;
	            case 6:
	                int tmp3 = tx;
	                tx = partImageH - ty - 1;
	                ty = partImageW - tmp3 - 1;
	                spriteTransform = Sprite.TRANS_MIRROR_ROT90;
	                break;
	            case 7:
	                int tmp4 = tx;
	                tx = ty;
	                ty = partImageW - tmp4 - 1;
	                spriteTransform = Sprite.TRANS_ROT270;
	                break;
                default:
			  	  break;
            }
	        
	        // Under a flip the offset is subtracted, so a part 10 pixels right of the origin lands
	        // 10 pixels left of it.
	        int px = flipX? x-parts[i+2]-tx : x+parts[i+2]-tx;
	        int py = flipY? y-parts[i+3]-ty : y+parts[i+3]-ty;
	        // Once loadImages has run, each frame has its own image, indexed by table position;
	        // before that, images holds source sheets and the region is cut out by the stored
	        // source x, y, width and height.
	        if(data.loaded)
	        {
	            CollisionUtil.drawTransformed(g,images[imgIndex],px,py,Graphics.TOP | Graphics.LEFT,spriteTransform);
	        }
	        else
	        {
	             // draw the frame's region out of its source image
	             CollisionUtil.drawRegion(g, images[data.frameData[index]], data.frameData[index+1], data.frameData[index+2], 
	                                  partImageW, partImageH, px, py, spriteTransform);
	        }
	    }
	}
	
	/**
	 * Returns the number of four-value boxes in one box list; a list of 12 shorts gives 3.
	 */
	public static int getPartCount(SpriteData data, int animation, int frame, int part)
	{
	    return (data.frameParts[animation][frame][part].length>>2);
	}
	
	/**
	 * Builds the inverse of a position-to-id array, sized by the largest id plus one.
	 */
	private static short[] invertIndex( short[] array)
	{
		short value =0;
		for ( int i = array.length - 1; i >= 0; --i )
		{
			// The maximum starts at 0, so the result has at least one entry.
			value = array[i] > value ? array[i] : value;
		}
	   
		short[] array2 = new short[value+1];
		for ( short i = 0; i < array.length; ++i )
		{
			// Where an id appears twice, the later position wins; for ids {5, 2} the result has 6
			// entries, with entry 5 = 0, entry 2 = 1 and the rest 0.
			array2[array[i]] = i;
		}
	   
		return array2;
	}
}
