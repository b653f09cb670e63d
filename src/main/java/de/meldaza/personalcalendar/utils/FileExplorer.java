/*
 * Lists one directory at a time as a tappable text list, starting at the file system root.
 * loadDirectory rebuilds two shared pieces of state together: entries holds the sorted display
 * names, and entryPaths maps each name to its full path. It then installs a fresh adapter.
 * onListItemClick looks up the tapped row's text in that map and either descends into a readable
 * folder or opens an OK/Cancel dialog for a file. The optional "filter" extra is stored in the
 * filter field before the first listing.
 */
package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.ResourceIds;
import unnamed.ViewIds;

public class FileExplorer extends ListActivity {
	
	String filter;
	
	private TextView locationText;
	private List<String> entries = null;
	private HashMap<String, String> entryPaths = null;
	private String rootPath = "/";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
			filter = extras.getString("filter");
		
		setContentView(ResourceIds.fileExplorer);
		
		locationText = (TextView)findViewById(ViewIds.locationText);
		
		loadDirectory(rootPath);
		
		Button confirmButton = (Button)findViewById(ViewIds.okButton);
		confirmButton.setVisibility(View.GONE);
		
	}
	
	private void loadDirectory(String dirPath){
		
		locationText.setText("Location: " + (dirPath));
		
		entries = new ArrayList<String>();
		entryPaths = new HashMap<String, String>();
		
		ExplorerFileFilter fileFilter = new ExplorerFileFilter(this);
		
		File currentDirectory = new File(dirPath);
		
		// listFiles yields null when the path cannot be listed as a directory; an empty array then
		// shows an empty list instead of failing in the loop.
		File[] files = currentDirectory.listFiles(fileFilter);
		if(files == null)
			files = new File[0];
		
		for(int i = 0; i < files.length; i++){
			
			File file = files[i];
			if(file.isDirectory()){
				
					
					// The trailing slash marks folders in the list and keeps a folder's key apart
					// from a file with the same name.
					entries.add(file.getName() + "/");
					entryPaths.put(file.getName() + "/", file.getPath());
				
				
			} else {
				entries.add(file.getName());
				entryPaths.put(file.getName(), file.getPath());
			}
		}
		
		Collections.sort(entries);
		if(!dirPath.equals(rootPath)){
			// These rows are added after sorting so "/" and "../" always stay as the first two
			// rows; at the root neither row appears.
			entries.add(0, rootPath); // show the root path
			entryPaths.put(rootPath, rootPath);
			entries.add(1, "../"); // parent directory
			entryPaths.put("../", currentDirectory.getParent());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, ResourceIds.fileExplorerRow, entries);
		
		this.setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The row itself is cast to TextView, so the row layout must be a bare TextView whose text
		// is exactly a key in entryPaths.
		File file = new File(entryPaths.get(((TextView)v).getText()));
		
		if(file.isDirectory()){
			
			
				if(file.canRead())
					loadDirectory(entryPaths.get(((TextView)v).getText()));
				else
					new AlertDialog.Builder(FileExplorer.this).setTitle("[" + file.getName() + "] folder can't be read!").setPositiveButton("OK", new CannotReadOkListener(this)).show();
			
			
		} else {
			new AlertDialog.Builder(FileExplorer.this)
				.setTitle("[" + file.getName() + "]")
				.setPositiveButton("OK", new FileOkListener(this, file))
				.setNegativeButton(android.R.string.cancel, new CancelListener(this))
				.show();
		}
		
	}

}
