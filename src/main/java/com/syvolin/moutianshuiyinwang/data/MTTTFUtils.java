package com.syvolin.moutianshuiyinwang.data;

import android.app.Activity;

import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MTTTFUtils {

	/**
	 *  检测系统内是否存在相应的字体文件
	 * @param fontInfo 字体信息
	 * @return 是否存在
	 */
	public  static boolean checkTTFExistInLocal(GetFontTTFSingleInstance.FontInfo fontInfo){
		return checkTTFExistInLocal(fontInfo.getFontAbsolutePath());
	}
	
	public  static boolean checkTTFExistInLocal(String path){
		File f = new File(path);
		// A missing file has length 0, so an empty file also counts as absent.
		return f.length() > 0 && f.exists();
	}
	
	/**
	 * 检查当前字体是否正在使用
	 * @param mContext 当前Activity
	 * @param fontInfo 字体信息
	 * @return 是否正在使用
	 */
	public static boolean checkTTFisUsing(Activity mContext, GetFontTTFSingleInstance.FontInfo fontInfo){
		// The paths are compared ignoring case against the configured default font path.
		if(fontInfo.getFontAbsolutePath().equalsIgnoreCase(MyConfig.getDefautlFontPath(mContext))){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 字体拷贝到系统内部存储路径
	 * @param oldPath String 原文件路径  如：c:/fqf.txt
	 * @param newPath String 复制后路径  如：f:/fqf.txt
	 * @return int 成功返回0，失败返回-1
	 */
	public static int copyFile(String oldPath, String newPath) { 
		InputStream inStream = null;
		OutputStream fs = null;
		try { 
			int byteread = 0; 
			inStream = new FileInputStream(oldPath); //读入原文件
			fs = new FileOutputStream(newPath); 
			byte[] buffer = new byte[1024]; 
			// read gives -1 at end of stream, which ends the loop. Only the bytes actually read
			// are written.
			while ( (byteread = inStream.read(buffer)) > 0) { 
				fs.write(buffer, 0, byteread); 
			} 
			inStream.close(); 
			fs.close();
			return 0;
		} catch (Exception e) { 
			// Whatever was opened is closed on a failure too.
			try {
				if (inStream != null) inStream.close();
				if (fs != null) fs.close();
			} catch (Exception ignored) {
			}
			return -1;
		} 
	}

}
