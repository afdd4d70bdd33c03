/*
 * Builds one shared list of font entries. It starts with twelve fixed official fonts that can be
 * downloaded, then adds every .ttf file found in the app font directory and the system font
 * directory. Local entries are named by parsing the TTF file, or by the file name if parsing
 * fails. getFontArrayList fills the list lazily through init, and FontInfo joins a directory and
 * file name into the path a font is loaded from.
 */
package com.syvolin.moutianshuiyinwang.data;

import com.syvolin.moutianshuiyinwang.utils.TTFParser;
import com.github.barteksc.pdfviewer.textpdf.L;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetFontTTFSingleInstance {
	private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();
	private static GetFontTTFSingleInstance myInstance;

	public static GetFontTTFSingleInstance instance() {
		if (null == myInstance) {
			myInstance = new GetFontTTFSingleInstance();
		}
		return myInstance;
	}
	/**
	 * Replaces the list with a new one, then fills it through myInstance, so it relies on
	 * instance() having created the shared object. Official fonts take indices 0 to 11 and local
	 * files follow.
	 */
	public void init(){
		// init font list include official fonts
		fontList = new ArrayList<FontInfo>();		
		myInstance.initFontList();			
		myInstance.initLocalFontList();	
	}
	
	public ArrayList<FontInfo> getFontArrayList(){
		// Because initFontList always adds twelve entries, one init leaves the list non-empty, and
		// later calls return the same list without rescanning.
		if(fontList == null || fontList.size() == 0){
			instance().init();
		}
		return fontList;
	}
	
	private void initLocalFontList(){
		//get local font files from the app font dir and the system font dir
		List<File> fontNames = new ArrayList<File>();
		// App fonts are added before system fonts. A file present in both directories becomes two
		// entries.
		List<File> namesDir = getArrayListFromDirPath(AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName));
		List<File> namesSystem = getArrayListFromDirPath(AllConstanceData.DefaultSystemFontPath);
		fontNames.addAll(namesDir);
		fontNames.addAll(namesSystem);
		for (int i = 0; i < fontNames.size(); i++) {
			TTFParser fontTTF = new TTFParser();
			String fontNameStr = fontNames.get(i).getName();
			try {
				// The parser gets the full path. On IOException, fontNameStr keeps the file name,
				// e.g. "foo.ttf".
				fontNameStr = fontTTF.parse(fontNames.get(i).getParent() + File.separator + fontNames.get(i).getName());
			} catch (IOException e) {
				// keep the file name as the font name
			}		
			// A null url marks a local font with nothing to download. dir is the file's parent, so
			// getFontAbsolutePath points back at the scanned file.
			FontInfo fi = new FontInfo(fontNameStr, null,fontNames.get(i).getParent(), fontNames.get(i).getName());
			fontList.add(fi);		
		}
	}
	
	private List<File> getArrayListFromDirPath(final String dirPath) {
		L.l("=======dirPath:" + dirPath);
		File dir=new File(dirPath);
		// A missing directory or an unreadable listing yields an empty list instead of null, so
		// the caller's addAll is always safe.
		if(!dir.exists()){
			return new ArrayList<File>();
		}
		if(dir.listFiles() == null) return new ArrayList<File>();
		// 是否有效验证
		File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// 文件名是否验证通过
					if ((filename.endsWith(".ttf") || filename.endsWith(".TTF")) && !filename.startsWith(".")) {
						// 文件夹是否验证通过
						if (dir.getAbsolutePath().equalsIgnoreCase(dirPath)) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			});
		
		// Arrays.asList gives a fixed-size list. Callers copy it with addAll rather than adding to
		// it.
		List<File> names = Arrays.asList(files);
		return names;
	}
	
	private void initFontList(){
		FontInfo fileInfo = null;
		//官方字体文件
		//0
		fileInfo = new FontInfo("微软雅黑(15.4M)", "http://fonts.example/ttf/msyh.ttf",AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName),"微软雅黑.ttf");
		fontList.add(fileInfo);		
		//1
		fileInfo = new FontInfo("毛体(2.4M)", "http://fonts.example/ttf/maozedong.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName),"毛泽东字体.ttf");
		fontList.add(fileInfo);		
		//2
		fileInfo = new FontInfo("柳体(4.5M)", "http://fonts.example/ttf/liuti.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName),"柳体.ttf");
		fontList.add(fileInfo);		
		//3
		fileInfo = new FontInfo("站酷高端黑(3.8M)", "http://fonts.example/ttf/kuzhangaoduanhei.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "站酷高端黑.ttf");
		fontList.add(fileInfo);		
		//4
		fileInfo = new FontInfo("方正仿宋(3.4M)", "http://fonts.example/ttf/Redocn.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "方正仿宋.ttf");
		fontList.add(fileInfo);	
		
		//5
		fileInfo = new FontInfo("AROLY(424k)", "http://fonts.example/ttf/AROLY.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "AROLY.ttf");
		fontList.add(fileInfo);		
		//6
		fileInfo = new FontInfo("CATHEDRAL_normal_Mariag(26k)", "http://fonts.example/ttf/CATHEDRAL_normal_Mariag.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "CATHEDRAL_normal_Mariag.ttf");
		fontList.add(fileInfo);		
		//7
		fileInfo = new FontInfo("Castro(34k)", "http://fonts.example/ttf/Castro.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "Castro.ttf");
		fontList.add(fileInfo);		
		//8
		fileInfo = new FontInfo("SIMPLIFICA-Typeface(56k)", "http://fonts.example/ttf/SIMPLIFICATypeface.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "SIMPLIFICA-Typeface.ttf");
		fontList.add(fileInfo);	
		//9
		fileInfo = new FontInfo("Motorless-Default(44k)", "http://fonts.example/ttf/Motorless-Default.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "Motorless-Default.ttf");
		fontList.add(fileInfo);	
		//10
		fileInfo = new FontInfo("Motorless-Drilled(163k)", "http://fonts.example/ttf/Motorless-Drilled.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "Motorless-Drilled.ttf");
		fontList.add(fileInfo);
		//11
		fileInfo = new FontInfo("Motorless-Hammered(163k)", "http://fonts.example/ttf/Motorless-Hammered.ttf", AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName), "Motorless-Hammered.ttf");
		fontList.add(fileInfo);		
	}
	
	/**
	 * As a non-static inner class, a FontInfo can only be created through an instance of the outer
	 * class.
	 */
	public class FontInfo{
		public FontInfo(){}
		public FontInfo(String showName, String url, String dir, String downloadFileName){
			this.showName = showName;
			this.url = url;			 
			this.downloadFileName = downloadFileName;
			this.dir = dir;
		}
		
		public String getFontAbsolutePath(){
			// For example, dir ".../Font/official_ttf" and downloadFileName "AROLY.ttf" give
			// ".../Font/official_ttf/AROLY.ttf".
			return dir + File.separator + downloadFileName;
		}
		
		public String showName;
		public String url = null;
		public String dir;
		public boolean isDownloading = false;
		public String downloadFileName;
	}
}
