/*
 * Hosts three tabs running LocalListActivity, RemoteListActivity and ProfileGroupActivity, and
 * keeps the database adapter, Bluetooth adapter, chat service and custom title reachable through
 * the static mainApp. onCreate opens the database, ensures the data folder on external storage
 * exists and builds the tabs; onDestroy stops the chat service and closes the database.
 * checkConnectBT starts a connection and may first ask the system to enable Bluetooth, resuming in
 * onActivityResult. connectBluetooth then picks a paired device and setupChat connects to it.
 * setBTHandler stores the Handler that is given to the chat service, and BTStatus records the
 * connection state.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class BetonTester extends TabActivity {
	public final static boolean D = true;
	public final static boolean DEVEL = false;
	public final static boolean D_PROFILELISTACT = true;
	
    private TextView mTitle;
    private TextView mTitleLeft;
    private TextView mTitleRight;
    
    public final static String DATASUBDIRECTORY = "BetonTesterData";
    
	/**
	 * Set in onCreate to the running instance, so other classes can reach its database adapter,
	 * Bluetooth service and title through this static field; it holds the last created instance.
	 */
	public static BetonTester mainApp = null;
	/**
	 * Holds one of the BT_STATE codes below; checkConnectBT reads it, while connectBluetooth and
	 * onActivityResult write it.
	 */
	public int BTStatus=0;
	public static final int BT_STATE_IDLE=0;
	public static final int BT_STATE_CONNECTED=1;
	public static final int BT_STATE_CONNECTION_STARTED=2;
	public static final int BT_STATE_ON_STARTED=3;
	public static final int BT_STATE_CONNECTION_IMPOSIBLE=4;

	// BTConnector ------------------------------------------
	private String selectedBtName = null;
	/**
	 * Name and address of the device chosen in connectBluetooth; setupChat connects to
	 * selectedBtAddress, so it must be set before that call.
	 */
	private String selectedBtAddress = null;
    /**
     * Kept so that setupChat can hand it to a BluetoothChatService created later than the
     * setBTHandler call.
     */
    private Handler mTabHandler = null;

    // Bluetooth -----------------------------------
	public BluetoothChatService mChatService = null;
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    public BluetoothAdapter mBluetoothAdapter = null;

	// DB-Stuff -----------------------------------------
	public BetonTesterDbAdapter mDbHelper = null;

	private static final String TAG = "BetonTester";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first, and the database is opened before super.onCreate, so the tab activities
        // started below find mainApp and an open mDbHelper.
        mainApp = this;
        
        mDbHelper = new BetonTesterDbAdapter(this);
        mDbHelper.open();

        super.onCreate(savedInstanceState);
        
        // create Data sub directory
        File dir = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
        if (!dir.exists())
            dir.mkdirs();

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must run before setContentView and setFeatureInt after it; Android
        // throws if a feature is requested once content is set.
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

       
        // Set up the custom title
        
        mTitleLeft = (TextView) findViewById(R.id.title_left_text);
        mTitleLeft.setText(R.string.app_name);
        mTitleRight = (TextView) findViewById(R.id.title_right_text);
        // The right title text shows the connection state and is changed later through
        // setTitleRight.
        mTitleRight.setText(R.string.no_connect);
        
        // Null when the device has no Bluetooth hardware; onStart handles that case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // create Tabs
        TabHost tabHost = this.getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
        // Each tab hosts its own activity launched from an Intent; the tags local, remote and
        // profile identify the tabs in the TabHost.
        intent = new Intent().setClass(this, LocalListActivity.class);
        spec = tabHost.newTabSpec("local");
        spec.setIndicator(this.getString(R.string.localTabIndicator));
        spec.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, RemoteListActivity.class);
        spec = tabHost.newTabSpec("remote");
        spec.setIndicator(this.getString(R.string.remoteTabIndicator));
        spec.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, ProfileGroupActivity.class);
        spec = tabHost.newTabSpec("profile");
        spec.setIndicator(this.getString(R.string.profileTabIndicator));
        spec.setContent(intent);
        tabHost.addTab(spec);

        // Opens on the local tab.
        tabHost.setCurrentTab(0);
    }
        
        /**
         * Runs on every start, so the dialog appears again whenever the activity returns without
         * an adapter.
         */
        @Override
        public void onStart() {
        	super.onStart();
            // Without a Bluetooth adapter the app cannot work, so it is closed
            if (mBluetoothAdapter == null) {
                new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.no_bluetooth)
                .setPositiveButton(android.R.string.ok,
                           new DialogInterface.
                           OnClickListener() {
                           public void onClick(DialogInterface dialog,
                    			   int whichButton) {
                        	   // The activity only closes after the user confirms the dialog.
                        	   finish();
                           }}
                              )
                .show();
            }
        }

       @Override
       public void onDestroy() {
       	super.onDestroy();
           // The chat service is only created in setupChat, so it may still be null here.
           if(mChatService != null) mChatService.stop();
           mDbHelper.close();
       }

    public void setTitleRight(String title) {
         mTitleRight.setText(title);
    }

    public void setTitleRight(int TitleId) {
         mTitleRight.setText(TitleId);
    }
    

    /**
     * If the service already exists, the new handler is passed to it right away, so Bluetooth
     * messages go to whichever caller registered last.
     */
    public void setBTHandler(Handler handler) {
    	mTabHandler=handler;
        if (mChatService!=null) mChatService.setBluetoothHandler(handler);
    }
    
    /**
     * Returns a BT_STATE code. Once BTStatus is CONNECTION_IMPOSIBLE it is returned with no retry,
     * and this class never resets it. If Bluetooth is off, the system enable request starts and
     * IDLE is returned at once, the connection continuing in onActivityResult. A connected service
     * gives CONNECTED; otherwise connectBluetooth decides. Expects mBluetoothAdapter to be
     * non-null.
     */
    public int checkConnectBT() {
    	int retVal;
    	if(BTStatus == BT_STATE_CONNECTION_IMPOSIBLE) {
    		retVal = BTStatus;
    	}
    	else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            retVal = BT_STATE_IDLE;
        }
        else if(mChatService != null && mChatService.isConnected()) {
            retVal = BT_STATE_CONNECTED;
        }
        else {
        	retVal = connectBluetooth();
        }
        return retVal;
	} // ENDE Conntect BT
    
    /**
     * Only REQUEST_ENABLE_BT is handled; any other request code falls through the switch without
     * action.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // The state code returned here is not used; connectBluetooth's dialogs and
                // BTStatus carry the outcome.
                connectBluetooth();
            } else {
                // User did not enable Bluetooth or an error occured
                BTStatus = BT_STATE_CONNECTION_IMPOSIBLE; 
                // Having set CONNECTION_IMPOSIBLE above, every later checkConnectBT call returns
                // it immediately without asking again.
                new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_btn_speak_now)
                .setMessage(R.string.bt_not_enabled)
                .setPositiveButton(android.R.string.ok,null )
                .show();
            }
            break;
        }
    }
    
    /**
     * Returns CONNECTED without doing anything if the service is already connected. It returns
     * CONNECTION_IMPOSIBLE when there are no paired devices or none match, and CONNECTION_STARTED
     * otherwise. The two failure cases show a dialog but leave BTStatus unchanged, so the next
     * checkConnectBT tries again.
     */
    private int connectBluetooth() {
    	int retVal=BT_STATE_CONNECTED;
    	
        if ((mChatService == null) || !mChatService.isConnected() ) {
        	// Get a set of currently paired devices
        	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        	if (pairedDevices.size() == 0) {
                new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.bt_not_paired_device)
                .setPositiveButton(android.R.string.ok,null )
                .show();
                retVal=BT_STATE_CONNECTION_IMPOSIBLE; 
        	} else {
            	// Parallel lists: index i of btName and btAddress describe the same device, which
            	// the choice dialog relies on.
            	final ArrayList<String> btName =  new ArrayList<String>();
            	final ArrayList<String> btAddress = new ArrayList<String>();

                // Collect the paired devices whose name starts with "BetonTester"
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                    		// Example: a device named BetonTester01 (13 characters) matches, while
                    		// a name of exactly BetonTester has length 11 and is skipped because
                    		// the length must exceed 11. A null name is skipped before any string
                    		// call.
                    		if ((device.getName() != null) && (device.getName().length() > 11) && (device.getName().substring(0, 11).compareTo("BetonTester") == 0)) {
                    		   	   btName.add(device.getName());
                    		   	   btAddress.add(device.getAddress());
                        	}
                    }

        		    if (btName.size() ==0) {
                        new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.bt_not_betontester_device)
                        .setPositiveButton(android.R.string.ok,null )
                        .show();
                        return BT_STATE_CONNECTION_IMPOSIBLE; 
        		    } else {

        		    	// With a single match the connection starts without asking the user.
        		    	if (btName.size()==1) {
                        		selectedBtName = btName.get(0);
                        		selectedBtAddress = btAddress.get(0);
                        		setupChat();
                                BTStatus = BT_STATE_CONNECTION_STARTED;
                                return BT_STATE_CONNECTION_STARTED;
        		    	} else {
        		    		// The dialog labels keep the list order, so the clicked index selects
        		    		// the same entry in btAddress.
        		    		String[] cs = new String[btName.size()];
        		    		for(int i=0; i<btName.size(); i++) {
        		    			cs[i]=btName.get(i);
        		    		}

        		    		// Let the user choose one of several devices
	    		            new AlertDialog.Builder(this)
	    		            .setTitle(R.string.bt_choise_device)
	    		            .setIcon(android.R.drawable.ic_dialog_info)
	    		            .setSingleChoiceItems (cs,0, new DialogInterface.OnClickListener() {
	                           // Runs only when the user taps an entry; the pre-checked first item
	                           // alone does not connect.
	                           public void onClick(DialogInterface dlg, int item) {
	                        		selectedBtName = btName.get(item);
	                        		selectedBtAddress = btAddress.get(item);
	                        		setupChat();
		                           dlg.dismiss();
	                           }
	    		            }).show();
	                        
	                        // Returned before the user has chosen; the connection starts later
	                        // from the click handler.
	                        retVal =BT_STATE_CONNECTION_STARTED; 
        		    	}
        		    }
                }
                // Only the multi-device case gets here, because the single-device and no-match
                // cases return earlier.
                BTStatus = BT_STATE_CONNECTION_STARTED;
                retVal=BT_STATE_CONNECTION_STARTED; 
        	}
        } 
        return retVal;
    }

    /**
     * Creates the chat service on first use with the stored tab handler and reuses it afterwards.
     * It needs selectedBtAddress set, since getRemoteDevice throws IllegalArgumentException for an
     * invalid address. start is called before connect on each attempt.
     */
    private void setupChat() {
    if(mChatService == null) 
        mChatService = new BluetoothChatService(this, mTabHandler);
    
    // Shows the connecting state in the right title until something else replaces it.
    setTitleRight(R.string.bt_statbar_btconnecting);

    // Get the BluetoothDevice object
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedBtAddress);
    // Attempt to connect to the device
    mChatService.start();
    mChatService.connect(device);
}    
}
