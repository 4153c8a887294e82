/*
 * Shows the device's brand, OS release, model, manufacturer and CPU architecture in text views.
 * The architecture comes from the os.arch system property. The screen then scrolls to the bottom
 * once laid out, and up navigation closes it.
 */
package com.selsafen.sip.media.iqdialer.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.iqdialer.R;

public class deviceInfo extends AppCompatActivity {
    ScrollView scrollView;

    // Up navigation closes the screen
    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.logodark)));
        TextView brand = findViewById(R.id.brand);
        TextView release = findViewById(R.id.release);
        TextView model = findViewById(R.id.model);
        TextView manufacture = findViewById(R.id.manufacture);
        TextView architecture = findViewById(R.id.architecture);

       try {
           String arch = System.getProperty("os.arch");
           brand.setText(Build.BRAND);
           release.setText(Build.VERSION.RELEASE);
           model.setText(Build.MODEL);
           manufacture.setText(Build.MANUFACTURER);
           architecture.setText(arch);
       }catch (Exception e){
           e.printStackTrace();
       }

       scrollView = findViewById(R.id.scroll_info);
        // Posting defers the scroll until after layout, so getBottom returns a measured position
        // rather than 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0,scrollView.getBottom());
            }
        });

    }
}
