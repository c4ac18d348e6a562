package com.neusoft.neuchild.series.sgyy.data;

/**
 * The item behind a book or bundle id: who publishes it and in which series it is.
 */
public class Goods {
    private int publisherId = -1;
    private int seriesId = -1;

    public Goods(int publisherId, int seriesId) {
        this.publisherId = publisherId;
        this.seriesId = seriesId;
    }

    public int getPublisherId() {
        return publisherId;
    }

    public int getSeriesId() {
        return seriesId;
    }
}
