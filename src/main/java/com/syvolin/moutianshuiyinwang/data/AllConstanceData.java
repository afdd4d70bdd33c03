/*
 * Holds the relative storage paths, default watermark and title texts, and colour-setting selector
 * values used across the app. It also turns a relative path into an absolute one under either the
 * app's external files directory or the shared external storage root. Derived paths are built by
 * concatenating earlier fields, so for example FontOfficialTypeFacePathName becomes RootPathName +
 * "/Font/official_ttf".
 */
package com.syvolin.moutianshuiyinwang.data;

import android.os.Build;
import android.os.Environment;

import com.syvolin.moutianshuiyinwang.application.MyApplication;

import java.io.File;

public class AllConstanceData {
	  public static final String RootPathName = "水印王";
	  public static final String RootPathEName = "Marking";
	  public static final String RootPathNameCN = "Shuiyinwang";
	  public static String PicturePathName = RootPathName;//图片存储路径
	  public static String VideoPathName = RootPathName;//视频存储路径
	  public static String FontTypeFacePathName = RootPathName + "/Font";//字体存储路径
	  public static String ImageTempPathName = RootPathName + "/Image";//图片临时存储路径
	  public static String ImageTempPathEName = RootPathEName + "/Image";//图片临时存储路径
	  public static String FontOfficialTypeFacePathName = FontTypeFacePathName + "/official_ttf";//官方字体存储路径名
	  public static String TemplatePathName = RootPathName+"/Template";//模板存储路径
	  public static String MODEL_PATH_NAME = TemplatePathName + "/module";//样式存储路径
	  
	  /**
	   * Computed once when the class loads, from the shared external storage root, so it does not
	   * follow the branch that getNamePath takes.
	   */
	  public static String DefaultSystemFontPath = Environment.getExternalStorageDirectory() + "/font";//默认的系统字体路径，系统内部存储的font目录
	  public static String DefaultWatermarkString = "水\n印\n王";//默认输入文字水印文本
	  public static String DefaultTitleString = "@Marking";//默认版权文字文本
	  
	  public static String DefaultSavePathPrefix = "";
	  
	    /**
	     * The three selectors are distinct values 0, 1 and 2 that pick which colour setting (text,
	     * background or shadow) is being edited.
	     */
	    public static int SETTING_WORD_COLOR = 0;
	    public static int SETTING_BACKGROUND_COLOR = 1;
	    public static int SETTING_SHADOW_COLOR = 2;
	    
	    public static String CurrentModelDefaultName = "current.json";
	    
	    public static String CurrentTemplateTempName = "temp.json";
	    public static String CurrentTemplateDefaultName = "current.st";
	
	    // Determines whether external storage is mounted.
		public static boolean isExternalStorageMounted() {
			// Compares the state string with MEDIA_MOUNTED, so read-only or removed storage both
			// count as not mounted.
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
	    
	    /**
	     * 获取文件的路径
	     * @param namePath 相对路径(eg:Marking/Image)
	     * @return 绝对路径
	     */
	    public static String getNamePath(String namePath){
	        File file = null;
	        // On API 29 or later with storage mounted, the path goes under the app-specific
	        // external files directory; otherwise it goes under the shared external storage root.
	        // For example, getNamePath(FontTypeFacePathName) gives "<appExternalFiles>/水印王/Font"
	        // in the first case.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isExternalStorageMounted()){
	        	file = new File(MyApplication.getInstance().getApplicationContext().getExternalFilesDir(null), namePath);
	        }else{
	        	file = new File(Environment.getExternalStorageDirectory(), namePath);
	        }
	        return file.getAbsolutePath();
	    }
}
