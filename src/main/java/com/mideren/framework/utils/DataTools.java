/*
 * Helpers for raw byte arrays: reading big-endian lengths and printing bytes as hex.
 */
package com.mideren.framework.utils;

public class DataTools {
	/**
	 * 从start处读取4字节大端长度
	 */
	public static int getLength(int start, byte[] bytes) {
		// Masking stops sign extension, so bytes 00 00 01 02 give 258.
		return ((bytes[start] & 0xFF) << 24) | ((bytes[start + 1] & 0xFF) << 16) | ((bytes[start + 2] & 0xFF) << 8) | (bytes[start + 3] & 0xFF);
	}

	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
