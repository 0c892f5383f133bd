/*
 * Maps a data type, resource id and epoch millis to an hourly raw data file path.
 */
package com.mideren.origindata.tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FilePathTool {
	/**
	 * 原始数据文件路径: <origindata.root>/<dataType>/<sys_resource_id>/yyyy/MM/dd/HH.dat, 每小时一个文件
	 */
	public static String getFilePath(String dataType, long time, String sys_resource_id) {
		// The root defaults to /data, and the date part uses the JVM default time zone, so the
		// hour file follows local clock hours.
		String root = System.getProperty("origindata.root", "/data");
		return new StringBuilder(root).append("/").append(dataType).append("/").append(sys_resource_id).append("/")
				.append(new SimpleDateFormat("yyyy/MM/dd/HH").format(new Date(time))).append(".dat").toString();
	}

	public static boolean CheckLoadFile(String fileUrl) {
		return new File(fileUrl).isFile();
	}
}
