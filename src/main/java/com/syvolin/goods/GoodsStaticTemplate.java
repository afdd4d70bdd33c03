/*
 * A downloadable static template product that holds preview and download URLs, size, update time,
 * score and a download status tag. Its local save path is built from the TemplateManager
 * static-template folder plus a name derived from the download URL through
 * MD5Config.generatePassword. Setting the real URL checks whether that file exists and resets the
 * tag to EXITS or NO_DOWNLOAD. convertFileSize turns byte counts into B, KB, MB or GB labels.
 */
package com.syvolin.goods;

import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.utils.MD5Config;

import java.io.File;

public class GoodsStaticTemplate extends Goods {

    private String preview_url;//预览
    private String real_url;//下载URL
    private int size;
    private int update_time;
    private String group_id_rules;
    private String class_path;
    /**
     * Starts as NO_DOWNLOAD, is recomputed from the file check whenever the real URL is set, and
     * can be overwritten through setDownloadTag.
     */
    private int downloadTag = NO_DOWNLOAD;
    public int currentValue = 0;
    private int score;
    public static final int NO_DOWNLOAD = -1;//未下载
    public static final int DOWNLOADING = 1;//下载中
    public static final int DOWNLOADED = 2;//已下载
    public static final int EXITS = 0;//已存在

    public GoodsStaticTemplate() {
    }

    public GoodsStaticTemplate(int id, int kind, int number, String name, double price) {
        super(id, kind, number, name, price);
    }

    /**
     * The parameter order here is number then kind, but they are passed to the superclass as kind
     * then number; price is fixed at 0.0 and the score is stored instead.
     */
    public GoodsStaticTemplate(int id, int number, int kind, String name, int score) {
        super(id, kind, number, name, 0.0);
        this.score = score;
    }

    public GoodsStaticTemplate setDownloadTag(int downloadTag) {
        this.downloadTag = downloadTag;
        return this;
    }

    public int getDownloadTag() {
        // Every branch returns the stored tag unchanged.
        if (downloadTag == DOWNLOADING) {
            return DOWNLOADING;
        }
        if (downloadTag == DOWNLOADED) {
            return DOWNLOADED;
        }
        return downloadTag;
    }

    public int defaultDownloadTag() {
        File file = new File(getStaticTemplateAbsolutePath());
        if (file.exists()) {
            return EXITS;
        } else {
            return NO_DOWNLOAD;
        }
    }

    public String getStaticTemplateAbsolutePath() {
        return TemplateManager.getNamePath((TemplateManager.StaticTemplatePathName)) + File.separator + getSaveName();
    }

    private String getSaveName() {
        // If real_url is null, string concatenation appends the text "null", so the name is still
        // built rather than failing.
        String fileName = TemplateManager.SYW_TEMPLATE_URL + getRealUrl();
        return MD5Config.generatePassword(fileName) + TemplateManager.SaveFileExs;
    }

    public GoodsStaticTemplate setClassPath(String class_path) {
        this.class_path = class_path;
        return this;
    }

    public GoodsStaticTemplate setGroupIdRules(String group_id_rules) {
        this.group_id_rules = group_id_rules;
        return this;
    }

    public GoodsStaticTemplate setSize(int size) {
        this.size = size;
        return this;
    }

    public GoodsStaticTemplate setPreviewUrl(String preview_url) {
        this.preview_url = preview_url;
        return this;
    }

    public GoodsStaticTemplate setRealUrl(String real_url) {
        this.real_url = real_url;
        // real_url must be assigned first because defaultDownloadTag derives the file path from
        // it; this call checks the file system on every set.
        downloadTag = defaultDownloadTag();
        return this;
    }

    public GoodsStaticTemplate setUpdateTime(int update_time) {
        this.update_time = update_time;
        return this;
    }

    public String getPreviewUrl() {
        return preview_url;
    }

    public String getGroup_id_rules() {
        return group_id_rules;
    }

    public String getClass_path() {
        return class_path;
    }

    public String getRealUrl() {
        return real_url;
    }

    public int getSize() {
        return size;
    }

    public String getSizeName() {
        return convertFileSize(getSize());
    }

    /**
     * Uses 1024-based units; values above 100 in MB or KB drop the decimal. For example, 1536
     * gives "1.5 KB", 157286400 gives "150 MB" and 500 gives "500 B".
     */
    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else {
            return String.format("%d B", size);
        }
    }

    public int getUpdate_time() {
        return update_time;
    }

    @Override
    public int getScore() {
        return score;
    }
}
