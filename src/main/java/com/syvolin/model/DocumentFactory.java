package com.syvolin.model;

import android.content.Context;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Pages through the server's documents. getFirstDocuments starts over at the page it is given;
 * each getNextDocument then fetches the page after the last one fetched, with the same size;
 * leftDocumentsTag says how many documents the server holds beyond those fetched so far. The
 * calls talk to the server, so they run on worker threads. A failed or refused request gives an
 * empty list and leaves the paging where it was.
 */
public class DocumentFactory {

    private static int mPage = 0;
    private static int mSize = 0;
    private static int mTotal = 0;
    private static int mFetched = 0;

    private static String getDocumentsUrl() {
        return MyConstance.HTTP_HOST + "/sywapp/public/index.php/" + MyConstance.API_VERSION
                + "/document_factory/get_documents";
    }

    private static String getDocumentUrl() {
        return MyConstance.HTTP_HOST + "/sywapp/public/index.php/" + MyConstance.API_VERSION
                + "/document_factory/get_document";
    }

    /**
     * Page page (from "1") of size documents. Every call asks the server: isRefresh (a
     * pull-to-refresh rather than the first load) and isCache (an answer from a cache would do)
     * do not change the answer, since nothing is cached. A new list each call.
     */
    public static synchronized ArrayList<Document> getFirstDocuments(Context context, String page, String size,
                                                                     boolean isRefresh, boolean isCache) {
        int pageNumber = Integer.parseInt(page);
        int pageSize = Integer.parseInt(size);
        ArrayList<Document> list = new ArrayList<Document>();
        JSONObject data = getDocumentsPage(pageNumber, pageSize);
        if (data != null) {
            mPage = pageNumber;
            mSize = pageSize;
            mTotal = data.optInt("total");
            addDocuments(data, list);
            mFetched = (pageNumber - 1) * pageSize + list.size();
        }
        return list;
    }

    /**
     * The page after the last one fetched; empty before any first page or when none are left.
     */
    public static synchronized ArrayList<Document> getNextDocument(Context context) {
        ArrayList<Document> list = new ArrayList<Document>();
        if (mPage < 1 || leftDocumentsTag() <= 0) {
            return list;
        }
        JSONObject data = getDocumentsPage(mPage + 1, mSize);
        if (data != null) {
            mPage++;
            mTotal = data.optInt("total");
            addDocuments(data, list);
            mFetched += list.size();
        }
        return list;
    }

    /**
     * How many documents are left after those fetched; 0 before the first page.
     */
    public static synchronized int leftDocumentsTag() {
        return Math.max(0, mTotal - mFetched);
    }

    /**
     * The document with this id, with its content; null when the server has none or cannot be
     * reached.
     */
    public static Document getDocument(String id) {
        try {
            JSONObject data = request(getDocumentUrl() + "?id=" + URLEncoder.encode(id, "UTF-8"));
            return data == null ? null : new Document(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject getDocumentsPage(int page, int size) {
        return request(getDocumentsUrl() + "?page=" + page + "&size=" + size);
    }

    private static void addDocuments(JSONObject data, ArrayList<Document> list) {
        JSONArray array = data.optJSONArray("list");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new Document(item));
            }
        }
    }

    /**
     * The "data" object of the server's answer; null unless the answer has code 200.
     */
    private static JSONObject request(String url) {
        JSONObject answer = LoginUserManager.serverAnswer(url, null);
        return answer == null ? null : answer.optJSONObject("data");
    }
}
