/*
 * Stand-in for .NET MAUI's Java base application crc6488302ad6e9e4df1a.MauiApplication (part of the
 * .NET MAUI host, not to be had here): a plain Application.
 */
package crc6488302ad6e9e4df1a;

import android.app.Application;

public class MauiApplication extends Application {
}
