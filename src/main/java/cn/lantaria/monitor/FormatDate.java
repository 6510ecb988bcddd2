package cn.lantaria.monitor;

import java.util.Calendar;
import java.util.Date;

public class FormatDate {
	public static String formatDateTime(Date date) {
		String strdate = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		strdate += cal.get(Calendar.YEAR);
		strdate += "-";
		if (cal.get(Calendar.MONTH) + 1 < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.MONTH) + 1;
		} else {
			strdate += cal.get(Calendar.MONTH) + 1;
		}
		strdate += "-";
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.DAY_OF_MONTH);
		} else {
			strdate += cal.get(Calendar.DAY_OF_MONTH);
		}
		strdate += " ";
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.HOUR_OF_DAY);
		} else {
			strdate += cal.get(Calendar.HOUR_OF_DAY);
		}
		strdate += ":";
		if (cal.get(Calendar.MINUTE) < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.MINUTE);
		} else {
			strdate += cal.get(Calendar.MINUTE);
		}
		strdate += ":";
		if (cal.get(Calendar.SECOND) < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.SECOND);
		} else {
			strdate += cal.get(Calendar.SECOND);
		}

		return strdate;
	}
	public static String formatDate(Date date) {
		String strdate = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		strdate += cal.get(Calendar.YEAR);
		strdate += "-";
		if (cal.get(Calendar.MONTH) + 1 < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.MONTH) + 1;
		} else {
			strdate += cal.get(Calendar.MONTH) + 1;
		}
		strdate += "-";
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			strdate += "0";
			strdate += cal.get(Calendar.DAY_OF_MONTH);
		} else {
			strdate += cal.get(Calendar.DAY_OF_MONTH);
		}

		return strdate;
	}
}
