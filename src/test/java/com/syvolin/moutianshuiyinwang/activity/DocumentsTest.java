/*
 * Exercises the documents tab of MainTabActivity and DocumentDetailActivity against the test
 * server. It covers the first page of five rows and their layout, taps that open a detail, and
 * load-more pages until DocumentFactory reports none left. It also covers a pull to refresh that
 * returns to the first page. Loading finishes off the main thread, so waitFor alternates real
 * sleeps with main looper idling until the adapter shows the wanted count. The adapter holds two
 * headers before the documents and a footer after them, so document n (counted from 1) sits at
 * adapter position n + 1.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syvolin.model.DocumentFactory;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.yinquan.DocumentDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The documents tab: first page, load more until none are left, pull to refresh, and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Both are set by openDocumentsTab, which every list test calls first.
     */
    private MainTabActivity main;
    private XRecyclerView list;

    @Before
    public void setUp() {
        TestServer.ensure();
    }

    /**
     * At most 100 rounds: 30 ms of real sleep lets background work finish, then 100 ms of looper
     * time delivers its results to the views (about 3 s real and 10 s looper time in all). Fails
     * if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Items of the list without the refresh header, the added header and the footer. */
    private int documents() {
        // With the first page of five documents in, the adapter reports 8 items.
        return list.getAdapter().getItemCount() - 3;
    }

    private View row(int position) {
        // Scrolling and then idling lets a layout pass bind the row;
        // findViewHolderForAdapterPosition only finds rows that have been laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void openDocumentsTab() {
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_dojo).performClick();
        list = main.findViewById(R.id.document_list);
        // Waits until the adapter exists and all five documents of the first page are in, then
        // checks the loading view was hidden.
        waitFor(() -> list.getAdapter() != null && documents() == 5);
        assertEquals(View.GONE, main.findViewById(R.id.loadView).getVisibility());
    }

    private String footer() {
        // The footer is the last adapter item; a hidden footer reads as an empty string, so "more
        // to load" and "none left" compare as text.
        View footer = row(list.getAdapter().getItemCount() - 1);
        return footer.getVisibility() == View.VISIBLE ? ((TextView) footer).getText().toString() : "";
    }

    /** A finger moved slowly over the list from fromY to toY (a pull when toY is larger). */
    private void drag(int fromY, int toY) {
        // Twenty moves spaced 50 ms apart and an up at 1100 ms make a slow drag rather than a
        // fling. From 350 up to 5 it scrolls past the end and asks for more; from 5 down to 360 at
        // the top it pulls the refresh header.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50,
                    fromY + (toY - fromY) * i / 20f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void firstPageShowsFiveDocuments() {
        openDocumentsTab();
        // Eight documents remain after the first page, thirteen in all, which the load-more test
        // reaches.
        assertEquals(8, DocumentFactory.leftDocumentsTag());
        View first = row(2);
        assertEquals("水印王领跑数字水印技术", text(first, R.id.article_title));
        assertEquals("水印王团队", text(first, R.id.author));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1714521600000L)), text(first, R.id.create_time));
        // Position 5 is the fourth document, which has no author, so its author view is hidden;
        // the next row has one and shows it.
        View nullAuthor = row(5);
        assertEquals("PDF文档如何加防伪水印", text(nullAuthor, R.id.article_title));
        assertEquals(View.GONE, nullAuthor.findViewById(R.id.author).getVisibility());
        assertEquals(View.VISIBLE, row(6).findViewById(R.id.author).getVisibility());
    }

    @Test
    public void tappingADocumentOpensItsDetailTwoPositionsAfterTheHeaders() {
        openDocumentsTab();
        row(2).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("22", detail.getStringExtra("ID"));
        assertEquals("水印王领跑数字水印技术", detail.getStringExtra("DOCUMENT_TITLE"));
        // A long press also opens the detail, here of the fifth document.
        row(6).performLongClick();
        assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("ID"));
    }

    @Test
    public void loadMoreAppendsUntilNoneAreLeftThenPullRefreshes() throws Exception {
        openDocumentsTab();
        // The first load adds five, for 10 with three left and the footer still hidden; the second
        // adds the last three, and the footer shows its no-more text.
        drag(350, 5);
        waitFor(() -> documents() == 10);
        assertEquals("", footer()); // three are left
        drag(350, 5);
        waitFor(() -> documents() == 13);
        assertEquals(0, DocumentFactory.leftDocumentsTag());
        assertEquals("没有更多了", footer());
        row(9).performClick();
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("ID"));
        // A further drag at the end loads nothing, and the footer text stays.
        drag(350, 5);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("没有更多了", footer());

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // While this lock is held, the pull has been made but all 13 are still listed, so a
        // refresh does not empty the list before its answer comes. After release the first five
        // replace them and eight are left again.
        synchronized (DocumentFactory.class) { // holds the refresh's answer back
            drag(5, 360);
            Thread.sleep(200);
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(13, documents());
        }
        waitFor(() -> documents() == 5);
        assertEquals(8, DocumentFactory.leftDocumentsTag());
        assertEquals("", footer());
    }

    @Test
    public void detailShowsTheDocumentOrSaysItFailed() {
        // ID 22 is the first document, whose content holds the checked phrase; ID 999 matches
        // none, so the screen shows its failure text.
        Intent intent = new Intent().putExtra("ID", "22").putExtra("DOCUMENT_TITLE", "T");
        DocumentDetailActivity detail = Robolectric.buildActivity(DocumentDetailActivity.class, intent).setup().get();
        TextView content = detail.findViewById(R.id.text_page_content);
        waitFor(() -> content.getText().toString().contains("看不见的水印"));
        assertEquals("T", ((TextView) detail.findViewById(R.id.text_page_title)).getText().toString());

        detail = Robolectric.buildActivity(DocumentDetailActivity.class, new Intent().putExtra("ID", "999")).setup().get();
        TextView failed = detail.findViewById(R.id.text_page_content);
        waitFor(() -> failed.getText().toString().equals("文档加载失败"));
    }
}
