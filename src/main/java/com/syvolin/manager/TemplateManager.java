package com.syvolin.manager;

import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.utils.MyConstance;

/**
 * Folders and names of the static templates. A template is a PNG picture downloaded from
 * SYW_TEMPLATE_URL + its real_url and saved under StaticTemplatePathName.
 */
public class TemplateManager {
    public static String StaticTemplatePathName = AllConstanceData.TemplatePathName + "/static";//静态模板存储路径
    public static String StaticTemplateTempPathName = AllConstanceData.TemplatePathName + "/static_temp";//静态模板临时路径
    public static String SYW_TEMPLATE_URL = MyConstance.HTTP_HOST + "/template_files/";
    public static String SaveFileExs = ".png";

    /**
     * The absolute path of a relative app folder name, as AllConstanceData.getNamePath gives it.
     */
    public static String getNamePath(String namePath) {
        return AllConstanceData.getNamePath(namePath);
    }
}
