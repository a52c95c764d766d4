/*
 * Runs the Tools screen's extras under Robolectric: the artwork gallery, copying the sponsor
 * images and sizing the banner, the footer banner in each orientation, the sound and music
 * toggles, and the support link. Each test opens a new ActivitySync through tools(). It clicks a
 * view, then reads the Intent the activity asked to start through its shadow, because Robolectric
 * records started activities without running them. The sponsor test shares static state in
 * MatchMGR and AllSponsors, so it clears that state before it starts.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Tools tab extras: artwork, sponsor banners, sound and music toggles, support page.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

	/**
	 * setup() runs create, start, resume and visible. Each call makes a new instance, so a second
	 * call acts as a restart that must read back anything saved earlier.
	 */
	private ActivitySync tools() {
		return Robolectric.buildActivity(ActivitySync.class).setup().get();
	}

	@Test
	public void artworkShowsEachPickedPictureLarge() {
		ActivitySync sync = tools();
		sync.findViewById(R.id.artwork).performClick();
		// getNextStartedActivity removes the recorded Intent and nothing is launched, so the test
		// builds ActivityArtwork itself from that Intent.
		Intent intent = shadowOf(sync).getNextStartedActivity();
		assertEquals(ActivityArtwork.class.getName(), intent.getComponent().getClassName());
		ActivityArtwork artwork = Robolectric.buildActivity(ActivityArtwork.class, intent).setup().get();
		Gallery gallery = (Gallery) artwork.findViewById(R.id.Gallery01);
		ImageView large = (ImageView) artwork.findViewById(R.id.ImageView01);
		// Listed in adapter order: position i must show pictures[i].
		int[] pictures = { R.drawable.gallery_0, R.drawable.gallery_1, R.drawable.gallery_2 };
		assertEquals(pictures.length, gallery.getAdapter().getCount());
		for (int i = 0; i < pictures.length; i++) {
			// The adapter view stands in for the tapped row, and position i doubles as the row id.
			gallery.performItemClick(gallery.getAdapter().getView(i, null, gallery), i, i);
			// getCreatedFromResId tells which drawable resource the large ImageView was given.
			assertEquals(pictures[i], shadowOf(large.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void sponsorImagesCopiedAtStartAndBannerScaledForTheScreen() throws Exception {
		// Clears the static sponsor state before the first init, so the counts below start from
		// nothing.
		MatchMGR.SponsorsXML = null;
		AllSponsors.allSponsors.clear();
		Fixtures.app().init(Fixtures.app());
		for (String name : new String[] { "admain", "adbannerphoneportrait", "adbannerphonelandscape", "adbannertabletportrait", "adbannertabletlandscape" })
			assertTrue(name, new File(MatchMGR.SponsorsLocal + "/" + name + ".png").isFile());
		// A second init must not add the same sponsor again, so the list still holds exactly one.
		Fixtures.app().init(Fixtures.app());
		assertEquals(1, AllSponsors.allSponsors.size());

		Display display = tools().getWindowManager().getDefaultDisplay();
		Bitmap banner = AllSponsors.getAdBanner(display, true, true, true, true, true, true);
		// The banner is as wide as the display's longer side and 50/320 of that high in integer
		// arithmetic. For example, 480 wide gives 50 * 480 / 320 = 75 high.
		int longest = Math.max(display.getWidth(), display.getHeight());
		assertEquals(longest, banner.getWidth());
		assertEquals(50 * longest / 320, banner.getHeight());

		new File(MatchMGR.SponsorsLocal + "/admain.png").delete();
		// With one sponsor the index wraps back to 0, and the deleted main image must be written
		// again.
		AllSponsors.incrementSponsor();
		assertEquals(0, AllSponsors.currentSponsorIndex);
		assertTrue(new File(MatchMGR.SponsorsLocal + "/admain.png").isFile());

		// A sponsors file with no sponsor gives none, and rotating past none is no crash.
		AllSponsors.allSponsors.clear();
		// A root element with no children holds no sponsor, so initSponsors returns false.
		MatchMGR.SponsorsXML = new ByteArrayInputStream("<Sponsors/>".getBytes());
		assertFalse(AllSponsors.initSponsors());
		// No assertion follows: the check is that rotating with an empty list throws nothing.
		AllSponsors.incrementSponsor();
	}

	/** The footer shows the sponsor's banner for the orientation, a tap opens the website; no Wi-Fi reads N/A. */
	@Test
	public void footerShowsTheSponsorBanner() {
		// The controller is kept so the orientation change below is applied to this activity.
		ActivityController<ActivitySync> controller = Robolectric.buildActivity(ActivitySync.class).setup();
		ActivitySync sync = controller.get();
		assertEquals("Device Code: N/A", ((TextView) sync.findViewById(R.id.deviceSyncCode)).getText().toString());
		// The banner is the first child of the Ad container.
		ImageView banner = (ImageView) ((ViewGroup) sync.findViewById(R.id.Ad)).getChildAt(0);
		Bitmap portrait = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		assertEquals(50 * portrait.getWidth() / 320, portrait.getHeight());
		banner.performClick();
		Intent intent = shadowOf(sync).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/", intent.getDataString());

		// "+land" adds landscape to the current qualifiers. configurationChange may return a
		// recreated activity, so sync and banner are looked up again.
		RuntimeEnvironment.setQualifiers("+land");
		sync = controller.configurationChange(sync.getResources().getConfiguration()).get();
		banner = (ImageView) ((ViewGroup) sync.findViewById(R.id.Ad)).getChildAt(0);
		Bitmap landscape = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		// The landscape banner keeps a 480:40 ratio. For example, 960 wide gives 40 * 960 / 480 =
		// 80 high.
		assertEquals(40 * landscape.getWidth() / 480, landscape.getHeight());
	}

	@Test
	public void soundAndMusicTogglesRememberedAcrossRestarts() {
		// The click is made on one instance, and the next instance must read the setting back.
		// Sound is on, and music, which was never touched, is still off.
		tools().findViewById(R.id.soundEffectsButton).performClick();
		ActivitySync restarted = tools();
		assertTrue(((ToggleButton) restarted.findViewById(R.id.soundEffectsButton)).isChecked());
		assertFalse(((ToggleButton) restarted.findViewById(R.id.musicButton)).isChecked());
		restarted.findViewById(R.id.musicButton).performClick();
		// A third instance sees music on, so each toggle is saved on its own.
		assertTrue(((ToggleButton) tools().findViewById(R.id.musicButton)).isChecked());
	}

	@Test
	public void supportRowOpensTheSupportPage() {
		ActivitySync sync = tools();
		sync.findViewById(R.id.support).performClick();
		Intent intent = shadowOf(sync).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.support-site.example/information/", intent.getDataString());
	}
}
