// Stand-in for PdfiumAndroid's PdfDocument: only its Meta and Bookmark types, which the PDFView
// stand-in fills from what itext's PdfReader reads. The real library is not available here.
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    /**
     * The document's info entries; "" for one the document does not have.
     */
    public static class Meta {
        private final String title;
        private final String author;
        private final String subject;
        private final String keywords;
        private final String creator;
        private final String producer;
        private final String creationDate;
        private final String modDate;

        public Meta(String title, String author, String subject, String keywords, String creator,
                    String producer, String creationDate, String modDate) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getSubject() {
            return subject;
        }

        public String getKeywords() {
            return keywords;
        }

        public String getCreator() {
            return creator;
        }

        public String getProducer() {
            return producer;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getModDate() {
            return modDate;
        }
    }

    /**
     * An outline entry; pageIdx is zero-based.
     */
    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        private final List<Bookmark> children = new ArrayList<Bookmark>();

        public Bookmark(String title, long pageIdx) {
            this.title = title;
            this.pageIdx = pageIdx;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }
}
