package com.neusoft.neuchild.series.sgyy.data;

/**
 * One row of the download queue. State: 0 idle, 1 downloading, 2 paused, 4 waiting, 5 finished,
 * 6 error. Id -1 means the row is not stored yet.
 */
public class DownloadQueue {
    private int id = -1;
    private int bookid = -1;
    private int state = 0;
    private int type = 0;
    /**
     * Per mille, 0-1000.
     */
    private int completePercent = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookid() {
        return bookid;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCompletePercent() {
        return completePercent;
    }

    public void setCompletePercent(int completePercent) {
        this.completePercent = completePercent;
    }
}
