/*
 * Stand-in for the phone's camera behind JSR-135: it stands ahead of MicroEmulator's Manager on the
 * classpath (whose createPlayer(String) returns null). createPlayer("capture://video") gives a player
 * whose VideoControl takes snapshots: a PNG image made on the spot. As JSR-135 has it, a closed player
 * can't be stopped.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator)) throw new MediaException("no player for " + locator);
		return new Camera();
	}

	private static class Camera extends BasicPlayer implements VideoControl {
		public Control getControl(String type) {
			return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public String getContentType() {
			return "video/raw";
		}

		public void close() {
			setState(CLOSED);
		}

		public void stop() throws MediaException {
			if (getState() == CLOSED) throw new IllegalStateException("the player is closed");
			super.stop();
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplaySize(int width, int height) throws MediaException {
		}

		public void setVisible(boolean visible) {
		}

		/**
		 * imageType is ignored and PNG is always returned, whereas JSR-135 throws MediaException
		 * for an unsupported type.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException {
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			int shade = (int) (System.currentTimeMillis() / 1000 % 256);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					img.setRGB(x, y, (x * 255 / 160) << 16 | (y * 255 / 120) << 8 | shade);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			return out.toByteArray();
		}
	}
}
