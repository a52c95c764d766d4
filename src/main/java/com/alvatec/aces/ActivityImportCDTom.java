/*
 * Imports a match registration from a zip archive, given either as a content URI or as a file path
 * from the intent's data or its "file" extra. onCreate picks the source and records it in the
 * static fields. A background thread then clears the app's Registration folder, extracts the
 * archive there with unpackZip or unzipStream, and reads up to three CSV files into a new Match
 * with its categories, shooters and empty stages. The match-info CSV must be present; the other
 * two are read only if they exist. Results reach the user through showDialogFromBackground: dialog
 * 1 for a failure, dialog 2 for success, and closing either opens ActivityTabs and finishes this
 * activity.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ActivityImportCDTom extends Activity {

	/**
	 * Names of the CSV files looked for directly inside the extraction folder; a file nested in a
	 * subfolder of the archive is not found by these paths.
	 */
	static String categoriesFile="extractCat.csv";
	static String shootersFile="extractdata.csv";
	static String matchInfo="extractParm.csv";
	
	/**
	 * These are static so the background thread sees what onCreate set. contentStream is set only for
	 * content URIs.
	 */
	static InputStream contentStream;
	/**
	 * Holds "content" or "file" once onCreate has chosen the source; the worker thread reads it to
	 * choose the extraction method.
	 */
	static String fileOrContent="";
	
	/**
	 * showDialog has to be called on the UI thread, so the worker thread posts the call through
	 * runOnUiThread; the id picks a dialog in onCreateDialog.
	 */
	public void showDialogFromBackground(final int id){
		runOnUiThread(new Runnable(){
            public void run() {
            	showDialog(id);
            }
        });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.progress);
        TextView text =(TextView)findViewById(R.id.text);
        text.setText("Importing registration from file.");
        
		String filepath="";
        
		Uri u=this.getIntent().getData();

		// For a content URI the stream is opened here on the UI thread and kept in contentStream,
		// and filepath stays empty; if opening fails, the error dialog is shown and no thread is
		// started.
		if(u != null && "content".equals(u.getScheme())) {
			final String scheme=u.getScheme();
			if( "content".equals(scheme)){
				fileOrContent="content";
				try {
					contentStream = getContentResolver().openInputStream(u);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					showDialogFromBackground(1);
					return;
				}
			}
		}else{
			fileOrContent="file";
			
			// A file URI gives its path. With no data URI, getPath throws, and the catch leaves
			// filepath null, so the "file" extra is used instead.
			try{
				filepath=this.getIntent().getData().getPath();
			}catch(Exception e){
				//just a double check
				filepath=null;
			}
			
			// An empty path is treated like a missing one, so the extra covers both cases.
			if(filepath==null || filepath.equals("")){
				filepath=this.getIntent().getStringExtra("file");
			}
			
			if(filepath==null){
				showDialogFromBackground(1);
				return;
			}
			
			
			Log.v("Aces",filepath);
			
		}
		
		// A final copy is needed because the anonymous Runnable can only capture effectively final
		// locals.
		final String filepath2=filepath;
		
		//Do the rest in a background thread
		Thread t=new Thread(new Runnable(){

			@Override
			public void run() {
				// Every entry in the Registration folder is deleted before extracting, so CSV
				// files left from an earlier import are not read into this one. File.delete does
				// not remove a non-empty directory, so a leftover subfolder with contents stays.
				String location = getFilesDir().toString() +"/Registration/";
				new File(location).mkdirs();
				
				File folder = new File(location);
				String[] children = folder.list();
				for (int i = 0; i < children.length; i++) {
				    File child= new File(folder, children[i]);
				    Log.v("Aces","del: " + child.toString());
				    child.delete();
				}
				if(fileOrContent.equals("file")){	        		
					// Only the file path route reports failure here; unzipStream logs its own
					// errors and returns nothing, so after a bad content stream the match-info
					// check below is what shows the error dialog.
					if(!unpackZip(filepath2,location)){
						showDialogFromBackground(1);
						return;
					}
				}else{
					unzipStream(contentStream,location);
				}
				
				
				String[] children2 = new File(location).list();
				for (String af : children2) {
				    Log.v("Aces","file: " + af);
				}
				
				// Without the match-info CSV nothing is imported, even if the other two files were
				// extracted.
				if(!new File(location+matchInfo).exists()){
					showDialogFromBackground(1);
				}else{
					// The lists are created before parsing so each reader block below can append
					// to them, and a missing optional file leaves its list empty.
					Match imported=new Match();
					imported.matchID=MatchMGR.generateUUID();
					imported.categories=new ArrayList<shooterCategory>();
					imported.matchStages=new ArrayList<Stage>();
					imported.setShooters(new ArrayList<Shooter>());
					
					if(new File(location+categoriesFile).exists()){				
						try(CSVReader reader = new CSVReader(new FileReader(location+categoriesFile))){
							String [] nextLine;
							
							// The first row is taken as the header; for an empty file readNext
							// returns null, the loop below throws, and the error dialog is shown.
							nextLine = reader.readNext();
							
							// The header is lowercased, so the column names looked up below must
							// be lowercase to match. A name that is not found gives -1, and
							// reading index -1 throws. The catch then shows the error dialog and
							// nothing is imported.
							for(int i=0;i<nextLine.length;i++){
								nextLine[i]=nextLine[i].toLowerCase(Locale.US);
								Log.d("ACES",nextLine[i]);
							}
							
							//identify columns we want
							int abbreviationIndex=(Arrays.asList(nextLine).indexOf("class"));
							int fullIndex=(Arrays.asList(nextLine).indexOf("description"));
							
							// Each data row becomes one category, marked checked.
							while ((nextLine = reader.readNext()) != null) {
								shooterCategory temp=new shooterCategory();
								
								temp.abbreviation=nextLine[abbreviationIndex];
								temp.name=nextLine[fullIndex];
								temp.checked=true;
								
								imported.categories.add(temp);
								
			                }
							reader.close();
						}catch(Exception e){
							Log.d("Aces","categories file error!!!");
							showDialogFromBackground(1);
							return;
						}
					}
					
					if(new File(location+shootersFile).exists()){				
						try(CSVReader reader = new CSVReader(new FileReader(location+shootersFile))){
							String [] nextLine;
							
							nextLine = reader.readNext();
							
							for(int i=0;i<nextLine.length;i++){
								nextLine[i]=nextLine[i].toLowerCase(Locale.US);
								Log.d("ACES",nextLine[i]);
							}
							
							//identify columns we want
							int sassIndex=(Arrays.asList(nextLine).indexOf("sass_number"));
							int aliasIndex=(Arrays.asList(nextLine).indexOf("alias"));
							int firstIndex=(Arrays.asList(nextLine).indexOf("first_name"));
							int lastIndex=(Arrays.asList(nextLine).indexOf("last_name"));
							int posseIndex=(Arrays.asList(nextLine).indexOf("posse"));
							int emailIndex=(Arrays.asList(nextLine).indexOf("e-mail"));
							int phoneIndex=(Arrays.asList(nextLine).indexOf("phone"));
							int stateIndex=(Arrays.asList(nextLine).indexOf("state"));
							int sexIndex=(Arrays.asList(nextLine).indexOf("sex"));
							int categoryIndex=(Arrays.asList(nextLine).indexOf("description"));
							
							
							while ((nextLine = reader.readNext()) != null) {
								// The constructor gets the number of shooters already added, so
								// the first row passes 0, the second 1, and so on.
								Shooter temp=new Shooter(imported.allShooters().size());
				            	
								temp.shooterUUID=MatchMGR.generateUUID();
				            	
								temp.sassNumber=nextLine[sassIndex];
				            	temp.alias=nextLine[aliasIndex];
				            	temp.firstName=nextLine[firstIndex];
				            	temp.lastName=nextLine[lastIndex];
				            	// A posse cell that does not parse as an integer, such as an empty
				            	// one, leaves posse at 0 instead of failing the import.
				            	int posse=0;
				            	try{
				            		posse=Integer.parseInt(nextLine[posseIndex]);
				            	}catch(Exception e2){
				            		//empty posse most likely
				            	}
				            	temp.posse=posse;
				            	temp.email=nextLine[emailIndex];
								temp.phone=nextLine[phoneIndex];
								temp.state=nextLine[stateIndex];
								
								// Only "f" or "F" sets lady; any other value, including an empty
								// cell, leaves it false.
								temp.lady=nextLine[sexIndex].equalsIgnoreCase("f");		//male or female
			            		
				            	temp.category=nextLine[categoryIndex];
				            	
				            	temp.calculateShooterUUID();
				            	temp.checkForNullTimeStamps();
				            	
				            	imported.allShooters().add(temp);
								
			                }
							reader.close();
						}catch(Exception e){
							Log.d("Aces","shooters file error!!!");
							showDialogFromBackground(1);
							return;
						}
					}
					
					if(new File(location+matchInfo).exists()){				
						try(CSVReader reader = new CSVReader(new FileReader(location+matchInfo))){
							String [] lastLine=null;
							String [] nextLine=null;

							nextLine = reader.readNext();
							
							for(int i=0;i<nextLine.length;i++){
								nextLine[i]=nextLine[i].toLowerCase(Locale.US);
								Log.d("ACES",nextLine[i]);
							}
							
							int clubLabelIndex=(Arrays.asList(nextLine).indexOf("Club_name"));
							int regionalNameIndex=(Arrays.asList(nextLine).indexOf("regionalname"));
							int matchNameIndex=(Arrays.asList(nextLine).indexOf("matchname"));
							int stageIndex=(Arrays.asList(nextLine).indexOf("number_stages"));
							int shootDateIndex=(Arrays.asList(nextLine).indexOf("shoot_date"));
							int startBonTargs=(Arrays.asList(nextLine).indexOf("bonusstage1"));
							int stageSDQPointsIndex=(Arrays.asList(nextLine).indexOf("stagedqtotal"));
							int usesSDQPointsIndex=(Arrays.asList(nextLine).indexOf("stagedqtargets"));
							// Every data row overwrites the name, date and SDQ settings, so when
							// there are several rows the last row's values stand.
							while ((nextLine = reader.readNext()) != null) {
								// The last data row read; the bonus targets come from that row.
								lastLine=nextLine;
								
								// Example: regionalname "Spring Shoot" with an empty matchname
								// gives "Spring Shoot"; with matchname "Day 1" it gives "Spring
								// Shoot - Day 1".
								if(nextLine[matchNameIndex].equals("")){
									imported.matchName=nextLine[regionalNameIndex];
								}else{
									imported.matchName=nextLine[regionalNameIndex]+" - "+nextLine[matchNameIndex];
								}
								
								imported.matchDate=MatchMGR.cdTomToDate(nextLine[shootDateIndex]);
								
								if(stageSDQPointsIndex!=-1){
									// The value is set only when the column exists. A non-numeric
									// value throws, and the error dialog is shown.
									imported.sdqPoints=Double.parseDouble(nextLine[stageSDQPointsIndex]);
								}
								
								if(usesSDQPointsIndex!=-1){
									// useSDQPoints is true only when the cell is exactly "0"; "1",
									// an empty cell or any other text gives false.
									imported.useSDQPoints=nextLine[usesSDQPointsIndex].equals("0");
								}																
								
								//now we create empty stage entries
								int stageNum=Integer.parseInt(nextLine[stageIndex]);
								for(int i=0;i<stageNum;i++){
									Stage temp=new Stage();
									temp.stageUUID=MatchMGR.generateUUID();
									temp.stageModified=MatchMGR.getCurrentTimeGMT();
									temp.stageName="Stage " + (i+1); 
									imported.matchStages.add(temp);
								}
								
							}
							
							//Add any bonus targets if they exist
							if (lastLine!=null){
								// Bonus values are read from consecutive columns starting at
								// bonusstage1, one per stage of the last row. Example: with
								// number_stages 3 and bonusstage1 at column 10, columns 10, 11 and
								// 12 are read, and a stage whose value is 0 or less gets no bonus
								// target. If bonusstage1 is absent, its index is -1, reading
								// column -1 throws, and the error dialog is shown.
								for(int i=0;i<Integer.parseInt(lastLine[stageIndex]);i++){
									int value=Integer.parseInt(lastLine[i+startBonTargs]);
									if(value>0){
										// The bound check keeps a target from being added to a
										// stage that does not exist in matchStages.
										if(i<imported.matchStages.size()){
											BonusTarget bt=new BonusTarget();
											bt.deleted=false;
											bt.points=value;
											imported.matchStages.get(i).bonusTargets.add(bt);
										}
									}
								}
							}
																
							
							reader.close();
						}catch(Exception e){
							Log.d("Aces","Match info file error.");
							showDialogFromBackground(1);
							return;
						}
					}
					
					imported.matchCreation=MatchMGR.getCurrentTimeGMT();
					imported.matchModified=MatchMGR.getCurrentTimeGMT();
					
					//Add these shooters to our history list
					for(int i=0;i<imported.allShooters().size();i++){
						MatchMGR.shooterHistoryList.put(imported.allShooters().get(i).alias,new Shooter(imported.allShooters().get(i)));
					}
					
					// The history is written before the match is added, so it is saved even if
					// addMatch then fails and the error dialog is shown.
					MatchMGR.writeShooterHistoryAtomic();
					
					try{
						((MatchMGR)getApplication()).addMatch(imported,true);
					}catch(Exception e){
						Log.d("Aces","Error adding match.");
						showDialogFromBackground(1);
						return;
					}
					
					// Dialog 2 is reached only after every present CSV parsed and the match was
					// added.
					showDialogFromBackground(2);
					
				}
			}
			
		});
		
		t.start();
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    // Not cancelable, so the dialog can be left only through the Close button, which leads to
	    // ActivityTabs.
	    builder.setCancelable(false);
	    
    	if(id==1){
    		builder.setTitle("Invalid Zip File")
    	       .setMessage("There was an error importing the zip file. Please double check its validity and try again.");
		}else if(id==2){
			builder.setTitle("Success")
			.setMessage("Successfully imported registration.");					
		}else if(id==3){
    		builder.setTitle("Debug")
    	       .setMessage("files");
		}
	    
	    
	    
	    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {	        	    	
	        	dialog.cancel();
	        	Intent intent = new Intent(ActivityImportCDTom.this, ActivityTabs.class);
				startActivity(intent);
				finish();
	        }
	    });
	    AlertDialog alert = builder.create();
	    
	    return alert;
	    
	}
	
	/**
	 * Walks f recursively; a file is deleted only when its absolute path ends with "FIR", and a
	 * failed delete of such a file throws FileNotFoundException. Directories themselves are not
	 * removed, and other files are left as they are.
	 */
	void delete(File f) throws IOException {
		  if (f.isDirectory()) {
		    for (File c : f.listFiles()){
		    	Log.d("ACES",c.toString());
		      delete(c);
		    }
		  } else if (f.getAbsolutePath().endsWith("FIR") && !f.delete())
		    throw new FileNotFoundException("Failed to delete file: " + f);
	}
	
	/**
	 * Canonical paths resolve ".." parts and symbolic links before comparing. Example: base
	 * /files/Registration and entry "../x.csv" resolve to /files/x.csv, which does not start with
	 * the base plus a separator, so the result is false. Appending the separator stops a sibling
	 * such as /files/Registration2 from counting as inside.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Returns every file ending in ".csv" under parentDir, searching subfolders depth-first;
	 * directories themselves are not returned.
	 */
	private List<File> getListFiles(File parentDir) {
	    ArrayList<File> inFiles = new ArrayList<File>();
	    File[] files = parentDir.listFiles();
	    for (File file : files) {
	        if (file.isDirectory()) {
	            inFiles.addAll(getListFiles(file));
	        } else {
	            if(file.getName().endsWith(".csv")){
	                inFiles.add(file);
	            }
	        }
	    }
	    return inFiles;
	}
	
	/**
	 * Extracts each entry of the zip at filepath into location, which must end with a separator
	 * because entry names are appended directly. Any IOException, such as from a missing or
	 * corrupt file, gives false.
	 */
	private boolean unpackZip(String filepath, String location)
	{     
	         InputStream is;
	         ZipInputStream zis;
	         try
	         {
	             
	             
	             String filename;
	             is = new FileInputStream(filepath);
	             zis = new ZipInputStream(new BufferedInputStream(is));          
	             ZipEntry ze;
	             byte[] buffer = new byte[1024];
	             int count;

	             while ((ze = zis.getNextEntry()) != null) 
	             {
	                 filename = ze.getName();

	                 // Entries whose names would resolve outside location, such as ones containing
	                 // "..", are skipped rather than written.
	                 if (!isInsideFolder(new File(location), new File(location + filename))) {
	                    Log.d("ACES", "Skipping entry: " + filename);
	                    continue;
	                 }

	                 // Need to create directories if not exists, or
	                 // it will generate an Exception...
	                 if (ze.isDirectory()) {
	                    File fmd = new File(location + filename);
	                    fmd.mkdirs();
	                    continue;
	                 }

	                 FileOutputStream fout = new FileOutputStream(location + filename);

	                 // read returns -1 at the end of the current entry, not of the whole archive,
	                 // so this copies exactly one entry's bytes.
	                 while ((count = zis.read(buffer)) != -1) 
	                 {
	                     fout.write(buffer, 0, count);             
	                 }

	                 fout.close();               
	                 zis.closeEntry();
	             }

	             zis.close();
	         }
	         catch(IOException e)
	         {
	             e.printStackTrace();
	             return false;
	         }

	    return true;
	}
	
	/**
	 * Works like unpackZip but reads from an already opened stream and reports nothing to the
	 * caller: an IOException is logged and extraction stops, leaving whatever entries were already
	 * written.
	 */
	public void unzipStream(InputStream iStream, String path){
		final int BUFFER = 2048;
		
		try
		{
			BufferedOutputStream dest = null;
			ZipInputStream inputStream=null;
			
			inputStream = new ZipInputStream(iStream);
		    
		    ZipEntry entry;
		    
		    entry = inputStream.getNextEntry();
		    
		    while(entry != null){
		    	
		    	Log.d("ACES", "Extracting: " +entry.getName()+ "...");
		        int count;
		        byte data[] = new byte[BUFFER];
		        // path already ends with a separator, so this gives a doubled separator, which
		        // java.io.File collapses when it normalizes the path.
		        String innerFileName = path + File.separator + entry.getName();
		        File innerFile = new File(innerFileName);
		        
		        if(!isInsideFolder(new File(path), innerFile)){
		        	Log.d("ACES", "Skipping entry: " + entry.getName());
		        	// The entry has to be closed and the next one fetched before continue, because
		        	// the loop only advances at its end.
		        	inputStream.closeEntry();
		        	entry = inputStream.getNextEntry();
		        	continue;
		        }
		        
		        // An existing file of the same name is removed first; delete does not remove a
		        // non-empty directory.
		        if(innerFile.exists()){
		            innerFile.delete();
		        }
		        
		        if(!entry.isDirectory()){
		        	FileOutputStream outputStream = new FileOutputStream(innerFileName);
		            dest = new BufferedOutputStream(outputStream, BUFFER);
		            
		            while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
		                dest.write(data, 0, count);
		            }
		            
		            dest.flush();
		            dest.close();
		        }else{
		        	innerFile.mkdirs();
		        }
		        
		        Log.d("ACES", "DONE");
		        inputStream.closeEntry();
		        entry = inputStream.getNextEntry();
		    }
		    inputStream.close();
		    Log.d("ACES", "-----------------------------------------------");
		    Log.d("ACES", "Unzipping complete");	        
	
		}
		catch (IOException e) 
		{
			Log.d("ACES", "Exception occured: " +e.getMessage());
			e.printStackTrace();
		}
	}
	
}
