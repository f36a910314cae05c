// Stand-in for FaceUnity's FUBeautyActivity, a beauty-camera engine: a plain screen that says the
// beauty camera is not available here.
package com.faceunity.nama.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FUBeautyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("美颜相机在此设备上不可用");
        setContentView(text);
    }
}
