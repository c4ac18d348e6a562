/*
 * A read-only id and name for a user rank; id defaults to -1.
 */
package com.neusoft.neuchild.series.sgyy.data;

public class UserRank {
    private int id = -1;

    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
