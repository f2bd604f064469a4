/*
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a MIDP Canvas in full-screen mode,
 * nothing more than what the game's canvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
