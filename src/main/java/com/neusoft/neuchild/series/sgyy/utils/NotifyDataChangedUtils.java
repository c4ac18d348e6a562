package com.neusoft.neuchild.series.sgyy.utils;

import java.util.Observable;

/**
 * Tells the screens that the book list changed, and how.
 */
public class NotifyDataChangedUtils extends Observable {
    public enum DateType {
        TYPE_NONE, TYPE_FRIST_INIT, TYPE_LOCAL_INIT, TYPE_LOGIN_INIT
    }

    public void notifyChangeDate(DateType type) {
        setChanged();
        notifyObservers(type);
    }
}
