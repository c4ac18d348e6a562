/*
 * Collects an account name and password, checks locally that neither is empty, then runs the login
 * on a new thread. The answer comes back through UiHelper.sHandler: "successful" refreshes the
 * application's user, returns RESULT_OK to the caller and closes the screen, and anything else
 * shows a failure toast.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.customerview.MyToast;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

/**
 * Signs in with account and password at the store server and stores the login user.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText account = findViewById(R.id.et_account);
        final EditText password = findViewById(R.id.et_password);
        final Button signIn = findViewById(R.id.btn_sign_in);
        UiHelper.setTypeFace(signIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; the password is used exactly as typed, so leading or
                // trailing spaces count.
                final String name = account.getText().toString().trim();
                final String pwd = password.getText().toString();
                if (Utils.isEmpty(name) || Utils.isEmpty(pwd)) {
                    MyToast.toast(LoginActivity.this, R.string.login_empty, Toast.LENGTH_SHORT);
                    return;
                }
                // Stays disabled until the answer is handled, so repeated taps cannot start a
                // second login while one runs; it is re-enabled on both success and failure.
                signIn.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String state = new UpdateDatabase(getApplicationContext()).login(name, pwd);
                        UiHelper.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                signIn.setEnabled(true);
                                // Comparing from the literal keeps a null state from throwing; a
                                // null state counts as a failure.
                                if ("successful".equals(state)) {
                                    ((MainApplication) getApplication()).updateUser();
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    MyToast.toast(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
