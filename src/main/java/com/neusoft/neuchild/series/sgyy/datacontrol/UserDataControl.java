/*
 * Reads and writes the single login user row and the user-book purchase pairs in the shared
 * database.
 */
package com.neusoft.neuchild.series.sgyy.datacontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.neusoft.neuchild.series.sgyy.data.User;

/**
 * Local store of the login user and of the books each user has bought.
 */
public class UserDataControl {
    private final SQLiteDatabase mDb;

    public UserDataControl(Context context) {
        mDb = DatabaseHelper.get(context);
    }

    /**
     * Never null: a User with id -1 when nobody is logged in.
     */
    public User getLoginUser() {
        // The login user always lives in the row with id 0; saveLoginUser writes there too, so at
        // most one user is stored.
        Cursor c = mDb.rawQuery("SELECT user_id, name FROM login_user WHERE id = 0", null);
        User user = c.moveToFirst() ? new User(c.getInt(0), c.getString(1)) : new User();
        c.close();
        return user;
    }

    public void saveLoginUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", 0);
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        // Replacing the id 0 row overwrites the previous login user instead of adding a second
        // one.
        mDb.insertWithOnConflict("login_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isBoughtBook(int userId, int bookId) {
        Cursor c = mDb.rawQuery("SELECT 1 FROM bought WHERE user_id = ? AND book_id = ?",
                new String[]{String.valueOf(userId), String.valueOf(bookId)});
        // Any matching row means bought; only existence is checked.
        boolean bought = c.moveToFirst();
        c.close();
        return bought;
    }

    public void setBoughtBook(int userId, int bookId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("book_id", bookId);
        // Ignoring conflicts makes marking an already bought book a no-op instead of an error.
        mDb.insertWithOnConflict("bought", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
