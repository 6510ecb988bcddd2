/*
 * Splash screen that draws the bundled /ywt.png at the centre on each repaint; if loading fails,
 * the stack trace is printed and nothing is drawn.
 */
package cn.lantaria.monitor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WelcomeCanvas extends Canvas{

	 protected void paint(Graphics g) {
	        try {
	           Image img = Image.createImage("/ywt.png");
	           g.drawImage(img,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	    }

}
