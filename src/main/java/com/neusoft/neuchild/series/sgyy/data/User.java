package com.neusoft.neuchild.series.sgyy.data;

/**
 * The login user. Id -1 means nobody; a temporary account has an empty name.
 */
public class User {
    private int userId = -1;
    private String name;

    public User() {
    }

    public User(int userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
