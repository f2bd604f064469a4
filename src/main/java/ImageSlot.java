import javax.microedition.lcdui.Image;

/**
 * One entry of a map's object layer: its kind, and for kind 0 an image with its flip mode and
 * map position. All fields are package-private.
 */
final class ImageSlot
{
	/** the image, loaded only for kind 0 */
	Image image;
	/** entry kind; only kind 0 is an image */
	int kind = 0;
	/** flip mode 0..3 */
	int transform = 0;
	/** image number, which also names the image file */
	int imageId = 0;
	/** map x of the left edge */
	int x = 0;
	/** map y of the bottom edge */
	int y = 0;
	
	ImageSlot(TileMap parent)
	{
		
	}
}
