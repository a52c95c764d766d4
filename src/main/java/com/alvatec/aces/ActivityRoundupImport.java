/*
 * Imports a combined registration export into a new Match. onCreate finds the source and stores
 * its path in the static filepath, then starts a background thread that calls importIntoMatch.
 * importIntoMatch uses splitFiles to cut the text at "#### File:name ####" marker lines into the
 * static _files map. It builds the match and its empty numbered stages from the match section,
 * fills stage, category and shooter details from the other sections, saves the match through
 * MatchMGR and reports the outcome in a dialog posted back to the UI thread. splitFiles must run
 * before getMatchName or any import method reads _files.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityRoundupImport extends Activity {

	public static final String time = "%.2f";
	/**
	 * Set by onCreate just before the background thread starts, and read by importIntoMatch; the
	 * local variable of the same name in onCreate is only copied here at the end.
	 */
	public static String filepath = "";
	static String fileOrContent = "";
	static InputStream contentStream;


	/**
	 * Section keys in _files are these whole marker lines, because splitFiles stores the full
	 * matched text, not just the captured file name.
	 */
	public static final String kRoundupMatchFile = "#### File:match.csv ####";
	public static final String kRoundupCatsFile = "#### File:categories.csv ####";
	public static final String kRoundupShootersFile = "#### File:shooters.csv ####";
	public static final String kRoundupStagesFile = "#### File:stages.csv ####";
	// Match Headers
	public static final String kMatchHdr_MatchName = "match_name";
	public static final String kMatchHdr_Date = "match_date";
	public static final String kMatchHdr_SDQPoints = "sdq_points";
	public static final String kMatchHdr_NumStages = "num_stages";
	public static final String kMatchHdr_UseSDQPoints = "use_sdq_points";
	public static final String kMatchHdr_ScoringType = "scoring_type";
	// stages headers
	public static final String kStagesHdr_StageNum = "stage_num";
	public static final String kStagesHdr_NumTargs = "num_targets";
	public static final String kStagesHdr_BonTargs = "bonus_targets";
	public static final String kStagesHdr_StgPoints = "stage_points";
	// category headers
	public static final String kCatHdr_Abrev = "cat_abrev";
	public static final String kCatHdr_CatName = "cat_name";
	// shooter headers
	public static final String kShtrHdr_Alias = "alias";
	public static final String kShtrHdr_SASSNum = "sass_num";
	public static final String kShtrHdr_FName = "first_name";
	public static final String kShtrHdr_LName = "last_name";
	public static final String kShtrHdr_Posse = "posse";
	public static final String kShtrHdr_Cat = "category";
	public static final String kShtrHdr_Email = "email";
	public static final String kShtrHdr_Phone = "phone";
	public static final String kShtrHdr_Lady = "lady";
	public static final String kShtrHdr_State = "state";

	/**
	 * Maps each marker line to the trimmed text between it and the next marker. splitFiles
	 * replaces it with a new map on each call, and it is null until the first call; the readers
	 * below use it without a null check.
	 */
	public static Map _files;

	/**
	 * Reads the whole file and returns true only when it begins with the match.csv marker exactly.
	 * A missing or unreadable file yields an empty string from getStringFromFile, which is shorter
	 * than the marker and so gives false.
	 */
	public static boolean IsValidImport(String file) {
		String firstLine = "#### File:match.csv ####";
		String content = null;
		try {
			content = getStringFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ((content != null) && (content != null) && (content.length() >= firstLine.length())) {
			// if the content starts with the first line, then its at least a
			// teensy bit valid
			if (content.substring(0, firstLine.length()).equals(firstLine)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Any text before the first marker is dropped. If a marker name repeats, the later section
	 * replaces the earlier one in the map. With no markers at all, the map is left empty.
	 */
	public void splitFiles(String file) {
		String content = null;
		try {
			content = getStringFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (content != null) {
			List fileNames = new ArrayList<String>();
			List contentStarts = new ArrayList<Integer>();
			List contentEnds = new ArrayList<Integer>();
			// #### File:match.csv ####
			// #### File:categories.csv ####
			// #### File:shooters.csv ####

			String patternStr = "#### File:(.*) ####";
			Pattern p = Pattern.compile(patternStr);
			Matcher m = p.matcher(content);
			// Each marker after the first also closes the previous section. With markers at
			// offsets 0 and 40, where the first is 24 characters long, the starts are [24, 40 +
			// second length] and the ends are [40, content length].
			while (m.find()) {
				if (contentStarts.size() > 0) {
					contentEnds.add(m.start());
				}
				// start plus length equals m.end(), so a section's text begins right after its
				// marker line.
				int length = m.end() - m.start();
				contentStarts.add(m.start() + length);
				fileNames.add(content.substring(m.start(), m.end()));
			}
			// The last section runs to the end of the content, which keeps contentEnds the same
			// size as contentStarts.
			contentEnds.add(content.length());

			_files = new HashMap<String, String>();
			for (int i = 0; i < fileNames.size(); i++) {
				String filename = (String) fileNames.get(i);
				int contStart = (Integer) contentStarts.get(i);
				int contEnd = (Integer) contentEnds.get(i);
				_files.put(filename, (content.substring(contStart, contEnd)).trim());
			}
		}
	}



	/**
	 * Returns the match_name value from the first data row of the match section. It returns null
	 * if the section, the column or a data row is missing, or if that row's width differs from the
	 * header row.
	 */
	public String getMatchName(){

		String matchCont = (String) _files.get(kRoundupMatchFile);
		if (matchCont != null) {
			CSVReader reader = new CSVReader(new StringReader(matchCont));
			try {
				List csv = new ArrayList();
				String[] nextLine;
				while ((nextLine = reader.readNext()) != null) {
					// nextLine[] is an array of values from the line
					csv.add(nextLine);
				}
				if (csv != null) {
					if (csv.size() > 1) {
						String[] headers = (String[]) (csv.get(0));
						if (headers != null) {
							if (headers.length > 0) {
								int nameIdx = -1;
								for (int i = 0; i < headers.length; i++) {
									String hdr = headers[i];
									if (kMatchHdr_MatchName.equals(hdr)) {
										nameIdx = i;
										break;
									}
								}
								if(nameIdx != -1){
									String[] matchFields = (String[]) (csv.get(1));
									// we need to make sure the number of values
									// are equal to the
									// number of headers before we go any further
									if (matchFields.length == headers.length) {
										return matchFields[nameIdx]; 
									}

								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Re-reads and re-splits the file at filepath, so _files always reflects the current import. A
	 * required header that is absent makes headersDict.get return null, and unboxing it throws;
	 * the thread's catch then shows the error dialog and the match is never added.
	 */
	public void importIntoMatch(Match match) {
		splitFiles(filepath);

		String matchCont = (String) _files.get(kRoundupMatchFile);
		if (matchCont != null) {
			CSVReader reader = new CSVReader(new StringReader(matchCont));
			List csv = new ArrayList();
			try {
				String[] nextLine;
				// Rows with one value or fewer are dropped, which removes the single empty field
				// that a blank line produces.
				while ((nextLine = reader.readNext()) != null) {
					// nextLine[] is an array of values from the line
					if (nextLine.length > 1) {
						csv.add(nextLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (csv != null) {
				if (csv.size() > 1) {
					String[] headers = (String[]) (csv.get(0));
					if (headers != null) {
						if (headers.length > 0) {
							Map headersDict = new HashMap();
							for (int i = 0; i < headers.length; i++) {
								headersDict.put(headers[i], i);
							}
							String[] matchFields = (String[]) (csv.get(1));
							// we need to make sure the number of values are equal to the
							// number of headers before we go any further
							if (matchFields.length == headers.length) {
								// let's go through it in order that the headers said,
								// first: match name
								int matchNameIdx = (Integer) headersDict.get(kMatchHdr_MatchName);
								match.matchName = matchFields[matchNameIdx];
								// second: match date
								int matchDateIdx = (Integer) headersDict.get(kMatchHdr_Date);
								// Dates are month first, such as "03/15/2014". Any other form
								// falls back to the current GMT time instead of failing the
								// import.
								SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
								String dateString = matchFields[matchDateIdx];
								try {
									match.matchDate = format.parse(dateString);
								} catch (ParseException e) {
									match.matchDate = MatchMGR.getCurrentTimeGMT();
									e.printStackTrace();
								}
								// third: match sdq points
								int matchSDQPointsIdx = (Integer) headersDict.get(kMatchHdr_SDQPoints);
								match.sdqPoints = Double.parseDouble(matchFields[matchSDQPointsIdx]);
								// fourth: use SDQ points
								int matchUseSDQPointsIdx = (Integer) headersDict.get(kMatchHdr_UseSDQPoints);
								// Only the exact lowercase "yes" enables SDQ points; "Yes" or "y"
								// count as false.
								match.useSDQPoints = matchFields[matchUseSDQPointsIdx].equals("yes") ? true : false;
								// fifth: number of stages
								int numStagesIdx = (Integer) headersDict.get(kMatchHdr_NumStages);
								// Creates num_stages empty stages, named in order from one. For
								// example, 3 yields "Stage 1", "Stage 2" and "Stage 3", each with
								// a fresh UUID. These must exist before importStageInfo, which
								// fills them by position.
								int numStages = Integer.parseInt(matchFields[numStagesIdx]);
								for (int i = 0; i < numStages; i++) {
									Stage stg = new Stage();
									stg.stageUUID = MatchMGR.generateUUID();
									stg.stageModified = MatchMGR.getCurrentTimeGMT();
									Log.d("Aces", "Stage " + (i + 1));
									stg.stageName = "Stage " + (i + 1);
									match.matchStages.add(stg);
								}
							}
						}
					}
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// No match.csv: the file is missing, unreadable or not a Roundup file.
			showDialogFromBackground(-1);
			return;
		}
		// after match import, now import stages, categories, and shooters
		importStageInfo(match);
		importCategoryInfo(match);
		importShooterInfo(match);

		// The match definition is written before it is registered. Any exception from registration
		// or the category history writes shows the error dialog and skips the success dialog.
		match.writeMatchDefAtomic();
		try {
			((MatchMGR) getApplication()).addMatch(match, true);


			// Chooses which category history to save from the type of MatchMGR.currentMatch, not
			// from the match parameter.
			if(MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus)
			{
				MatchMGR.writeTimePlusCategoryHistoryAtomic();
			}
			else
			{
				//write categories to points hash map
				MatchMGR.writeTimePlusPointsCategoryHistoryAtomic();
			}
		} catch (Exception e) {
			Log.d("Aces", e.toString());
			showDialogFromBackground(-1);
			return;
		}

		showDialogFromBackground(2);

	}

	/**
	 * stage_num is one-based and indexes the stages created in importIntoMatch. Rows whose number
	 * is zero, negative or beyond the stage count are ignored, and a non-numeric number throws and
	 * ends the import.
	 */
	public void importStageInfo(Match match) {
		String stageCont = (String) _files.get(kRoundupStagesFile);
		if (stageCont != null) {

			CSVReader reader = new CSVReader(new StringReader(stageCont));
			List csv = new ArrayList();
			try {
				String[] nextLine;
				while ((nextLine = reader.readNext()) != null) {
					// nextLine[] is an array of values from the line
					if (nextLine.length > 1) {
						csv.add(nextLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (csv != null) {
				// we need at least two rows no matter what (header row, and at least one
				// row of data)
				if (csv.size() > 1) {
					// get the headers
					String[] headers = (String[]) (csv.get(0));
					if (headers != null) {
						if (headers.length > 0) {
							Map headersDict = new HashMap();
							for (int i = 0; i < headers.length; i++) {
								headersDict.put(headers[i], i);
							}

							for (int row = 1; row < csv.size(); row++) {
								String[] stageFields = (String[]) (csv.get(row));
								// we need to make sure the number of values are equal to the
								// number of headers before we go any further
								if (stageFields.length == headers.length) {
									// let's go through it in order that the headers said,
									// first: stage number
									Stage stg = null;
									int stageNumIdx = (Integer) headersDict.get(kStagesHdr_StageNum);
									int stageNum = Integer.parseInt(stageFields[stageNumIdx]);
									if (stageNum <= match.matchStages.size() && stageNum > 0) {
										stg = match.matchStages.get(stageNum - 1);
									}
									if (stg != null) {
										// second: number of targets
										int numTargsIdx = (Integer) headersDict.get(kStagesHdr_NumTargs);
										stg.numTargets = Integer.parseInt(stageFields[numTargsIdx]);
										// third: stage points
										int stagePtsIdx = (Integer) headersDict.get(kStagesHdr_StgPoints);
										stg.maxStagePoints = Integer.parseInt(stageFields[stagePtsIdx]);
										// fourth: bonus targets for the stage, if any
										int bonusTargsIdx = (Integer) headersDict.get(kStagesHdr_BonTargs);
										// Bonus targets are space-separated point values. For
										// example, "5 10 0" adds two targets, worth 5 and 10,
										// because values of zero or less are skipped. An empty
										// piece, as from two adjacent spaces, makes parseInt throw
										// and ends the whole import with the error dialog.
										if (stageFields[bonusTargsIdx].contains(" ")) {
											String[] splitTargs = stageFields[bonusTargsIdx].split(" ");
											for (String s : splitTargs) {
												int pts = Integer.parseInt(s.trim());
												if (pts > 0) {
													BonusTarget bonTarg = new BonusTarget();
													bonTarg.points = pts;

													stg.bonusTargets.add(bonTarg);
												}
											}
										} else {
											// A single value with no space is handled alone, and
											// an empty field means the stage has no bonus targets.
											if (!stageFields[bonusTargsIdx].equals("")) {
												int pts = Integer.parseInt(stageFields[bonusTargsIdx]);
												if (pts > 0) {
													BonusTarget bonTarg = new BonusTarget();
													bonTarg.points = pts;

													stg.bonusTargets.add(bonTarg);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each full-width row adds a checked shooterCategory to the match. It may also be added to one
	 * global history, chosen by this match's own type, unless that history already contains an
	 * equal category.
	 */
	public void importCategoryInfo(Match match) {
		String catsCont = (String) _files.get(kRoundupCatsFile);
		if (catsCont != null) {

			CSVReader reader = new CSVReader(new StringReader(catsCont));
			List csv = new ArrayList();
			try {
				String[] nextLine;
				while ((nextLine = reader.readNext()) != null) {
					// nextLine[] is an array of values from the line
					if (nextLine.length > 1) {
						csv.add(nextLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (csv != null) {
				if (csv.size() > 1) {
					String[] headers = (String[]) (csv.get(0));
					if (headers != null) {
						if (headers.length > 0) {
							Map headersDict = new HashMap();
							for (int i = 0; i < headers.length; i++) {
								headersDict.put(headers[i], i);
							}
							List catAbrevs;
							List cats = new ArrayList<String>();
							catAbrevs = new ArrayList<String>();
							for (int row = 1; row < csv.size(); row++) {
								String[] catsFields = (String[]) (csv.get(row));
								// we need to make sure the number of values are equal to the
								// number of headers before we go any further
								if (catsFields.length == headers.length) {
									// let's go through it in order that the headers said,
									// first: category name abreviation
									int catAbrevIdx = (Integer) headersDict.get(kCatHdr_Abrev);
									String catAbrev = catsFields[catAbrevIdx];
									// second: category name
									int catIdx = (Integer) headersDict.get(kCatHdr_CatName);
									String cat = catsFields[catIdx];
									if (catAbrev != null && cat != null) {
										cats.add(cat);
										catAbrevs.add(catAbrev);

										shooterCategory sc = new shooterCategory();
										sc.name = cat;
										sc.abbreviation = catAbrev;
										sc.checked = true;
										match.categories.add(sc);
										if (!sc.catName.contains(cat)) {
											if(match.matchtype == Match.matchType.Time_Plus)
											{
												//write categories to hash map
												if (!MatchMGR.timePlusCategoryHistory.contains(sc))
												{
													MatchMGR.timePlusCategoryHistory.add(sc);
												}
											}
											//write categories to points hash map
											else if (!MatchMGR.timePlusPointsCategoryHistory.contains(sc))
											{
												MatchMGR.timePlusPointsCategoryHistory.add(sc);
											}

										}

									}
								}
							}

						}
					}
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the other sections, rows are not filtered by length while reading. Blank or short
	 * rows are dropped later by the header-width check.
	 */
	public void importShooterInfo(Match match) {
		String shootersCont = (String) _files.get(kRoundupShootersFile);
		if (shootersCont != null) {
			CSVReader reader = new CSVReader(new StringReader(shootersCont));
			List csv = new ArrayList();
			try {
				String[] nextLine;
				while ((nextLine = reader.readNext()) != null) {
					// nextLine[] is an array of values from the line
					//this is a weird case where roundup might put carriage returns on a blank line.  IDK, it isn't very consistent.
					if (nextLine.equals("\n") && nextLine.equals("")) {
						continue;
					} else {
						csv.add(nextLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (csv != null) {
				if (csv.size() > 1) {
					String[] headers = (String[]) (csv.get(0));
					if (headers != null) {
						if (headers.length > 0) {
							Map headersDict = new HashMap();
							for (int i = 0; i < headers.length; i++) {
								headersDict.put(headers[i], i);
							}
							List cats = new ArrayList<String>();
							for (int row = 1; row < csv.size(); row++) {
								String[] shooterFields = (String[]) (csv.get(row));
								// we need to make sure the number of values are equal to the
								// number of headers before we go any further
								if (shooterFields.length == headers.length) {
									// let's go through it in order that the headers said,
									Shooter shooter = new Shooter(row - 1);
									shooter.shooterUUID = MatchMGR.generateUUID();
									// first: alias
									int aliasIdx = (Integer) headersDict.get(kShtrHdr_Alias);
									shooter.alias = shooterFields[aliasIdx];
									// second: sass number
									int sassNumIdx = (Integer) headersDict.get(kShtrHdr_SASSNum);
									shooter.sassNumber = shooterFields[sassNumIdx];
									// third: first name
									int firstNameIdx = (Integer) headersDict.get(kShtrHdr_FName);
									shooter.firstName = shooterFields[firstNameIdx];
									// fourth: last name
									int lastNameIdx = (Integer) headersDict.get(kShtrHdr_LName);
									shooter.lastName = shooterFields[lastNameIdx];
									// fifth: posse
									int posseIdx = (Integer) headersDict.get(kShtrHdr_Posse);
									// Posse must be an integer; any other text throws and ends the
									// import with the error dialog.
									shooter.posse = Integer.parseInt(shooterFields[posseIdx]);
									// sixth: category Abrev
									int catIdx = (Integer) headersDict.get(kShtrHdr_Cat);
									shooter.category = shooterFields[catIdx];
									// seventh: email
									int emailIdx = (Integer) headersDict.get(kShtrHdr_Email);
									shooter.email = shooterFields[emailIdx];
									// eighth: phone
									int phoneIdx = (Integer) headersDict.get(kShtrHdr_Phone);
									shooter.phone = shooterFields[phoneIdx];
									// ninth: gender
									int genderIdx = (Integer) headersDict.get(kShtrHdr_Lady);
									// As with use_sdq_points, only the exact "yes" marks the
									// shooter as a lady.
									shooter.lady = shooterFields[genderIdx].equals("yes") ? true : false;
									// tenth: state
									int stateIdx = (Integer) headersDict.get(kShtrHdr_State);
									shooter.state = shooterFields[stateIdx];
									// add shooter
									match.allShooters().add(shooter);

								}
							}

						}
					}
				}
			}
		}
		// Runs even when there is no shooters section. It copies every shooter in the match into
		// the global history keyed by alias, so a repeated alias keeps only the last one, and then
		// saves that history.
		for(int i=0;i<match.allShooters().size(); i++)
		{
			Shooter importedShooter = match.allShooters().get(i);
			MatchMGR.shooterHistoryList.put(importedShooter.alias, new Shooter(importedShooter));
		}
		MatchMGR.writeShooterHistoryAtomic();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
		final TextView tv = (TextView) findViewById(R.id.text);
		tv.setText("Importing registration from file.");
		String filepath="";
		Uri u = getIntent().getData();
		if(u != null){
			String scheme = u.getScheme();
			if ("content".equals(scheme)) {
				fileOrContent = "content";

				try {
					contentStream = this.getContentResolver().openInputStream(u);
					try {
						String stream = convertStreamToString(contentStream);
						contentStream.close();
						Log.d("ACES",stream);

						// If reading or copying the stream throws, filepath stays empty. The
						// import then reads nothing, finds no match section and shows the error
						// dialog.
						writeToFile(stream);
						filepath = this.getFilesDir().toString() + "/" + "stream.txt";


					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

			} else {
				fileOrContent = "file";
				filepath = null;

				try{
					// With no URI, getData() is null and getPath throws; the empty catch lets the
					// code fall through to the "file" extra.
					filepath = getIntent().getData().getPath();
				}
				catch (Exception e){}


				if (filepath == null || filepath.equals(""))
				{
					filepath = getIntent().getStringExtra("file");
				}

				// Without any path, the error dialog is shown and no import thread is started.
				if(filepath == null)
				{
					showDialogFromBackground(-1);
					return;
				}
				else
				{
					Log.v("Aces", filepath);
				}
			}
		}
		else{
			fileOrContent = "file";
			filepath = null;

			try{
				filepath = getIntent().getData().getPath();
			}
			catch (Exception e){}


			if (filepath == null || filepath.equals(""))
			{
				filepath = getIntent().getStringExtra("file");
			}

			if(filepath == null)
			{
				showDialogFromBackground(-1);
				return;
			}
			else
			{
				Log.v("Aces", filepath);
			}
		}


		ActivityRoundupImport.filepath = filepath;


		// The import runs off the UI thread; every result is shown through
		// showDialogFromBackground.
		final Thread background = new Thread(new Runnable() {
			@Override
			public void run() {
				Match m = new Match();
				// generate new uuid
				m.matchID = MatchMGR.generateUUID();
				m.categories = new ArrayList<shooterCategory>();
				m.matchStages = new ArrayList<Stage>();
				m.setShooters(new ArrayList<Shooter>());


				try {
					importIntoMatch(m);
				} catch (Exception e) {
					// A missing header column or a bad value throws before the match is added.
					showDialogFromBackground(-1);
				}
			}
		});

		background.start();
	}

	// Decide what dialog to show
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (id == 1) {
			builder.setTitle("Invalid Zip File").setMessage("There was an error importing the zip file. Please double check its validity and try again.");

		} else if (id == 2) {
			builder.setTitle("Success").setMessage("Successfully imported registration.");
		} else if (id == 3) {
			builder.setTitle("Debug").setMessage("files");
		} else if (id == -1) {
			builder.setTitle("Unknown Import Error").setMessage("An error occurred and a solution is not available.");
		}
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				Intent intent = new Intent(ActivityRoundupImport.this, ActivityTabs.class);
				ActivityRoundupImport.this.startActivity(intent);
				ActivityRoundupImport.this.finish();

			}
		});

		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Reads the stream line by line and appends "\n" after each line, so Windows line endings
	 * become "\n" and the text always ends with a newline. The stream is left open; onCreate
	 * closes it itself.
	 */
	public static String convertStreamToString(java.io.InputStream is)
			throws Exception {
		java.io.BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String s = "";
		while( (s = reader.readLine()) != null) {
			sb.append(s).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Line endings are normalized the same way as in convertStreamToString. An IOException,
	 * including a missing file, is only printed, and whatever text was read so far is returned,
	 * possibly empty.
	 */
	public static String getStringFromFile (String filePath) throws Exception {
		File fl = new File(filePath);
		StringBuilder text = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(fl))) {
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// return the contents of the file
		return text.toString();
	}

	/**
	 * Overwrites stream.txt in the app's private files directory. A write failure is only logged,
	 * and onCreate uses the path regardless.
	 */
	private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("stream"+".txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
	
	/**
	 * Posts the showDialog call to the UI thread, so it works the same from the background thread
	 * and from onCreate.
	 */
	public void showDialogFromBackground(final int id)
	{
		ActivityRoundupImport.this.runOnUiThread(new Runnable(){public void run() {ActivityRoundupImport.this.showDialog(id);}});
	}

}
