/*
 * Keeps the app's watermark defaults, hint and save counters, screen size and a version code in
 * one private SharedPreferences file. Each value has its own key and a fixed default, which the
 * getters return until something is stored. Every write opens a fresh editor and calls commit, so
 * the value is on disk before the call returns. Font paths become a Typeface, falling back to the
 * built-in font, and the picture watermark height lives only in a static field. Until
 * initScreenWidthHeight has run, the screen getters fall back to the Resources display metrics.
 */
package com.syvolin.moutianshuiyinwang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.syvolin.moutianshuiyinwang.data.AllConstanceData;

import java.io.File;

/**
 * The app's watermark settings and counters, kept in the private preference file CONFIG_TAG.
 * Also holds the members that the kuaiqu screens read as KuaiquConfig. Alpha is an opacity in
 * percent, 0 to 100 (100 is opaque). The font path "/Default" means the built-in font.
 */
public class MyConfig {

    /**
     * Name of the preference file that every key below lives in; renaming it leaves all stored
     * settings behind in the old file.
     */
    public static final String CONFIG_TAG = "my_config";

    /**
     * Codes stored under WATERMARK_TYPE; WORD (0) is what getDefaultWatermarkWatermarkType returns
     * when nothing is stored.
     */
    public static final int WATERMARK_TYPE_WORD = 0;
    public static final int WATERMARK_TYPE_PICTURE = 1;
    public static final int WATERMARK_TYPE_STICK = 2;
    public static final int WATERMARK_TYPE_TEMPLATE = 3;
    public static final int WATERMARK_TYPE_VIDEO = 4;

    public static final int Long_Pressed_Max = 3;//长按提示最多显示次数

    public static final int BOTTOM_SQURE_WIDTH = 200;
    public static final int BOTTOM_SQURE_HEIGHT = 200;

    /**
     * Not final, unlike the other limits, so it can be changed while the app runs.
     */
    public static int MAX_SAVE_VIDEO_COUNT = 3;//试用保存次数

    /**
     * Also the stored font path's default; getTypefaceFromPath compares against it ignoring case,
     * so "/default" means the built-in font too.
     */
    public static final String DEFAULT_FONT_PATH = "/Default";

    /**
     * Keys inside CONFIG_TAG; renaming one makes its getter fall back to the default and ignore
     * the value stored under the old key.
     */
    private static final String WATERMARK_TYPE = "watermark_type";
    private static final String WATERMARK_PATH = "watermark_path";
    private static final String WATERMARK_ALPHA = "watermark_alpha";
    private static final String WATERMARK_COLOR = "watermark_color";
    private static final String WATERMARK_BACKGROUND_COLOR = "watermark_background_color";
    private static final String WATERMARK_SHADOW_COLOR = "watermark_shadow_color";
    private static final String WATERMARK_TEXT = "watermark_text";
    private static final String WATERMARK_FONT_PATH = "watermark_font_path";
    private static final String LONG_PRESSED_COUNT = "long_pressed_count";
    private static final String LONG_PRESSED_LIST_ITEM_COUNT = "long_pressed_list_item_count";
    private static final String REPAINT_PICTURE_SAVE_COUNT = "repaint_picture_save_count";
    private static final String REPAINT_VIDEO_SAVE_COUNT = "repaint_video_save_count";
    private static final String REPAINT_COMMENT = "repaint_comment";
    private static final String IS_HARD_DECODE = "is_hard_decode";
    private static final String INPAINT_OPEN_TIME = "inpaint_open_time";
    private static final String SCREEN_WIDTH = "screen_width";
    private static final String SCREEN_HEIGHT = "screen_height";
    private static final String NEW_VERSION_CODE = "new_version_code";

    /**
     * Height in pixels that picture and sticker watermarks are scaled to. It has no Context, so
     * it lives in memory for the process only.
     */
    private static int mImgWatermarkHeight = 200;

