/*
 * Browses the file system from the root to pick several image files as stickers. loadDirectory
 * fills entries with sorted display names and entryPaths with name-to-path mappings, keeping only
 * folders and .png or .jpg files. It hands both, plus the shared selectedPaths list, to a
 * StickerListAdapter. Tapping a folder descends into it; tapping an image toggles its path in
 * selectedPaths and recolors the row.
 */
package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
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

public class StickerExplorer extends ListActivity {

	private TextView locationText;
	private List<String> entries = null;
	private StickerListAdapter adapter;
	private HashMap<String, String> entryPaths = null;
	private String rootPath = "/";
	
	/**
	 * This field is static, so it belongs to the class rather than one activity instance, and
	 * every onCreate replaces it with an empty list.
	 */
	static ArrayList selectedPaths;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			extras.getString("filter");
		}
		
		setContentView(ResourceIds.fileExplorer);
		
		locationText = (TextView)findViewById(ViewIds.locationText);
		
		loadDirectory(rootPath);
		
		selectedPaths = new ArrayList();
		
		Button confirmButton = (Button)findViewById(ViewIds.okButton);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		
	}
	
	private void loadDirectory(String dirPath){
		
		locationText.setText("Location: " + (dirPath));
		
		entries = new ArrayList<String>();
		entryPaths = new HashMap<String, String>();
		
		File currentDirectory = new File(dirPath);
		
		File[] files = currentDirectory.listFiles();
		if(files == null)
			files = new File[0];
		
		for(int i = 0; i < files.length; i++){
			
			File file = files[i];
			if(file.isDirectory()){
				
					
					entries.add(file.getName() + "/");
					entryPaths.put(file.getName() + "/", file.getPath());
				
				
			} else if(file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg")){
				entries.add(file.getName());
				// Files of 100000 bytes or more stay visible but get no path, so a 150000-byte
				// photo shows up without being selectable.
				if(file.length() < 100000L)
					entryPaths.put(file.getName(), file.getPath());
			}
		}
		
		Collections.sort(entries);
		if(!dirPath.equals(rootPath)){
			entries.add(0, rootPath); // show the root path
			entryPaths.put(rootPath, rootPath);
			entries.add(1, "../"); // parent directory
			entryPaths.put("../", currentDirectory.getParent());
		}
		adapter = new StickerListAdapter(this, ResourceIds.stickerExplorerRow, entries, entryPaths, selectedPaths);
		
		this.setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Rows are layouts here, so the key is read from the entryName text view inside the tapped
		// row.
		String path = entryPaths.get(((TextView)v.findViewById(ViewIds.entryName)).getText());
		
		// oversized images are listed but cannot be selected
		if(path == null)
			return;
		
		File file = new File(path);
		
		if(file.isDirectory()){
			
			
				if(file.canRead())
					loadDirectory(entryPaths.get(((TextView)v.findViewById(ViewIds.entryName)).getText()));
				else
					new AlertDialog.Builder(StickerExplorer.this).setTitle("[" +  file.getName() + "] folder can't be read!").setPositiveButton("OK", new StickerCannotReadListener(this)).show();
			
			
		} else {
			if(selectedPaths.contains(path)){
				selectedPaths.remove(path);
				// White marks an unselected row and half-transparent grey a selected one; paths
				// are matched by string equality.
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}else{
				selectedPaths.add(path);
				v.setBackgroundColor(Color.argb(127, 160, 160, 160));
			}
		}
		
	}

}
