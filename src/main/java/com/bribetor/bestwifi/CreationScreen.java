/*
 * Shows an information screen about the location and storage permissions and scan limits, filling
 * two text views with built strings and making a third view open its own text as a link. The OK
 * and Cancel buttons end the activity with RESULT_OK or RESULT_CANCELED, which is what a caller
 * using startActivityForResult receives.
 */
package com.bribetor.bestwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CreationScreen extends Activity {	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_creation_screen);

		TextView txtMain1 = findViewById(R.id.textMain1);
		txtMain1.setText(getTextMain1());
		
		// Declared final so the anonymous listener can read it; the text is read at click time, so
		// whatever the layout puts in this view must parse as a URI.
		final TextView txtLink = findViewById(R.id.textLink);

		txtLink.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // Any failure, such as no installed app able to view the URI, is swallowed so a
	            // tap simply does nothing.
	            try {
	            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(txtLink.getText().toString())));
				} catch (Exception e) {
					// do nothing
				}
	        }
	    });
		
		TextView txtMain2 = findViewById(R.id.textMain2);
		txtMain2.setText(getTextMain2());
		
		Button btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty Intent carries no data; the caller learns which button was pressed
				// only from the result code.
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
		
		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}
	
	private String getTextMain1() {
		StringBuilder result = new StringBuilder();
		
		result.append("\n");
			
		result.append("When the app first runs it will request permission to access location services, without which it cannot function properly. ");
		result.append("Please note that this is a Google requirement for apps that perform WiFi scanning and I have no control over this.  ");
		result.append("\n\n");
		result.append("Storage permission is required to create the app's log file.  ");
		result.append("\n\n");
		result.append("Also, be aware that apps are limited in the number of scans they can make within particular periods.  See the following page for more details.");
		result.append("\n\n");
		
		return result.toString();
	}
	
	private String getTextMain2() {
		StringBuilder result = new StringBuilder();
		
		result.append("\n\n");
			
		result.append("The app does not store, transmit, or use your location in any way, so I would be grateful if you do not leave a negative review because of a requirement made by Google.");
					
		return result.toString();
	}
}
