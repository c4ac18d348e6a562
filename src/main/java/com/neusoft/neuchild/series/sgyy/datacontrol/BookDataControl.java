/*
 * Keeps books and gallery images as whole JSON documents in SQLite, with only the columns used for
 * lookup and ordering stored beside them, plus goods records and download queue rows in plain
 * columns. Writes of books, galleries and goods replace any row with the same id, so saving again
 * overwrites. Each instance uses the database shared through DatabaseHelper, and every query
 * closes its cursor before returning.
 */
package com.neusoft.neuchild.series.sgyy.datacontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.BookGallery;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.data.Goods;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the books, their galleries, the goods behind them and the download queue.
 */
public class BookDataControl {
    /**
     * Shared by all instances for both serializing into and parsing out of the json columns.
     */
    private static final Gson GSON = new Gson();
    private final SQLiteDatabase mDb;

    public BookDataControl(Context context) {
        mDb = DatabaseHelper.get(context);
    }

    /**
     * The stored books in sort order, or null when none is stored.
     */
    public List<Book> getBookMsg() {
        List<Book> books = new ArrayList<Book>();
        // Rows with equal sort order fall back to id order, so the list order is stable between
        // calls.
        Cursor c = mDb.rawQuery("SELECT json FROM book ORDER BY sort_order, id", null);
        while (c.moveToNext()) {
            books.add(GSON.fromJson(c.getString(0), Book.class));
        }
        c.close();
        // Callers must check for null rather than an empty list when no book is stored.
        return books.isEmpty() ? null : books;
    }

    public Book getBookForId(int id) {
        Cursor c = mDb.rawQuery("SELECT json FROM book WHERE id = ?", new String[]{String.valueOf(id)});
        Book book = c.moveToFirst() ? GSON.fromJson(c.getString(0), Book.class) : null;
        c.close();
        return book;
    }

    public void addBook(Book book) {
        updateBookMsg(book, false);
    }

