/*
 * A serializable data holder for one picture book, with no logic beyond getters and setters and
 * one path lookup. It stores the book's identity, publisher, dates, age range and price. It also
 * stores remote and local paths for the book file, cover and thumbnail, and download sizes. It
 * links the book to its Series and to a list of BookGallery images. Because it is Serializable,
 * every non-transient field type, including Series, must be serializable, or writing a Book throws
 * NotSerializableException.
 */
package com.neusoft.neuchild.series.sgyy.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Book implements Serializable {

    /**
     * This stays -1 until setPublisherId is called.
     */
    private int publisherId = -1;

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    /**
     * -1 until the id is assigned with setId.
     */
    private int id = -1;

    private String name;

    private String publisher;

    private String publisher_short_name;
    private String pubdate;
    private String pubdetaildate;
    private int sort_order = -1;

    /**
     * Orientation is kept as a string code and defaults to "1".
     */
    private String orientation = "1";

    private long updatetime = 0;

    private String desc;//内容简介

    private String filePath;

    private String filePathLocal;

    private String ext;//书种

    /**
     * The price is held as received text; nothing here parses it as a number.
     */
    private String price;

    private String imagePath;//封面大图

    private String imagePathLocal;

    private String thumbPath;//封面缩略图

    private String thumbPathLocal;

    private String fileupdatetime;

    /**
     * Both sizes are strings that start at "0", so callers must parse them before doing arithmetic
     * such as a progress percentage.
     */
    private String totalSize = "0";

    private String currentSize = "0";

    /**
     * This starts at 0, and its other values are set only through setPay_status.
     */
    private int pay_status = 0;

    private String ages;

    private String ages_from;

    private String ages_to;

    private int cateId = -1;

    /**
     * The list starts empty rather than null, so getBookGallerys returns null only after
     * setBookGallerys(null).
     */
    private ArrayList<BookGallery> bookGallerys = new ArrayList<BookGallery>();

    //0表示不在养成屋，1表示在养成屋
    private int booshelfBook = -1;

    //0表示未购买，1表示已购买
    private int bookstoreBook = -1;

    private int downloadNum = 0;

    /**
     * null until set; it is a string like the other sizes.
     */
    private String decompressingFilesSize;

    /**
     * 服务器返回的操作这本绘本的时间
     */
    private long operatetime = 0;

    /**
     * Because this reference is serialized together with the book, the whole Series object graph
     * travels with it.
     */
    private Series series;

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePathLocal() {
        return filePathLocal;
    }

    public void setFilePathLocal(String filePathLocal) {
        this.filePathLocal = filePathLocal;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePathLocal() {
        return imagePathLocal;
    }

    public void setImagePathLocal(String imagePathLocal) {
        this.imagePathLocal = imagePathLocal;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPathLocal() {
        return thumbPathLocal;
    }

    public void setThumbPathLocal(String thumbPathLocal) {
        this.thumbPathLocal = thumbPathLocal;
    }

    public String getFileupdatetime() {
        return fileupdatetime;
    }

    public void setFileupdatetime(String fileupdatetime) {
        this.fileupdatetime = fileupdatetime;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(String currentSize) {
        this.currentSize = currentSize;
    }

    public int getPay_status() {
        return pay_status;
    }

    public void setPay_status(int pay_status) {
        this.pay_status = pay_status;
    }

    public String getAges() {
        return ages;
    }

    public void setAges(String ages) {
        this.ages = ages;
    }

    public String getAges_from() {
        return ages_from;
    }

    public void setAges_from(String ages_from) {
        this.ages_from = ages_from;
    }

    public String getAges_to() {
        return ages_to;
    }

    public void setAges_to(String ages_to) {
        this.ages_to = ages_to;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublisher_short_name() {
        return publisher_short_name;
    }

    public void setPublisher_short_name(String publisher_short_name) {
        this.publisher_short_name = publisher_short_name;
    }

    public int getCateId() {
        return cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    /**
     * This returns the live list rather than a copy, so adding to or removing from it changes this
     * book.
     */
    public ArrayList<BookGallery> getBookGallerys() {
        return bookGallerys;
    }

    /**
     * The list passed in is stored as is, so the caller and this book share it.
     */
    public void setBookGallerys(ArrayList<BookGallery> bookGallerys) {
        this.bookGallerys = bookGallerys;
    }

    public int getBooshelfBook() {
        return booshelfBook;
    }

    public void setBooshelfBook(int booshelfBook) {
        this.booshelfBook = booshelfBook;
    }

    public int getBookstoreBook() {
        return bookstoreBook;
    }

    public void setBookstoreBook(int bookstoreBook) {
        this.bookstoreBook = bookstoreBook;
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public String getDecompressingFilesSize() {
        return decompressingFilesSize;
    }

    public void setDecompressingFilesSize(String decompressingFilesSize) {
        this.decompressingFilesSize = decompressingFilesSize;
    }

    public String getPubdetaildate() {
        return pubdetaildate;
    }

    public void setPubdetaildate(String pubdetaildate) {
        this.pubdetaildate = pubdetaildate;
    }

    public long getOperatetime() {
        return operatetime;
    }

    public void setOperatetime(long operatetime) {
        this.operatetime = operatetime;
    }

    /**
     * Whatever type is passed, this returns filePath.
     */
    public String getFilePathByType(int type) {
        return filePath;
    }
}
