/**
 * Steps through a table of short command rows with a cursor; skipBlock moves the cursor forward to
 * the next row whose first value is -100. Every cursor move, and reset, clears waiting, while mode
 * changes only through setMode or reset.
 */
public final class TextScript{
	public short[][] commands = null;
	public String[] strings = null;
	public short position = 0;
	public byte mode = 0;
	public boolean waiting = false;

	public TextScript(){
		reset();
	}

	public final void reset(){
		position = 0;
		mode = 0;
		waiting = false;
	}

	public final void advance(){
		position++;
		waiting = false;
	}

	public final void skipBlock(){
		do{
			position++;
		}
		while (commands[position][0] != -100);
		waiting = false;
	}

	public final void setPosition(short newPosition){
		position = newPosition;
		waiting = false;
	}

	public final void setMode(byte newMode){
		mode = newMode;
	}

	public final String getString(short index){
		return strings[index];
	}
}
