package cn.lantaria.monitor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CatchScreen extends Canvas {
	
	Player p;
	VideoControl vc;
	public static int bytes = 0;
	
	public CatchScreen() {
		try {
			p = Manager.createPlayer("capture://video");
			p.realize();
			vc = (VideoControl) p.getControl("VideoControl");
			if(vc != null){
				vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				vc.setDisplaySize(320, 160);
			}
			vc.setVisible(true);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void paint(Graphics g) {
		
	}

	@Override
	public void keyPressed(int code) {

	}

}
