/*
 * Entry point of the game: startApp creates the single GameCanvas the first time and shows it.
 * destroyApp tears down in a fixed order: audio, then display, then images and the lane-item and
 * obstacle sprites. Garbage collection runs between steps. If a game URL was chosen, it is opened
 * through platformRequest before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOC extends MIDlet {

	public static GloftOC midlet;

	public void startApp() {
		try {
			midlet = this;
			// Later restarts reuse the existing canvas, so stats are reset only on first creation;
			// the next lines read GameCanvas.instance, so construction must have assigned it.
			if(GameCanvas.instance == null)
			{
				new  GameCanvas();
				 GameCanvas.instance.resetStats();
			}
			Display.getDisplay(this).setCurrent( GameCanvas.instance);
		} catch (Exception e) {
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopAudio();
		try {
			Display.getDisplay(this).setCurrent(null);
		} catch (Exception displayError) {
		}
		try {
			GameCanvas.releaseAudio();
			GameCanvas.background = null;
			GameCanvas.backBuffer = null;
			System.gc();
			for (int i = 0; i < 4; i++) {
				if (GameCanvas.laneItemSprites[i] != null) {
					GameCanvas.laneItemSprites[i].release();
					GameCanvas.laneItemSprites[i] = null;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (GameCanvas.obstacleSprites[i] != null) {
					GameCanvas.obstacleSprites[i].release();
					GameCanvas.obstacleSprites[i] = null;
				}
			}
			System.gc();
			try {
				Thread.sleep(20L);
			} catch (Exception sleepError) {
			}
			// The request runs after sprites are freed and before notifyDestroyed, using the
			// appProperties entry at the current selection.
			if (GameCanvas.gameUrlChosen) {
				try {
					midlet.platformRequest(GameCanvas.appProperties[GameCanvas.selection]);
				} catch (Exception requestError) {
				}
			}
		} catch (Exception e) {
		}
		notifyDestroyed();
	}

	public void pauseApp() {
	}
}
