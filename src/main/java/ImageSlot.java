import javax.microedition.lcdui.Image;

/**
 * Holds one image with its index, unrotated offsets and frame size. All fields are
 * package-private.
 */
final class ImageSlot
{
	/** image pool */
	Image image;
	/** the image index */
	int index = 0;
	/** x offset of the image assuming unrotated position */
	int offsetX = 0;
	/** y offset of the image assuming unrotated position */
	int offsetY = 0;
	/** frame width position */
	int frameWidth = 0;
	/** frame height position */
	int frameHeight = 0;
	
	ImageSlot(TileMap parent)
	{
		
	}
}
