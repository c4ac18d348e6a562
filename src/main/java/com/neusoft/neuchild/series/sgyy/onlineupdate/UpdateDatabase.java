package com.neusoft.neuchild.series.sgyy.onlineupdate;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.BookGallery;
import com.neusoft.neuchild.series.sgyy.data.BookPackage;
import com.neusoft.neuchild.series.sgyy.data.User;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client of the store's server: accounts, the series' books, single books, bundles and payment.
 * What it receives is stored through the datacontrol classes.
 */
public class UpdateDatabase {
    private static final Gson GSON = new Gson();
    private final BookDataControl mBookDataControl;
    private final UserDataControl mUserDataControl;

    public UpdateDatabase(Context context) {
        mBookDataControl = new BookDataControl(context);
        mUserDataControl = new UserDataControl(context);
    }

    private static boolean isOk(JsonObject answer) {
        return answer != null && answer.has("status") && answer.get("status").getAsInt() == 0;
    }

    /**
     * Makes a temporary account and stores it as the login user; "successful" when done.
     */
    public String signupTemp(String p1, String p2, String p3, String p4) {
        return storeUser(InternetUtils.requestJson("/user/signupTemp", "p1", p1, "p2", p2, "p3", p3, "p4", p4));
    }

    /**
     * Signs in at the server and stores the account as the login user; "successful" when done.
     */
    public String login(String account, String password) {
        return storeUser(InternetUtils.requestJson("/user/login", "account", account, "password", password));
    }

    private String storeUser(JsonObject answer) {
        if (!isOk(answer)) {
            return answer == null ? "failed" : String.valueOf(answer.get("message"));
        }
        mUserDataControl.saveLoginUser(GSON.fromJson(answer.get("user"), User.class));
        return "successful";
    }

    /**
     * The series' books with this user's pay status, stored locally; null on failure. Books
     * keep what was stored of them locally (paths, download data) under the server's fields.
     */
    public List<Book> requestBookPackageById(int userId, int seriesId) {
        JsonObject answer = InternetUtils.requestJson("/series/books", "userId", userId, "seriesId", seriesId);
        if (!isOk(answer)) {
            return null;
        }
        List<Book> books = new ArrayList<Book>();
        for (JsonElement element : answer.getAsJsonArray("books")) {
            JsonObject json = element.getAsJsonObject();
            Book book = mBookDataControl.getBookForId(json.get("id").getAsInt());
            book = merge(book == null ? new Book() : book, json);
            mBookDataControl.updateBookMsg(book, false);
            if (book.getPay_status() == 1) {
                mUserDataControl.setBoughtBook(userId, book.getId());
            }
            books.add(book);
        }
        return books;
    }

    /**
     * Refreshes book and its gallery from the server and stores them: 0 ok, 3 taken off sale,
     * any other value failed.
     */
    public int requestSingleBook(int bookId, int userId, Book book) {
        JsonObject answer = InternetUtils.requestJson("/book/detail", "bookId", bookId, "userId", userId);
        if (answer == null || !answer.has("status")) {
            return 1;
        }
        int status = answer.get("status").getAsInt();
        if (status != 0) {
            return status;
        }
        merge(book, answer.getAsJsonObject("book"));
        ArrayList<BookGallery> gallerys = new ArrayList<BookGallery>();
        for (JsonElement element : answer.getAsJsonArray("gallerys")) {
            BookGallery gallery = GSON.fromJson(element, BookGallery.class);
            BookGallery stored = mBookDataControl.getGallerys(gallery.getId());
            if (stored != null && gallery.getUrlPath() != null && gallery.getUrlPath().equals(stored.getUrlPath())) {
                gallery.setUrlLocalPath(stored.getUrlLocalPath());
            }
            gallerys.add(gallery);
        }
        book.setBookGallerys(gallerys);
        mBookDataControl.updateBookMsg(book, true);
        if (book.getPay_status() == 1) {
            mUserDataControl.setBoughtBook(userId, bookId);
        }
        return 0;
    }

    /**
     * Sets each of the server's fields on book, leaving the others as they are.
     */
    private static Book merge(Book book, JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            try {
                Field field = Book.class.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(book, GSON.fromJson(entry.getValue(), field.getGenericType()));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // a field this app does not keep
            }
        }
        return book;
    }

    /**
     * The bundle with this user's pay status, or null.
     */
    public BookPackage getSingleBundle(int userId, int bundleId) {
        JsonObject answer = InternetUtils.requestJson("/bundle", "userId", userId, "bundleId", bundleId);
        return isOk(answer) ? GSON.fromJson(answer.get("bundle"), BookPackage.class) : null;
    }

    /**
     * 0 when the user already owns the goods, else 1; -1 when the server can't tell.
     */
    public int is_paid(int userId, String goodsId, String p3, String p4, String p5) {
        JsonObject answer = InternetUtils.requestJson("/pay/check", "userId", userId, "goodsId", goodsId);
        return answer == null ? -1 : answer.get("status").getAsInt();
    }

    /**
     * Pays for a book or the bundle; true only when the server says it was paid.
     */
    public boolean pay(int userId, boolean isPackage, int id) {
        JsonObject answer = InternetUtils.requestJson("/pay", "userId", userId, "type", isPackage ? "bundle" : "book", "id", id);
        return isOk(answer) && answer.get("paid").getAsBoolean();
    }

    /**
     * Type 0 counts one more download of the book.
     */
    public int updateBookDownloadOrCollectionNum(int bookId, int type) {
        JsonObject answer = InternetUtils.requestJson("/book/count", "bookId", bookId, "type", type);
        return isOk(answer) ? 0 : 1;
    }

    public int registerNotificationToken(String token) {
        return isOk(InternetUtils.requestJson("/push/token", "token", token)) ? 0 : 1;
    }
}
