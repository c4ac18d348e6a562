// Stand-in for the reading engine: a plain screen that shows which book folder, chapter and page
// it was opened at, turns pages, keeps the user's bookmark and returns when closed.
package com.neusoft.bookengine.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.bookengine.engine.data.Bookmark;

public class BookEngine extends Activity {
    private TextView mText;
    private int mChapter;
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChapter = getIntent().getIntExtra("chapterIndex", 0);
        mPage = getIntent().getIntExtra("pageIndex", 1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mText = new TextView(this);
        Button next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage++;
                show();
            }
        });
        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(mText);
        layout.addView(next);
        layout.addView(close);
        setContentView(layout);
        show();
    }

    private void show() {
        mText.setText(getIntent().getStringExtra("bookRootPath") + "\nchapter " + mChapter + ", page " + mPage
                + " (" + getIntent().getStringExtra("orientation") + ")");
    }

    @Override
    public void finish() {
        int userId = getIntent().getIntExtra("userId", -1);
        if (userId != -1) {
            getSharedPreferences(Bookmark.PREFS, MODE_PRIVATE).edit()
                    .putString(userId + "_" + getIntent().getIntExtra("bookId", -1), mChapter + "_" + mPage).commit();
        }
        super.finish();
    }
}
