/*
 * Keeps the sponsors read from MatchMGR.SponsorsXML in a static list with one current sponsor, and
 * stages that sponsor's images on local storage for display. initSponsors parses the XML, picks a
 * random current sponsor and calls saveImagesLocal, which empties MatchMGR.SponsorsLocal and
 * copies the main ad and four banner assets there under fixed names. incrementSponsor moves to the
 * next sponsor and copies again. getAdBanner rebuilds those fixed file names, so it finds files
 * only after a save for the same current sponsor, and returns a banner scaled to the screen's
 * longer side.
 */
package com.alvatec.aces;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AllSponsors {

	/**
	 * Index into allSponsors, kept in range by the modulo in initSponsors and incrementSponsor.
	 */
	static int currentSponsorIndex = 0;
	/**
	 * Shared static list filled by initSponsors; every other method reads the entry at
	 * currentSponsorIndex.
	 */
	static ArrayList<Sponsor> allSponsors = new ArrayList<Sponsor>();
	
	/**
	 * Returns false if parsing fails or finds no sponsor. Sponsors are appended, so a second call
	 * adds them to the list again.
	 */
	static boolean initSponsors()
	{
		try{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document dom = db.parse(MatchMGR.SponsorsXML);
		    
		    /*get the root elememt*/
		    Element docEle = dom.getDocumentElement();
		    NodeList nl = docEle.getElementsByTagName("Sponsor");
		    if(nl != null && nl.getLength() > 0) 
		    {
		        // If an element part way through throws, the sponsors already added stay in the
		        // list even though the call returns false.
		        for(int i = 0 ; i < nl.getLength();i++) 
		        {
		            Element el = (Element)nl.item(i);
		            Sponsor sponsor = getSponsor(el);
		            allSponsors.add(sponsor);
		        }
		    }
		}catch(Exception e)
		{
			Log.d("Aces", String.valueOf(e.getMessage()));
			return false;
		}
	
		if (allSponsors.isEmpty())
			return false;
		Random random = new Random();
		// Picks a random starting sponsor.
		currentSponsorIndex = Math.abs(random.nextInt()) % allSponsors.size();
		// Stages the chosen sponsor's images so getAdBanner has files to read.
		AllSponsors.saveImagesLocal();
		return true;
	}
	
    private static Sponsor getSponsor(Element sponsorEl) 
    {

        //read name, main ad, website and banner images of a <Sponsor> element
    	Sponsor sponsor = new Sponsor();
    	// The name comes from the element's attribute, while the other fields come from child
    	// element text.
    	sponsor.Name = sponsorEl.getAttribute("name");
        sponsor.adMain = getTextValue(sponsorEl,"ad_main");
        sponsor.Website = getTextValue(sponsorEl,"website");
        
        NodeList nl = sponsorEl.getElementsByTagName("ad_banner");
        if(nl != null && nl.getLength() > 0) 
        {
            // Each ad_banner element sets all four banners, so with several of them the last one's
            // values win, and a banner size missing from that element is set to null.
            for(int i = 0 ; i < nl.getLength();i++) 
            {
	            Element el = (Element)nl.item(i);
	            
	            sponsor.setAdBannerTabletPortrait(getTextValue(el, "tablet_portrait"));
	            sponsor.setAdBannerTabletLandscape(getTextValue(el, "tablet_landscape"));
	            
	            sponsor.setAdBannerPhonePortrait(getTextValue(el, "phone_portrait"));
	            sponsor.setAdBannerPhoneLandscape(getTextValue(el,"phone_landscape"));
            }
        }
        
        return sponsor;
    }

    /**
     * Looks for the first element with the given tag name below ele and
     * returns its text content, or null if there is none.
     */
    private static String getTextValue(Element ele, String tagName) {
        String textVal = null;
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) 
        {
            Element el = (Element)nl.item(0);
            // An element with no child node makes getFirstChild return null and this call throw,
            // which initSponsors catches as a parse failure.
            textVal = el.getFirstChild().getNodeValue();
        }

        return textVal;
    }

	static void incrementSponsor() {
		if (allSponsors.isEmpty())
			return;
		currentSponsorIndex++;
		// Wraps to the start; with 3 sponsors, index 2 moves to 3 % 3 = 0.
		currentSponsorIndex = currentSponsorIndex % allSponsors.size();
		saveImagesLocal();
	}
	
	static void saveImagesLocal()
	{
		//delete all files in the local sponsor directory
		FileUtils.deleteAllFilesInDirectory(MatchMGR.SponsorsLocal);
		
		// Deleting first leaves only the current sponsor's files. Each is stored under a fixed
		// name plus the extension that FileUtils.getFileExtension takes from its asset name, and
		// getAdBanner recomputes the path the same way.
		try
		{
			String fileExtension  = FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).adMain);
			// Asset paths are relative to customers/sponsors; if an asset cannot be opened, the
			// exception skips every later copy and is only logged.
			Boolean adMainCopied = FileUtils.copyFileDataStream(MatchMGR.context.getAssets().open("customers/sponsors/" +  allSponsors.get(currentSponsorIndex).adMain),  MatchMGR.SponsorsLocal + "/admain" + fileExtension);

			fileExtension  = FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhoneLandscape());
			Boolean phoneLandscapeCopied = FileUtils.copyFileDataStream(MatchMGR.context.getAssets().open("customers/sponsors/" +  allSponsors.get(currentSponsorIndex).getAdBannerPhoneLandscape()),  MatchMGR.SponsorsLocal + "/adbannerphonelandscape" + fileExtension);
			
			fileExtension  = FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhonePortrait());
			Boolean phonePortraitCopied = FileUtils.copyFileDataStream(MatchMGR.context.getAssets().open("customers/sponsors/" +  allSponsors.get(currentSponsorIndex).getAdBannerPhonePortrait()),  MatchMGR.SponsorsLocal + "/adbannerphoneportrait" + fileExtension);

			fileExtension  = FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerTabletLandscape());
			Boolean tabletLandscapeCopied = FileUtils.copyFileDataStream(MatchMGR.context.getAssets().open("customers/sponsors/" +  allSponsors.get(currentSponsorIndex).getAdBannerTabletLandscape()),  MatchMGR.SponsorsLocal + "/adbannertabletlandscape" + fileExtension);
			
			fileExtension  = FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerTabletPortrait());
			Boolean tabletPortraitCopied = FileUtils.copyFileDataStream(MatchMGR.context.getAssets().open("customers/sponsors/" +  allSponsors.get(currentSponsorIndex).getAdBannerTabletPortrait()),  MatchMGR.SponsorsLocal + "/adbannertabletportrait" + fileExtension);
			
			// Failed copies are only logged; nothing is retried or reported to the caller.
			if(adMainCopied && phoneLandscapeCopied && phonePortraitCopied && tabletLandscapeCopied && tabletPortraitCopied)
			{
				 //Success
				Log.d("Aces", "copied well!");
			}
			else
			{
				//error
				Log.d("Aces", "error while copying");
			}
		
		}catch(Exception E)
		{
			Log.d("Aces", "Exception in save");
			Log.d("Aces", String.valueOf(E.getMessage()));
		}
	}
	
	
	/**
	 * Each boolean enables the banner for one device type and orientation; when the matching flag
	 * is false, or anything throws, the result is null.
	 */
	static Bitmap getAdBanner(Display display,
									boolean phonePortrait, 
									boolean phoneLandscape,
									boolean bigPhonePortrait, 
									boolean bigPhoneLandscape,
									boolean tabletPortrait, 
									boolean tabletLandscape )
	{
		Bitmap toSet = null;
		
		try
		{
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int newWidth = 0;
			// Uses the longer screen side as the target width in either orientation; 480 by 800
			// gives 800.
			if(dm.widthPixels > dm.heightPixels )
			{
				newWidth = dm.widthPixels;
			}
			else
			{
				newWidth = dm.heightPixels;
			}
			
			if (DeviceInfo.getDeviceType(display) == DeviceInfo.device.phone)
			{
				// A square screen is not portrait, so it takes the landscape branch.
				if (DeviceInfo.getScreenOrientation(display) == Configuration.ORIENTATION_PORTRAIT)
				{
					if(phonePortrait)
					{
						//phones portrait
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannerphoneportrait" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhonePortrait()));			 
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
				else
				{
					if(phoneLandscape)
					{
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannerphonelandscape" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhoneLandscape()));
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
			}
			else if(DeviceInfo.getDeviceType(display) == DeviceInfo.device.bigphone)
			{
				// Big phones read the same phone banner files as phones; only their enabling flags
				// differ.
				if (DeviceInfo.getScreenOrientation(display) == Configuration.ORIENTATION_PORTRAIT)
				{
					if(bigPhonePortrait)
					{
						//phones portrait
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannerphoneportrait" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhonePortrait()));			 
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
				else
				{
					if(bigPhoneLandscape)
					{
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannerphonelandscape" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerPhoneLandscape()));
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
			}
			else	// we have a tablet
			{	
				if (DeviceInfo.getScreenOrientation(display) == Configuration.ORIENTATION_PORTRAIT)
				{
					if(tabletPortrait)
					{
						//tablets portrait
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannertabletportrait" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerTabletPortrait()));			 
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
				else
				{
					if(tabletLandscape)
					{
						//tablets landscape
						Bitmap decoded = BitmapFactory.decodeFile(MatchMGR.SponsorsLocal + "/adbannertabletlandscape" + FileUtils.getFileExtension(allSponsors.get(currentSponsorIndex).getAdBannerTabletLandscape()));			 
						toSet = BitmapScale.scaleImage(decoded, newWidth);
					}
				}
			}
		}catch(Exception E)
		{
			
		}
		
		
		// Any exception in the block leaves toSet null, so callers must handle a null banner.
		return toSet;
	}
	






}
