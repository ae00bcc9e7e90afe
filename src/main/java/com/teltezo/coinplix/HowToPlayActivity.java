package com.teltezo.coinplix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains the three games and Refer and Win; opened from the profile tab.
 */
public class HowToPlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
    }
}
