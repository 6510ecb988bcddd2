package cn.lantaria.monitor;

import javax.microedition.lcdui.Gauge;

public class GaugeRunnable implements Runnable {

	private Gauge g;
	
	public GaugeRunnable(Gauge g){
		this.g=g;
	}
	
	@Override
	public void run() {
		int step = g.getMaxValue()/5;
		for(int i=1;i<=5;i++){
			try {
				Thread.sleep(1000);
				g.setValue(i*step);
			} catch (InterruptedException e) {
			}
		}		
	}

}
