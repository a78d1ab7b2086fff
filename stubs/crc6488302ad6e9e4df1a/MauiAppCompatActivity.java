/*
 * Stand-in for .NET MAUI's Java base activity crc6488302ad6e9e4df1a.MauiAppCompatActivity (part of the
 * .NET MAUI host, not to be had here): a plain AppCompatActivity.
 */
package crc6488302ad6e9e4df1a;

import androidx.appcompat.app.AppCompatActivity;

public class MauiAppCompatActivity extends AppCompatActivity {

    public MauiAppCompatActivity() {
        super();
    }

    public MauiAppCompatActivity(int contentLayoutId) {
        super(contentLayoutId);
    }
}
