/*
 * A serializable record for one image in a book's gallery, as held in Book's bookGallerys list. It
 * stores its own id and a bookId, plus three pairs of remote and local paths: a plain url, an
 * original and a thumbnail. It also has an integer defaultImg flag. It has only getters and
 * setters, so nothing keeps the remote and local paths of a pair in sync; each path is set on its
 * own.
 */
package com.neusoft.neuchild.series.sgyy.data;

import java.io.Serializable;

public class BookGallery implements Serializable{
    /**
     * Both ids start at -1 until they are set.
     */
    private int id = -1;
    private int bookId = -1;
    private String urlPath;
    private String urlLocalPath;
    /**
     * defaultImg starts at 0, and other values come only from setDefaultImg.
     */
    private int defaultImg = 0;
    /**
     * original_ and thumbnail_ paths follow the same remote and local pattern as urlPath and
     * urlLocalPath.
     */
    private String original_urlPath;
    private String original_urlLocalPath;
    private String thumbnail_urlPath;
    private String thumbnail_urlLocalPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getDefaultImg() {
        return defaultImg;
    }

    public void setDefaultImg(int defaultImg) {
        this.defaultImg = defaultImg;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getUrlLocalPath() {
        return urlLocalPath;
    }

    public void setUrlLocalPath(String urlLocalPath) {
        this.urlLocalPath = urlLocalPath;
    }

    public String getOriginal_urlPath() {
        return original_urlPath;
    }

    public void setOriginal_urlPath(String original_urlPath) {
        this.original_urlPath = original_urlPath;
    }

    public String getOriginal_urlLocalPath() {
        return original_urlLocalPath;
    }

    public void setOriginal_urlLocalPath(String original_urlLocalPath) {
        this.original_urlLocalPath = original_urlLocalPath;
    }

    public String getThumbnail_urlPath() {
        return thumbnail_urlPath;
    }

    public void setThumbnail_urlPath(String thumbnail_urlPath) {
        this.thumbnail_urlPath = thumbnail_urlPath;
    }

    public String getThumbnail_urlLocalPath() {
        return thumbnail_urlLocalPath;
    }

    public void setThumbnail_urlLocalPath(String thumbnail_urlLocalPath) {
        this.thumbnail_urlLocalPath = thumbnail_urlLocalPath;
    }
}
