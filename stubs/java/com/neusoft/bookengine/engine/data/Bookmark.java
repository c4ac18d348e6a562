// Stand-in for the reading engine's bookmark: where a user stopped reading a book.
package com.neusoft.bookengine.engine.data;

public class Bookmark {
    /**
     * The engine keeps bookmarks in these preferences as "userId_bookId" = "chapter_page".
     */
    public static final String PREFS = "bookmarks";
    public int userId;
    public int bookId;
    public int chapterIndex;
    public int pageIndex;
}
