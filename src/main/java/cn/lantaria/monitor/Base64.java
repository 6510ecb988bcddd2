package cn.lantaria.monitor;

import java.io.ByteArrayOutputStream;

/**
 * Base64(标准字母表, '='补齐), 用于协议中的中文内容
 */
public class Base64 {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			sb.append(CHARS.charAt(n >> 18 & 63)).append(CHARS.charAt(n >> 12 & 63));
			sb.append(i + 1 < data.length ? CHARS.charAt(n >> 6 & 63) : '=');
			sb.append(i + 2 < data.length ? CHARS.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = CHARS.indexOf(s.charAt(i));
			if (v < 0) continue; // '='与空白
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}
}
