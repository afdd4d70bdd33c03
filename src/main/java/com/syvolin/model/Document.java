package com.syvolin.model;

import org.json.JSONObject;

/**
 * One document of the documents tab, as the server sends it. A list entry has no content; a
 * document fetched on its own has its id, title and content only. A JSON null reads as the text
 * "null" (the list hides an author of "null").
 */
public class Document {

    private String id;
    private String title;
    private String description;
    private String author;
    private String create_time;
    private String realThumb;
    private String content;

    public Document(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        author = json.optString("author");
        create_time = json.optString("create_time");
        realThumb = json.optString("real_thumb");
        content = json.optString("content");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Seconds since the epoch, as decimal text.
     */
    public String getCreate_time() {
        return create_time;
    }

    public String getRealThumb() {
        return realThumb;
    }

    /**
     * The document's body as HTML.
     */
    public String getContent() {
        return content;
    }
}
