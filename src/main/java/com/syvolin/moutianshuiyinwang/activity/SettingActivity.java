/*
 * Shows the picture, video and font save folders and the app version, and offers a horizontal list
 * for choosing the watermark font. The list holds a "/Default" entry for the built-in face, then
 * .ttf files from the app's font folder, then .ttf files from the system font folder, all found by
 * getArrayListFromDirPath. Tapping a row saves its absolute path through MyConfig and refreshes
 * the adapter. The adapter's convert rereads that saved path to highlight the chosen row and draws
 * each other row in its own font. The back button closes the screen.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.TTFParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener{

    private TextView mVersion;
    private TextView mSavePictureTextView;
    private TextView mSaveVideoTextView;
    private TextView mFontTypefaceTextView;
    private Button mBackButton;
    private HorizontalListView mFontTypefaceListView;
    /**
     * Backing list shared with the adapter. The click listener indexes it by list position, so its
     * order is the display order: placeholder, then user fonts, then system fonts.
     */
    private ArrayList<File> mFontTypefaceList = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        mVersion = (TextView)findViewById(R.id.version);
        mFontTypefaceListView = (HorizontalListView)findViewById(R.id.font_typeface_setting);
        mSavePictureTextView = (TextView)findViewById(R.id.save_picture_path);
        mSaveVideoTextView = (TextView)findViewById(R.id.save_video_path);
        mFontTypefaceTextView = (TextView)findViewById(R.id.font_typeface_path);
        mBackButton = (Button)findViewById(R.id.back);
        mSavePictureTextView.setText(getResources().getString(R.string.save_pic_path) + AllConstanceData.getNamePath(AllConstanceData.PicturePathName));
        mSaveVideoTextView.setText(getResources().getString(R.string.save_video_path) + AllConstanceData.getNamePath(AllConstanceData.VideoPathName));
        mBackButton.setOnClickListener(this);
        mVersion.setText(getResources().getString(R.string.current_version_name) +getString(R.string.version_name));
        mFontTypefaceTextView.setText(getResources().getString(R.string.font_path) + AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName));
        // Placeholder for the built-in font at position 0; convert expects its path "/Default".
        mFontTypefaceList.add(0,new File("/Default"));
        // Each scan yields an empty list when the folder is missing, so either source may add
        // nothing. File.listFiles gives no guaranteed order, so fonts inside one folder may appear
        // in any order.
        mFontTypefaceList.addAll(getArrayListFromDirPath(AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName)));
        mFontTypefaceList.addAll(getArrayListFromDirPath(AllConstanceData.DefaultSystemFontPath));
        final FontTypeFaceAdapter fontAdapter = new FontTypeFaceAdapter(this, mFontTypefaceList, R.layout.font_horizontal_list_item);
        mFontTypefaceListView.setAdapter(fontAdapter);
        mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Saves the tapped entry's absolute path as the watermark font. For the
                // placeholder this is "/Default", the same string convert compares against.
                MyConfig.setDefautWaterFontTypeface(SettingActivity.this, mFontTypefaceList.get(position).getAbsolutePath());
                // Rebinds the visible rows so convert moves the highlight to the newly saved path.
                fontAdapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Lists font files directly inside path. Names must end in lowercase ".ttf", so "A.TTF" is
     * skipped, and must not start with a dot. The result comes from Arrays.asList and is
     * fixed-size, so callers should only copy it, as onCreate does with addAll.
     */
    public List<File> getArrayListFromDirPath(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return new ArrayList<File>();
        }
        File[] fileList = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // 过滤以".ttf"结尾的文件
                return name.endsWith(".ttf") && !name.startsWith(".");
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read.
        if (fileList == null) {
            return new ArrayList<File>();
        }
        return Arrays.asList(fileList);
    }

    class FontTypeFaceAdapter extends MyAbstractAdapter<File> {
        protected ArrayList<String> mSelectedImage = new ArrayList<String>();

        public FontTypeFaceAdapter(Context context, List<File> list, final int itemLayoutResId) {
            super(context, list, itemLayoutResId);
        }

        public ArrayList<String> getSelectArrayList() {
            return mSelectedImage;
        }

        public void setSelectArrayList(ArrayList<String> selectArrayList) {
            mSelectedImage = selectArrayList;
        }

        /**
         * Binds one row. Highlight, tag, typeface and label are set on every call because a
         * recycled row may still carry another font's values.
         */
        public void convert(final ViewHolder helper, File item, final int position) {
            String path = item.getAbsolutePath();
            final TextView textView = (TextView) helper.getView(R.id.font_name);
            // A case-insensitive match against the saved font path picks the single solid orange
            // row with white text. Every other row gets the same orange at low alpha with black
            // text.
            if (path.equalsIgnoreCase(MyConfig.getDefautlFontPath(SettingActivity.this))) {
                textView.setBackgroundColor(Color.parseColor("#fe7c09"));
                textView.setTextColor(Color.parseColor("#ffffff"));
            } else {
                textView.setBackgroundColor(Color.parseColor("#33fe7c09"));
                textView.setTextColor(Color.parseColor("#000000"));
            }
            textView.setTag(path);
            if (path.equalsIgnoreCase("/Default")) {
                textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                textView.setText(getResources().getString(R.string.default_font));
            } else {
                TTFParser parser = new TTFParser();
                try {
                    String name = parser.parse(path);
                    // Shortens the parsed font name to its first word, or failing that to the part
                    // before the first hyphen, then appends a fixed suffix. For example "Foo Bar"
                    // becomes "Foo", and "Foo-Bold" becomes "Foo".
                    if (name.contains(" ")) {
                        name = name.split(" ")[0];
                    } else if (name.contains("-")) {
                        name = name.split("-")[0];
                    }

                    name += "(k王)";
                    // The row is drawn in the font it names, loaded straight from the file.
                    textView.setTypeface(Typeface.createFromFile(path));
                    textView.setText(name);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An unreadable font shows its file name in the default face, not the
                    // recycled row's.
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setText(item.getName());
                }
            }
        }
    }
}
