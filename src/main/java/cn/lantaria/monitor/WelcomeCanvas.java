package cn.lantaria.monitor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WelcomeCanvas extends Canvas{

	 protected void paint(Graphics g) {
	        try {
	           Image img = Image.createImage("/ywt.png");
	           g.drawImage(img,((Displayable) this).getWidth()/2,((Displayable) this).getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	    }

}
