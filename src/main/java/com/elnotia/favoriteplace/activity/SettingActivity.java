/*
 * Settings screen with a back button, a version-update check, an SMS feedback action, and a
 * new-version label that is refreshed each time the screen resumes.
 */
package com.elnotia.favoriteplace.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnotia.favoriteplace.R;

import unnamed.AccountExceptionHandler;
import unnamed.VersionChecker;

public class SettingActivity extends MiddleActivity{
	private TextView newVersionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("设置");
        newVersionText = (TextView) findViewById(R.id.new_version);

        Button left = (Button) findViewById(R.id.title_back);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the label reflects state after returning from another screen or
		// after a check.
		refreshViews();
	}

	/**
	 * 检查版本更新
	 */
	public void onVersionCheckClick(View view){
		VersionChecker.getInstance().executeCheck(this, true, true);
	}
	/**
	 * 反馈问题处理
	 * @param view
	 */
	public void onFeedbackClick(View view){
		// Opens a messaging app addressed to a fixed number with an empty message body.
		Uri smsToUri = Uri.parse("smsto:12345678900");  
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
		String message = "";
		intent.putExtra("sms_body", message);   
		startActivity(intent);
	}
	
    public void refreshViews() {
        // The label is only ever made visible here, never hidden again.
        if (AccountExceptionHandler.isShowNewVersion()) {
            newVersionText.setVisibility(View.VISIBLE);
        }
    }
}