    /**
     * Android hands back the same cached SharedPreferences instance for the same name, so opening
     * it on every call does not reread the file.
     */
    private static SharedPreferences getShared(Context c) {
        return c.getSharedPreferences(CONFIG_TAG, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously on the calling thread, so a later getter, even in a new process,
     * sees the value.
     */
    private static void putInt(Context c, String key, int value) {
        SharedPreferences.Editor editor = getShared(c).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void putString(Context c, String key, String value) {
        SharedPreferences.Editor editor = getShared(c).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int getDefaultWatermarkWatermarkType(Context c) {
        return getShared(c).getInt(WATERMARK_TYPE, WATERMARK_TYPE_WORD);
    }

    public static void setDefaultWatermarkWatermarkType(Context c, int type) {
        putInt(c, WATERMARK_TYPE, type);
    }

    /**
     * Returns "" when no watermark file was chosen, never null.
     */
    public static String getDefaultWatermarkPath(Context c) {
        return getShared(c).getString(WATERMARK_PATH, "");
    }

    public static void setDefaultWatermarkPath(Context c, String path) {
        putString(c, WATERMARK_PATH, path);
    }

    public static int getDefaultWatermarkAlpha(Context c) {
        // Defaults to 100, fully opaque; the setter stores the value as given, so callers must
        // keep it in 0..100.
        return getShared(c).getInt(WATERMARK_ALPHA, 100);
    }

    public static void setDefaultWatermarkAlpha(Context c, int alpha) {
        putInt(c, WATERMARK_ALPHA, alpha);
    }

    public static int getDefaultWatermarkColor(Context c) {
        // Colours are packed ARGB ints as in android.graphics.Color; the defaults are white text,
        // a transparent background and a black shadow.
        return getShared(c).getInt(WATERMARK_COLOR, Color.WHITE);
    }

    public static void setDefaultWatermarkColor(Context c, int color) {
        putInt(c, WATERMARK_COLOR, color);
    }

    public static int getDefaultWatermarkBackgroundColor(Context c) {
        return getShared(c).getInt(WATERMARK_BACKGROUND_COLOR, Color.TRANSPARENT);
    }

    public static void setDefaultWatermarkBackgroundColor(Context c, int color) {
        putInt(c, WATERMARK_BACKGROUND_COLOR, color);
    }

    public static int getDefaultWatermarkShadowColor(Context c) {
        return getShared(c).getInt(WATERMARK_SHADOW_COLOR, Color.BLACK);
    }

    public static void setDefaultWatermarkShadowColor(Context c, int color) {
        putInt(c, WATERMARK_SHADOW_COLOR, color);
    }

    public static String getDefaultWatermarkText(Context c) {
        return getShared(c).getString(WATERMARK_TEXT, AllConstanceData.DefaultWatermarkString);
    }

    public static void setDefaultWatermarkText(Context c, String text) {
        putString(c, WATERMARK_TEXT, text);
    }

    public static String getDefautlFontPath(Context c) {
        // With nothing stored this yields DEFAULT_FONT_PATH, which getDefaultTypeface turns into
        // Typeface.DEFAULT.
        return getShared(c).getString(WATERMARK_FONT_PATH, DEFAULT_FONT_PATH);
    }

    public static void setDefautWaterFontTypeface(Context c, String path) {
        putString(c, WATERMARK_FONT_PATH, path);
    }

    /**
     * The typeface of the stored font path; the built-in font for "/Default" or a file that
     * cannot be read as a font.
     */
    public static Typeface getDefaultTypeface(Context c) {
        return getTypefaceFromPath(getDefautlFontPath(c));
    }

    public static Typeface getTypefaceFromPath(String path) {
        // The null and "/Default" tests come first so no File is built from them; isFile then
        // rejects a missing path or a directory without touching the font loader.
        if (path == null || DEFAULT_FONT_PATH.equalsIgnoreCase(path) || !new File(path).isFile()) {
            return Typeface.DEFAULT;
        }
        try {
            // createFromFile throws a RuntimeException for a file it cannot parse as a font, so a
            // corrupt file also yields the built-in font.
            return Typeface.createFromFile(path);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Not persisted: after the process restarts it is back to 200 until setImgWatermarkHeight is
     * called again.
     */
    public static int getImgWatermarkHeight() {
        return mImgWatermarkHeight;
    }

    public static void setImgWatermarkHeight(int height) {
        // Zero or negative heights are ignored; for example setImgWatermarkHeight(0) after
        // setImgWatermarkHeight(150) leaves 150.
        if (height > 0) {
            mImgWatermarkHeight = height;
        }
    }

    public static int getLongPressedCount(Context c) {
        // All counters start at 0; the setters store whatever count they get, so callers read, add
        // and write back themselves.
        return getShared(c).getInt(LONG_PRESSED_COUNT, 0);
    }

    public static void setLongPressedCount(Context c, int count) {
        putInt(c, LONG_PRESSED_COUNT, count);
    }

    public static int getLongPressedListItemCount(Context c) {
        return getShared(c).getInt(LONG_PRESSED_LIST_ITEM_COUNT, 0);
    }

    public static void setLongPressedListItemCount(Context c, int count) {
        putInt(c, LONG_PRESSED_LIST_ITEM_COUNT, count);
    }

    public static int getRepaintPictureSaveCount(Context c) {
        return getShared(c).getInt(REPAINT_PICTURE_SAVE_COUNT, 0);
    }

    public static void setRepaintPictureSaveCount(Context c, int count) {
        putInt(c, REPAINT_PICTURE_SAVE_COUNT, count);
    }

    public static int getRepaintVideoSaveCount(Context c) {
        return getShared(c).getInt(REPAINT_VIDEO_SAVE_COUNT, 0);
    }

    public static void setRepaintComment(Context c, int comment) {
        putInt(c, REPAINT_COMMENT, comment);
    }

    public static void setIsHardDecode(Context c, int hard) {
        putInt(c, IS_HARD_DECODE, hard);
    }

    public static int getInpaintOpenTime(Context c) {
        return getShared(c).getInt(INPAINT_OPEN_TIME, 0);
    }

    public static void setInpaintOpenTime(Context c, int time) {
        putInt(c, INPAINT_OPEN_TIME, time);
    }

    /**
     * Stores the activity's display size in pixels.
     */
    public static void initScreenWidthHeight(Activity activity, Context c) {
        // getMetrics fills dm in place with the default display's size in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sizes go into one editor and one commit, so they are stored together.
        SharedPreferences.Editor editor = getShared(c).edit();
        editor.putInt(SCREEN_WIDTH, dm.widthPixels);
        editor.putInt(SCREEN_HEIGHT, dm.heightPixels);
        editor.commit();
    }

    /**
     * The stored screen width, or the display's width when initScreenWidthHeight has not run.
     */
    public static int getScreenWidth(Context c) {
        // The fallback is evaluated on every call, even when a stored width exists, because Java
        // computes the argument before getInt runs.
        return getShared(c).getInt(SCREEN_WIDTH, c.getResources().getDisplayMetrics().widthPixels);
    }

    public static int getScreenHeight(Context c) {
        return getShared(c).getInt(SCREEN_HEIGHT, c.getResources().getDisplayMetrics().heightPixels);
    }

    public static int getNewVersionCode(Context c) {
        // 0 until setNewVersion has stored a version code.
        return getShared(c).getInt(NEW_VERSION_CODE, 0);
    }

    public static void setNewVersion(Context c, int versionCode) {
        putInt(c, NEW_VERSION_CODE, versionCode);
    }
}
