/*
 * Creates one GameCanvas and shows it, resuming it on each start and pausing it when the platform
 * pauses the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RanMinMidlet extends MIDlet
{

	private GameCanvas canvas;
	Display display;

	public RanMinMidlet() {
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		canvas.resume();
		// startApp also runs on resume from pause, so the canvas is only set current when it is
		// not already shown.
		if (display.getCurrent() != canvas)
			display.setCurrent(canvas);
	}

	public void pauseApp() {
		canvas.pause();
	}


	public void destroyApp(boolean uncond) {

	}

}
