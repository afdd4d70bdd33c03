package com.syvolin.moutianshuiyinwang.model;

/**
 * One advert of the home page carousel: the address of its image and a caption.
 */
public class ADInfo {

    private String url;
    private String content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
