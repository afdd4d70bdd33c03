/*
 * Groups MIME type strings for sharing content by kind; FILE's wildcard matches any type.
 */
package com.welvevia.kuaiqu.share;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means the compiler drops this annotation; only its constants survive.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ShareContentType {

    /**
     * 分享到音乐
     */
    String AUDIO = "audio/*";

    /**
     * 分享到文件
     */
    String FILE = "*/*";

    /**
     * 分享到文本
     */
    String TEXT = "text/plain";

    /**
     * 分享到图片
     */
    String IMAGE = "image/*";

    /**
     * 分享到视频
     */
    String VIDEO = "video/*";

    /**
     * 分享到PDF
     */
    String PDF = "application/pdf";

}
