/*
 * Shows the remote status screen by inflating the remote_status layout when the activity is
 * created; it holds no other state or behaviour.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.os.Bundle;

public class RemoteStatusActivity extends Activity {
	private static final boolean D = true;
	private static final String TAG = "RemoteStatusActivity";
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Set up the window layout
	        setContentView(R.layout.remote_status);
	    }

}