    /**
     * Stores the book, its goods record and, when withGallerys is set, its gallery entries.
     */
    public void updateBookMsg(Book book, boolean withGallerys) {
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("sort_order", book.getSort_order());
        values.put("json", GSON.toJson(book));
        // Replacing on conflict makes this an upsert keyed by book id: the whole JSON and the sort
        // order are overwritten.
        mDb.insertWithOnConflict("book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // A goods record is written only when the book has a series, since the series id comes
        // from it; a book without one leaves any earlier goods row untouched.
        if (book.getSeries() != null) {
            addGoods(book.getId(), book.getPublisherId(), book.getSeries().getId());
        }
        // Gallery entries are saved only on request; addBook passes false, so it stores just the
        // book and its goods.
        if (withGallerys && book.getBookGallerys() != null) {
            for (BookGallery gallery : book.getBookGallerys()) {
                updateBookGallery(gallery);
            }
        }
    }

    public BookGallery getGallerys(int galleryId) {
        List<BookGallery> list = queryGallerys("id = ?", galleryId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The book's gallery images, leaving out its cover entry (defaultImg 1).
     */
    public List<BookGallery> getBookGallerysWithoutBookCover(int bookId) {
        // Relies on the default_img column copied out at save time, so only galleries saved
        // through updateBookGallery are found.
        return queryGallerys("book_id = ? AND default_img = 0", bookId);
    }

    private List<BookGallery> queryGallerys(String where, int arg) {
        List<BookGallery> list = new ArrayList<BookGallery>();
        // The WHERE text comes only from this class's own fixed strings and the single value is
        // bound as a parameter; ordering by id makes getGallerys return the lowest matching id.
        Cursor c = mDb.rawQuery("SELECT json FROM gallery WHERE " + where + " ORDER BY id",
                new String[]{String.valueOf(arg)});
        while (c.moveToNext()) {
            list.add(GSON.fromJson(c.getString(0), BookGallery.class));
        }
        c.close();
        return list;
    }

    public void updateBookGallery(BookGallery gallery) {
        ContentValues values = new ContentValues();
        values.put("id", gallery.getId());
        values.put("book_id", gallery.getBookId());
        values.put("default_img", gallery.getDefaultImg());
        values.put("json", GSON.toJson(gallery));
        mDb.insertWithOnConflict("gallery", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addGoods(int id, int publisherId, int seriesId) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("publisher_id", publisherId);
        values.put("series_id", seriesId);
        mDb.insertWithOnConflict("goods", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Goods getGoodsByID(int id) {
        Cursor c = mDb.rawQuery("SELECT publisher_id, series_id FROM goods WHERE id = ?",
                new String[]{String.valueOf(id)});
        Goods goods = c.moveToFirst() ? new Goods(c.getInt(0), c.getInt(1)) : null;
        c.close();
        return goods;
    }

    /**
     * The book's newest queue row, or null when it has none.
     */
    public DownloadQueue getDownloadQueueByBookid(int bookid) {
        // Descending id puts the most recently inserted row first, since ids come from
        // AUTOINCREMENT and only grow.
        List<DownloadQueue> list = queryQueue("bookid = ? ORDER BY id DESC", bookid);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The oldest row in this state, or null.
     */
    public DownloadQueue getDownloadQueueByState(int state) {
        List<DownloadQueue> list = getDownloadQueueListByState(state);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Rows in this state, oldest first: the waiting order.
     */
    public ArrayList<DownloadQueue> getDownloadQueueListByState(int state) {
        return queryQueue("state = ? ORDER BY id", state);
    }

    public ArrayList<DownloadQueue> getDownloadQueueListByBookid(int bookid) {
        return queryQueue("bookid = ? ORDER BY id", bookid);
    }

    private ArrayList<DownloadQueue> queryQueue(String where, int arg) {
        ArrayList<DownloadQueue> list = new ArrayList<DownloadQueue>();
        // The column order here must match the getInt indexes below.
        Cursor c = mDb.rawQuery("SELECT id, bookid, state, type, complete_percent FROM download_queue WHERE "
                + where, new String[]{String.valueOf(arg)});
        while (c.moveToNext()) {
            DownloadQueue queue = new DownloadQueue();
            queue.setId(c.getInt(0));
            queue.setBookid(c.getInt(1));
            queue.setState(c.getInt(2));
            queue.setType(c.getInt(3));
            queue.setCompletePercent(c.getInt(4));
            list.add(queue);
        }
        c.close();
        return list;
    }

    /**
     * A row with id -1 is inserted behind the others and gets its new id; any other is updated.
     */
    public synchronized void addDownloadQueue(DownloadQueue queue) {
        ContentValues values = new ContentValues();
        values.put("bookid", queue.getBookid());
        values.put("state", queue.getState());
        values.put("type", queue.getType());
        values.put("complete_percent", queue.getCompletePercent());
        if (queue.getId() == -1) {
            // insert returns the new row id, or -1 on failure, which leaves the object marked as
            // not stored.
            queue.setId((int) mDb.insert("download_queue", null, values));
        } else {
            // The update matches by id only and overwrites every column of the row with this
            // object's values.
            mDb.update("download_queue", values, "id = ?", new String[]{String.valueOf(queue.getId())});
        }
    }

    /**
     * Sets the progress of the book's newest row, leaving its state as the screens set it.
     */
    public void updateDownloadQueuePercent(int bookid, int perMille) {
        // Targets the same row getDownloadQueueByBookid returns; with no row for the book the
        // subquery yields NULL and nothing changes. For example (617, 42) sets the newest row of
        // book 42 to 617 per mille.
        mDb.execSQL("UPDATE download_queue SET complete_percent = ? WHERE id ="
                + " (SELECT MAX(id) FROM download_queue WHERE bookid = ?)", new Object[]{perMille, bookid});
    }

    public void deleteDownloadQueue(DownloadQueue queue) {
        // Deletes by id alone, so an unstored queue with id -1 matches no row.
        mDb.delete("download_queue", "id = ?", new String[]{String.valueOf(queue.getId())});
    }
}
