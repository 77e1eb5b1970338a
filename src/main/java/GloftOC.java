import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only the first start builds the canvas; a resume after pauseApp reuses it and just shows it
 * again.
 */
public class GloftOC extends MIDlet {

	public static GloftOC midlet;

	public void startApp() {
		try {
			midlet = this;
			if(GameCanvas.instance == null)
			{
				new  GameCanvas();
				 GameCanvas.instance.init();
			}
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent( GameCanvas.instance);
		} catch (Exception e) {
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
		try {
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(null);
		} catch (Exception e1) {
		}
		try {
			GameCanvas.releaseResources();
			GameCanvas.menu = null;
			GameCanvas.game = null;
			System.gc();
			for (int i = 0; i < 4; i++) {
				if (GameCanvas.sheets[i] != null) {
					GameCanvas.sheets[i].release();
					GameCanvas.sheets[i] = null;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (GameCanvas.sprites[i] != null) {
					GameCanvas.sprites[i].release();
					GameCanvas.sprites[i] = null;
				}
			}
			System.gc();
			try {
				Thread.sleep(20L);
			} catch (Exception e3) {
			}
			// The URL request comes after resources are freed and before notifyDestroyed, so it
			// runs while the MIDlet still exists.
			if (GameCanvas.openUrlOnExit) {
				try {
					midlet.platformRequest(GameCanvas.urls[GameCanvas.urlIndex]);
				} catch (Exception e2) {
				}
			}
		} catch (Exception e) {
		}
		notifyDestroyed();
	}

	public void pauseApp() {
	}
}
