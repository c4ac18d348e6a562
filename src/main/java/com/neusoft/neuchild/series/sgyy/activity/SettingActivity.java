/*
 * Shows one check box for the welcome music, set from the stored choice; each toggle stores the
 * new choice through Utils and starts or stops the music on the shared MainApplication.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

/**
 * Settings: the welcome music's switch.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        CheckBox sound = findViewById(R.id.cb_sound);
        UiHelper.setTypeFace(sound);
        // The stored value is applied before the listener is attached, so this initial check
        // neither saves again nor touches the music.
        sound.setChecked(Utils.isOpenSound(this));
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setOpenSound(SettingActivity.this, isChecked);
                MainApplication application = (MainApplication) getApplication();
                if (isChecked) {
                    application.startPlayMusic();
                } else {
                    application.stopPlayMusic();
                }
            }
        });
    }
}
