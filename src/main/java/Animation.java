import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one sequence of a SpriteData. frameIndex walks sequences[animId], and frameTimer counts
 * calls on the current frame.
 */
public final class Animation
{
	/** the type of sprite. */
	public int kind = 0;
	/** the sprite data object used to draw the frames
	 */
	public SpriteData data;
	/** frame pool of image references */
	public Image[] frames;
	/** the current repeat animation */
	private short animId = 0,frameIndex = 0,frameTimer=0;
	/** flag for when the animation is done */
	public boolean finished = false;
	/** false hides it: drawTimed and drawTimedDefault draw nothing */
	public boolean visible = true;
	/** x position of a projectile */
	public int x;
	
	// puts the animation back at the first frame
	public final void setAnimation(short animeNum)
	{
		// animeNum must index data.sequences. The call restarts at frame 0, clears finished and
		// makes the animation visible again.
		animId = animeNum;
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
		visible = true;
	}
	// the projectile speed; the moves are fixed, so nothing is kept
	public final void setSpeed(int speed)
	{
	}
	private int currentFrameId()
	{
		return data.sequences[animId][frameIndex];
	}
	/**
	 * called from the draw methods.
	 * the delay value must exceed the frame's delay
	 * before we move on to the next frame
	 * the animation will return true when it finishes
	 * its rotation and set itself back to frame 0
	 */
	private boolean advanceFrame()
	{
		frameTimer++;
		// A frame with delay d is shown for d+1 calls, because the timer must exceed the delay.
		// Example: delays {2,0} show frame 0 three times and frame 1 once, then wrap and return
		// true.
		if(frameTimer>data.sequenceDelays[animId][frameIndex])
		{
			frameIndex++;
			frameTimer=0;
			if(frameIndex>=data.sequences[animId].length)
			{
				// the frame now set back to beginning of the animation
				frameIndex=0;
				return true;
			}
		}
		return false;
	}
	public final boolean isFinished()
	{	return finished;}
	/**
	 * draws the current frame flipped in x.
	 * while the battle screen is in state 1 or 2 the
	 * animation is hidden instead.
	 */
	public final void drawTimed(Graphics g, boolean advanceFrame, int x, int y, boolean flipx, boolean flipy)
	{
		// Battle states 1 and 2 clear visible. In this class only setAnimation sets it back, so
		// the animation stays hidden after those states until it is reset.
		if(BattleScreen.getInstance().getState()==2 ||
				BattleScreen.getInstance().getState()==1)
		{
			this.visible = false;
			return;
		}
		if(!visible) return;

		// The frame is drawn before advancing, so this call shows the frame that was current on
		// entry.
		SpriteData.drawFrame(g, frames, data, currentFrameId(), x, y, true, false);
		if(advanceFrame)
			this.finished = this.advanceFrame();

	}
	public final void drawTimedDefault(Graphics g, boolean advanceFrame, int x, int y)
	{
		if(BattleScreen.getInstance().getState()==2 ||
				BattleScreen.getInstance().getState()==1)
		{
			this.visible = false;
			return;
		}
		if(!visible) return;

		SpriteData.drawFrame(g, frames, data, currentFrameId(), x, y, false, false);
		if(advanceFrame)
			this.finished = this.advanceFrame();

	}
	/**
	 * Ignores battle state and visible and always advances. A runtime error from bad indices or
	 * missing data is printed, not thrown.
	 */
	public final void drawAlways(Graphics g, int x, int y,boolean flipx,boolean flipy,boolean isWalking)
	{
		/* for drawing without interference from game state */
		try{
		SpriteData.drawFrame(g, frames, data, data.sequences[animId][frameIndex], x, y, flipx, flipy);
		this.finished = this.advanceFrame();
		}catch( RuntimeException ex)
		{
			ex.printStackTrace();
		}

	}
	

	public final void selectAnimationSet(int animationSetType)
	{
		// Types other than 1 and 2 leave data and frames unchanged.
		switch(animationSetType)
		{
		case 1:
		this.data = GameState.attSheet;
		this.frames = GameState.attFrames;
		return;
		case 2:
		this.data = GameState.fireuiSheet;
		this.frames = GameState.fireuiFrames;
		return;
		}
		
	}

}
