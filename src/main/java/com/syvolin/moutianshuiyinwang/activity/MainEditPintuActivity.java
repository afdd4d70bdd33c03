/*
 * Opens the system picker for one or more images and collects the returned URIs from ClipData or,
 * for a single pick, from getData. With at least two it shows a progress dialog the user cannot
 * cancel and starts a worker thread. That thread decodes each URI, drops unreadable ones, and with
 * two or more left joins them, saves the PNG, runs ImageUtil.fileScan on it and refreshes the
 * image folder cache. It reports to mSaveHandler through one Message: arg1 is the number of
 * pictures decoded, obj is the saved path or null. The handler dismisses the dialog and picks the
 * toast from these two values.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pintu: pictures picked with the system picker (several allowed) are joined top to bottom, in
 * the order picked, into one PNG in the pictures folder; then the works list opens. Every
 * picture is scaled to the width of the narrowest one, keeping its aspect ratio. At least two
 * readable pictures are needed.
 */
public class MainEditPintuActivity extends Activity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult, so results from other requests are ignored.
     */
    private static final int REQUEST_PICK_PICTURES = 1;

    /**
     * Assigned in onActivityResult before the worker starts, so it is set by the time mSaveHandler
     * dismisses it.
     */
    private ProgressDialog mWaitingDialog;

    /**
     * Created while the activity is being constructed, so messages from the worker are handled on
     * the main thread.
     */
    private Handler mSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mWaitingDialog.dismiss();
            // obj is set only when savePng succeeded, so a non-null value means the file exists.
            if (msg.obj != null) {
                Toast.makeText(MainEditPintuActivity.this, R.string.pintu_saved, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(MainEditPintuActivity.this, FinishedWatermarkActivity.class));
            } else if (msg.arg1 < 2) {
                Toast.makeText(MainEditPintuActivity.this, R.string.pintu_too_few, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainEditPintuActivity.this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_main_edit_pintu);
        findViewById(R.id.pintu_back).setOnClickListener(this);
        findViewById(R.id.pintu_select).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pintu_back) {
            finish();
        } else if (view.getId() == R.id.pintu_select) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Allows several pictures in one pick; a picker that ignores this returns only one,
            // which fails the count check below.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_PICK_PICTURES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PICTURES || resultCode != RESULT_OK || data == null) {
            return;
        }
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        // Several picks arrive in ClipData; a single pick may arrive only through getData, which
        // the else branch handles.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Checked before the dialog and thread start; the worker checks again after decoding,
        // since some URIs may not decode.
        if (uris.size() < 2) {
            Toast.makeText(this, R.string.pintu_too_few, Toast.LENGTH_SHORT).show();
            return;
        }
        mWaitingDialog = ProgressDialog.show(this, null, getString(R.string.pintu_saving), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> pictures = new ArrayList<Bitmap>();
                for (Uri uri : uris) {
                    Bitmap picture = decode(uri);
                    if (picture != null) {
                        pictures.add(picture);
                    }
                }
                Message message = new Message();
                message.arg1 = pictures.size();
                if (pictures.size() >= 2) {
                    String dir = AllConstanceData.getNamePath(AllConstanceData.PicturePathName);
                    // Makes sure the pictures folder exists before the PNG is written; an existing
                    // folder is left as it is.
                    new File(dir).mkdirs();
                    String outPath = dir + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
                    if (ImageUtil.savePng(joinPictures(pictures), outPath)) {
                        // The scan and the folder refresh run only after a successful save, so the
                        // works list opened by the handler can find the new file.
                        ImageUtil.fileScan(MainEditPintuActivity.this, outPath);
                        GetImageFolderSingleInstance.Instance(MainEditPintuActivity.this).flashInit();
                        message.obj = outPath;
                    }
                }
                mSaveHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Decodes the full-size picture from the content resolver; an error opening or reading the URI
     * gives null, and BitmapFactory also gives null for data that is not an image.
     */
    private Bitmap decode(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The pictures one under the other, each scaled to the narrowest one's width.
     */
    private static Bitmap joinPictures(ArrayList<Bitmap> pictures) {
        // Starts at MAX_VALUE so the first picture sets the width; the caller always passes at
        // least two pictures.
        int width = Integer.MAX_VALUE;
        for (Bitmap picture : pictures) {
            width = Math.min(width, picture.getWidth());
        }
        int[] heights = new int[pictures.size()];
        int height = 0;
        for (int i = 0; i < pictures.size(); i++) {
            Bitmap picture = pictures.get(i);
            // Height keeps the aspect ratio: at a narrowest width of 600, a 1200x800 picture gets
            // 800*600/1200 = 400 rows; max(1, …) keeps a very wide strip such as 10000x5 (0.3
            // rounds to 0) from getting zero rows.
            heights[i] = Math.max(1, Math.round(picture.getHeight() * (float) width / picture.getWidth()));
            height += heights[i];
        }
        // Canvas size is the common width by the sum of heights, e.g. 600 x (400 + 900) =
        // 600x1300, at four bytes per pixel.
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // White shows wherever a picture has transparent pixels.
        canvas.drawColor(Color.WHITE);
        // Bitmap filtering smooths the scaling done by drawBitmap.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int top = 0;
        for (int i = 0; i < pictures.size(); i++) {
            // With a null source rect the whole picture is scaled into the destination rect; top
            // grows by each height, so the pictures touch with no gap or overlap.
            canvas.drawBitmap(pictures.get(i), null, new Rect(0, top, width, top + heights[i]), paint);
            top += heights[i];
        }
        return out;
    }
}
