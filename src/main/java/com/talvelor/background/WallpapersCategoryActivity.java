package com.talvelor.background;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The wallpapers screen that the panel's background tile opens. Its title comes from the manifest.
 */
public class WallpapersCategoryActivity extends AppCompatActivity {
}
