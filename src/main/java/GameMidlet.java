import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This <code>GameMidlet</code> hosts the game canvas and passes
 * the midlet life cycle events on to it.
 */
public class GameMidlet extends MIDlet
{
	/** The game state object. */
	private GameState game=null;
   
	/**
	 * The canvas is built on the first startApp call and not here, so game stays null until the
	 * midlet has started.
	 */
	public GameMidlet()
	{

	}
	
	/**
	 * Starts the midlet.
	 * <p>
	 * Creates the game canvas on the first start, starts it
	 * and sets it as the current screen in the display.
	 */
	public void startApp()
	{
		// we need a <code>Display</code> to alter screens
		Display display = Display.getDisplay(this);
		//Start or resume the game
		if(game==null)
		{
			// we create the game canvas, and pass this 
			// <code>MIDlet</code>'s reference to it
			game= new GameState(this);
		}
		// startApp also runs again after every pause, so only the first call builds the canvas;
		// later calls restart the same game and show it again.
		game.start();
		display.setCurrent(game);
	}
	
	/**
	 * Pauses the game: stops its loop thread.
	 */
	public void pauseApp()
	{
		// Relies on startApp having run first, because game is only created there.
		game.stop();
	}

	/**
	 * Destroys the midlet.
	 * <p>
	 * Pauses the game and notifies that the midlet
	 * has been destroyed.
	 * 
	 * @param unconditional - if <code>true</code> 
	 * midlet must clean up and release all resources.
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional)
	{
		// if we have a game
		if(game!=null)
		{
			// stop the game loop thread.
			game.stop();
			// notify that this MIDlet has been destroyed.
			notifyDestroyed();
		}
	}


}
