/*
 * Serializable model carrying only an id, which stays -1 when none is filled in.
 */
package com.neusoft.neuchild.series.sgyy.data;

import java.io.Serializable;

public class Series implements Serializable {
    private int id = -1;

    public int getId() {
        return id;
    }
}
