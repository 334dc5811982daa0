package com.elnotia.favoriteplace.activity;

/**
 * The app's screens share this base between the framework's BaseActivity and their own code.
 */
public class MiddleActivity extends com.obrilia.android.activity.BaseActivity {
}
