package com.bribetor.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bribetor.bestwifi.R;

/**
 * Shows the log lines of the TAG extra; Save writes them to the LOG_FILE_NAME extra.
 */
public class ShowLogs extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_logs);

		final String tag = getIntent().getStringExtra("TAG");
		final String logs = LogUtils.getLogs(tag, "I", 200);
		((TextView) findViewById(R.id.textLogs)).setText(logs);

		findViewById(R.id.buttonSaveLogs).setOnClickListener(v -> {
			LogUtils.saveLogsAndShowResult(this, tag, getIntent().getStringExtra("LOG_FILE_NAME"), logs);
		});
	}
}
