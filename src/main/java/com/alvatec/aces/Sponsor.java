/*
 * Holds a sponsor's name, website, main ad and four banner strings, one for each combination of
 * device size (phone or tablet) and orientation. getAdBanner picks the banner for the current
 * screen.
 */
package com.alvatec.aces;

import android.content.res.Configuration;

class Sponsor {

	String Name = "";
	String Website = "";
	String adMain = "";
	private String adBannerTabletPortrait = "";
	private String adBannerTabletLandscape = "";
	private String adBannerPhonePortrait = "";
	private String adBannerPhoneLandscape = "";
	
	public void setAdBannerTabletPortrait(String toSet) {
		adBannerTabletPortrait = toSet;
	}
	
	public void setAdBannerTabletLandscape(String toSet) {
		adBannerTabletLandscape = toSet;
	}
	
	public void setAdBannerPhonePortrait(String toSet) {
		adBannerPhonePortrait = toSet;
	}
	
	public void setAdBannerPhoneLandscape(String toSet) {
		adBannerPhoneLandscape = toSet;
	}
	
	public String getAdBannerTabletPortrait() {
		return adBannerTabletPortrait;
	}
	
	public String getAdBannerTabletLandscape() {
		return adBannerTabletLandscape;
	}
	
	public String getAdBannerPhonePortrait() {
		return adBannerPhonePortrait;
	}
	
	public String getAdBannerPhoneLandscape() {
		return adBannerPhoneLandscape;
	}
	
	/**
	 * A screenSize of 6.9 or more counts as a tablet. Any orientation other than portrait gets the
	 * landscape banner. For example, 7.0 in landscape returns the tablet landscape banner, and 5.5
	 * in portrait returns the phone portrait banner.
	 */
	String getAdBanner(int orientation, double screenSize) {
		
		boolean tabletVersion = (screenSize >= 6.9);
		boolean portraitVersion = (orientation == Configuration.ORIENTATION_PORTRAIT);
		
			if (tabletVersion) {
				if (portraitVersion) { return adBannerTabletPortrait; }
				else { return adBannerTabletLandscape;}
			} else {
				if (portraitVersion) { return adBannerPhonePortrait; }
				else {return adBannerPhoneLandscape;}
			}
		
		}
	
}
