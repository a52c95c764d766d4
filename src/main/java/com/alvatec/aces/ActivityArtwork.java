/*
 * Shows a strip of thumbnails from a fixed list of drawables and, when one is tapped, shows that
 * same drawable in the large image view. The adapter and the click listener both index the shared
 * pictures array by adapter position, so each gallery position maps one to one onto an entry of
 * that array.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Shows the artwork in a gallery strip; the picked picture is shown large below it.
 */
public class ActivityArtwork extends Activity {

	/**
	 * The order here is the order of the strip, and one entry here is enough for both the
	 * thumbnail and the large view.
	 */
	private static final int[] pictures = { R.drawable.gallery_0, R.drawable.gallery_1, R.drawable.gallery_2 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		final ImageView large = (ImageView) findViewById(R.id.ImageView01);
		Gallery gallery = (Gallery) findViewById(R.id.Gallery01);
		gallery.setAdapter(new ImageAdapter());
		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position is a valid index into pictures because getCount returns
				// pictures.length.
				large.setImageResource(pictures[position]);
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {
		private int itemBackground;

		ImageAdapter() {
			// Reads the theme's gallery item background once, so every thumbnail gets the same
			// frame; a missing attribute gives 0, which setBackgroundResource treats as no
			// background.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			// The TypedArray is returned to the system here, so it must not be read after this
			// line.
			a.recycle();
		}

		public int getCount() {
			return pictures.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new 150 by 100 view for each call and leaves convertView unused, so
			// thumbnails are not recycled.
			ImageView i = new ImageView(ActivityArtwork.this);
			i.setImageResource(pictures[position]);
			i.setLayoutParams(new Gallery.LayoutParams(150, 100));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setBackgroundResource(itemBackground);
			return i;
		}
	}
}
