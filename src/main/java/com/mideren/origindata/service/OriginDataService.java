/*
 * Reads records from binary files, one file per hour, for a resource and time window, and returns
 * at most pagesize of them as {"Rows": [{time, data}], "Total": count}. querySourceData steps hour
 * by hour from the begin time and gets each path from FilePathTool. Files that are missing or fail
 * to read are skipped. Each record has an 8-byte header: a 4-byte length decoded by
 * DataTools.getLength, then a minute byte, a second byte and a big-endian 2-byte millisecond. The
 * payload follows the header and is stored as hex.
 */
package com.mideren.origindata.service;

import com.mideren.framework.utils.DataTools;
import com.mideren.origindata.bean.SourceData;
import com.mideren.origindata.tool.FilePathTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class OriginDataService implements IOriginDataService {
	private static Log log = LogFactory.getLog(OriginDataService.class);

	public Map<String,Object> originDataSearchQueryPage(String dataType,String sys_resource_id,String beginTime,String endTime,int page,int pagesize){
		if(log.isInfoEnabled()) {
			log.info(new StringBuilder("航天器ID【").append(sys_resource_id).append("】,开始时间【").append(beginTime).append("】,结束时间【").append(endTime).append("】,数据类型【").append(dataType).append("】").toString());
		}
		List<SourceData> list = querySourceData(dataType,sys_resource_id,beginTime,endTime,page,pagesize);
		Map<String,Object> map = null;
		Map<String,Object> rsMap = new HashMap<String,Object>();
		List<Map<String,Object>> rsList = new ArrayList<Map<String,Object>>();
		for(SourceData s:list){
			map = new HashMap<String, Object>();
			map.put("time", s.getTimes());
			map.put("data", s.getValues());
			rsList.add(map);
		}
		rsMap.put("Rows", rsList);
		rsMap.put("Total", rsList.size());
		return rsMap;
	}
	
	
	
	/**
	 * 按小时逐个读取原始数据文件，直到读满一页或超出结束时间
	 */
	public List<SourceData> querySourceData(String dataType,String sys_resource_id,String beginTime,String endTime,int page,int pagesize){
		List<SourceData> list = new ArrayList<SourceData>();
		// Splits the 23-character time: minutes lie between the first and last ':', seconds
		// between the last ':' and ".SSS", and milliseconds after '.'. For example,
		// "…10:20:30.045" gives 20, 30 and 45.
		int startMinutes = Integer.parseInt(beginTime.substring(beginTime.indexOf(":")+1, beginTime.lastIndexOf(":")));
		int startSeconds = Integer.parseInt(beginTime.substring(beginTime.lastIndexOf(":")+1, beginTime.length()-4));
		int startMill = Integer.parseInt(beginTime.substring(beginTime.indexOf(".")+1));
		

		int endMinutes = Integer.parseInt(endTime.substring(endTime.indexOf(":")+1, endTime.lastIndexOf(":")));
		int endSeconds = Integer.parseInt(endTime.substring(endTime.lastIndexOf(":")+1, endTime.length()-4));
		int endMill = Integer.parseInt(endTime.substring(endTime.indexOf(".")+1));
		
		// cha is the end-minus-begin difference within the hour only. For begin 10:20:00.000 and
		// end 12:05:00.000, cha is -15 * 60000 = -900000 ms.
		long cha = (endMinutes-startMinutes)*60*1000+(endSeconds-startSeconds)*1000+(endMill-startMill);

		
		long startMil = 0, endMil = 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			startMil = sdf.parse(beginTime).getTime();
			endMil = sdf.parse(endTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
 		FileInputStream fis = null;
	 		byte[] retByte = null;
     		boolean firstFile = false,endFile = false;
		     
		     //分页读取，需要结束时间大于起始时间。
		     while(startMil+cha <= endMil){
		    	 try{
					String fileUrl = FilePathTool.getFilePath(dataType,startMil,sys_resource_id);
					// A missing file skips its hour and clears the start-time filter for all later
					// files.
					if(!FilePathTool.CheckLoadFile(fileUrl)) {
						startMil+= 1 * 60 * 60 * 1000;
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("[").append(fileUrl).append("文件不存在!]").toString());
						}
						firstFile = true;
						continue;
					}
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("读取文件路径为[").append(fileUrl).append("]").toString());
					}
	
					// Year, month and day come from path segments 4 to 6, and the hour from the
					// first two characters of segment 7.
					String[] source = fileUrl.split("/");
					String year = source[4];
					String months = source[5];
					String day = source[6];
					String hours = source[7].substring(0, 2);
					File file = new File(fileUrl);
					fis = new FileInputStream(file);
					int readLength = 0;
					while (readLength < file.length()) {
						retByte = new byte[8]; 
						//读取数据
						fis.read(retByte);
						byte[] dataLenByte = new byte[4];dataLenByte[0] = retByte[0];dataLenByte[1] = retByte[1];dataLenByte[2] = retByte[2];dataLenByte[3] = retByte[3];
						int length = DataTools.getLength(0,dataLenByte);
						int minute = retByte[4],second = retByte[5];
						byte[] sssBytes = new byte[2]; sssBytes[0]=retByte[6]; sssBytes[1]=retByte[7];
						int mil = bytesToInt(sssBytes,ByteOrder.BIG_ENDIAN);
						// The length covers the 4 time bytes plus the payload, so a record spans 4
						// + length bytes and its payload is length - 4 bytes.
						readLength += 4 + length;
						// Records earlier than the begin minute, second and millisecond are
						// skipped only in the first file attempted.
						if(!firstFile){
							if(minute < startMinutes){
								fis.skip(length-4);
								continue;
							} else if(minute == startMinutes && second < startSeconds){
								fis.skip(length-4);
								continue;
							} else if(minute == startMinutes && startSeconds == second && mil < startMill){
								fis.skip(length-4);
								continue;
							}
						}
						// This equality holds only on the step whose hour matches the end time
						// (12:05 in the example), so only that file stops at the end minute,
						// second and millisecond.
						if((startMil+cha) == endMil){
							if(minute > endMinutes){
								return list;
							} else if(minute == endMinutes && second > endSeconds){
								return list;
							} else if(minute == endMinutes && second == endSeconds && mil > endMill){
								return list;
							}
						}

						byte[] dataBytes = new byte[length - 4];
						fis.read(dataBytes);
						String valueHex = DataTools.bytesToHexString(dataBytes);
						SourceData sourceData = new SourceData();
						sourceData.setTimes(getTime(year,months,day,hours,minute,second,mil));
						sourceData.setValues(valueHex);
						list.add(sourceData);
						// Reaching pagesize ends both the record loop and the outer hour loop, so
						// a page can span several hourly files.
						if(list.size()==pagesize){
							break;
						}
					}
					if(list.size()==pagesize){
						break;
					}
					firstFile = true;
				     startMil+= 1 * 60 * 60 * 1000;
			     } catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("读取文件异常", e);
						}
						firstFile = true;
						startMil+= 1 * 60 * 60 * 1000;
				} finally {
					if (fis != null) {
						try {
							fis.close();
							fis = null;
						} 
						catch (IOException e) {}
					}
				}
		     }
		return list;
	}

	/**
	 * Two bytes are read as a signed short in the given order, so 0x03 0xE7 gives 999; any other
	 * length is read as an int.
	 */
	public int bytesToInt(byte[] bytes , ByteOrder byteOrder){
		ByteBuffer   byteBuffer =ByteBuffer.wrap(bytes);
		byteBuffer.order(byteOrder);
		int value;
		if(bytes.length == 2){
			 	value =  byteBuffer.getShort();
			}else{
			 	value =  byteBuffer.getInt();
			}
		return  value ;
	}
	
	/**
	 * Pads each part to fixed width, so minute 5, second 7 and mil 9 give "…:05:07.009".
	 */
	private String getTime(String year, String months, String day,
			String hours, int minute,int second,int mil) {
		if(months.length()==1) months = "0" + months;
		if(day.length()==1) day = "0"+day;
		if(hours.length()==1) hours = "0"+hours;
		String minuteStr = String.valueOf(minute);
		if(minuteStr.length()==1)minuteStr = "0" + minuteStr;
		String secondStr =  String.valueOf(second);
		if(secondStr.length()==1) secondStr = "0" + secondStr;
		String milStr = String.valueOf(mil);
		if(milStr.length()==1) milStr = "00"+milStr;
		else if(milStr.length()==2) milStr = "0"+milStr;
		return  new StringBuilder(year).append("-").append(months).append("-").append(day).append(" ").append(hours).append(":").append(minuteStr).append(":").append(secondStr).append(".").append(milStr).toString();
	}
}
