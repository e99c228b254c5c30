/*
 * Hosts the profile screens inside one ActivityGroup and swaps the embedded child window between
 * the profile list and a profile editor. windowTrace records which is showing (0 list, 1 editor),
 * so Back goes from the editor to the list and finishes the group only from the list. Menu
 * creation and item selection are forwarded to whichever child is current.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class ProfileGroupActivity extends ActivityGroup {
	private final static String TAG="ProfileGroupActivity";
	public BetonTester mParent=null;
	
	private int windowTrace=0;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        showList();
	}
    
    
	@Override
	public void onBackPressed() {
        if(windowTrace==0)
      	  finish();
        else
    	// Zur ListView schalten
	    showList();
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		LocalActivityManager manager = getLocalActivityManager();
		Activity child = manager.getCurrentActivity();
		return child.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		LocalActivityManager manager = getLocalActivityManager();
		Activity child= manager.getCurrentActivity();	
		return child.onMenuItemSelected(featureId,item);
	}	

    public void showList()
    {
    	LocalActivityManager manager = getLocalActivityManager();
        // The child's decor view becomes this group's content and replaces whatever child was
        // shown before.
        Window w = manager.startActivity("List",new Intent(this, ProfileListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
 	        
        View view = w.getDecorView();            
        setContentView(view); 
         windowTrace=0;    	
    }    

      public void showProfile(Intent intent) 
      {
    	  // Profilbearbeitungsseite starten    	  
        LocalActivityManager manager = getLocalActivityManager();
        // The caller's intent picks the editor activity and its extras, and it is started under
        // the id "Profil".
        intent=intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window w = manager.startActivity("Profil",intent);
 	        
        View view = w.getDecorView();
        setContentView(view); 
        windowTrace=1;

        return;
      }
}
