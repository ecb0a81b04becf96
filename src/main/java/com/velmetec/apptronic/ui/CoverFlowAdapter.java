/*
 * Feeds a Gallery with ImageViews for the activity's streams, repeated without end: positions run
 * up to Integer.MAX_VALUE and map to streams by modulo, and getMidpoint gives a position far from
 * both ends that maps to the first stream. Icons are read per stream from the database, mirrored
 * with a fading reflection and optionally fitted into a box, and they are rebuilt when the
 * activity holds a different stream list. While a stream plays, its item shows the activity's
 * cover, and replaced covers are recycled once no view shows them, which getView and
 * setRecyclableCover coordinate under the adapter's lock.
 */
package com.velmetec.apptronic.ui;

import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.util.Util;

/**
 * An endless wheel over the activity's streams, showing each stream's icon
 * with its reflection, or the cover of the stream that is playing
 */
public class CoverFlowAdapter extends BaseAdapter {
	private static final String TAG = "CoverFlowAdapter";

	private final AppActivity activity;
	private Bitmap[] images;
	private List<Stream> imageStreams;
	private int imageWidth;
	private int imageHeight;
	private BitmapDrawable shownCover;
	private BitmapDrawable recyclableCover;

	public CoverFlowAdapter(AppActivity activity) {
		this.activity = activity;
	}

	private List<Stream> getStreams() {
		return activity.getStreamlist().getStreams();
	}

	public int getMidpoint() {
		int middle = Integer.MAX_VALUE / 2;
		// Rounded down to a multiple of the stream count so it maps to index 0, e.g. with 5
		// streams 1073741823 - 3 = 1073741820; an empty stream list throws ArithmeticException.
		return middle - middle % getStreams().size();
	}

	/**
	 * Creates for each stream its icon with the reflection below it, fitted
	 * into width x height (the icon's own size if these are 0)
	 */
	public void createReflectedImages(int width, int height) {
		List<Stream> streams = getStreams();
		// Kept by reference so getView can tell when the activity holds another list.
		imageStreams = streams;
		// Kept so a rebuild in getView fits into the same box.
		imageWidth = width;
		imageHeight = height;
		images = new Bitmap[streams.size()];
		for (int i = 0; i < images.length; i++) {
			// Icons are stored under stream/ plus the stream id; a missing one leaves its slot
			// null and that item shows no image.
			BitmapDrawable icon = Util.loadBitmap(activity.getResources(),
					activity.getDBUtil().readDBBlob(
							"stream/" + streams.get(i).getId()));
			if (icon == null) {
				Log.d(TAG, "no icon for stream " + streams.get(i).getId());
				continue;
			}
			// createReflectedImage recycles the decoded icon, so the icon must not be used after
			// this call.
			images[i] = createReflectedImage(icon.getBitmap(), width, height);
		}
	}

	private static Bitmap createReflectedImage(Bitmap original, int width,
			int height) {
		int w = original.getWidth();
		int h = original.getHeight();
		int gap = 4;
		// E.g. a 100x80 icon gets a 40 pixel reflection below a 4 pixel gap, so the result is 124
		// pixels high.
		int reflectionHeight = h / 2;

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The lower half of the icon, flipped vertically by the -1 y scale.
		Bitmap reflection = Bitmap.createBitmap(original, 0, h
				- reflectionHeight, w, reflectionHeight, matrix, false);

		Bitmap result = Bitmap.createBitmap(w, h + gap + reflectionHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, h + gap, null);
		reflection.recycle();
		// Both sources are recycled here, so the caller's bitmap is no longer usable.
		original.recycle();

		Paint paint = new Paint();
		// Alpha ramps from 0x70 at the icon's bottom edge to 0 at the bottom of the result; DST_IN
		// keeps the drawn pixels but scales their alpha, so the reflection fades out.
		paint.setShader(new LinearGradient(0, h, 0, result.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h, w, result.getHeight(), paint);

		// A zero or negative size keeps the natural size.
		if (width <= 0 || height <= 0) {
			return result;
		}
		// The smaller ratio keeps the aspect ratio, e.g. 100x124 into a 62x62 box gives min(0.62,
		// 0.5) = 0.5 and so 50x62.
		float scale = Math.min((float) width / result.getWidth(),
				(float) height / result.getHeight());
		Bitmap fitted = Bitmap.createScaledBitmap(result,
				Math.max(1, Math.round(result.getWidth() * scale)),
				Math.max(1, Math.round(result.getHeight() * scale)), true);
		// createScaledBitmap can return the same bitmap when the size is unchanged, and that one
		// must not be recycled.
		if (fitted != result) {
			result.recycle();
		}
		return fitted;
	}

	@Override
	public int getCount() {
		// Practically endless; getItem and getView wrap the position with modulo.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Same modulo mapping as in getView.
		return getStreams().get(position % getStreams().size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {
		// Compared by reference, so any new list object leads to a rebuild; before the first build
		// imageStreams is null, and the size fields are 0, giving natural-size images.
		if (getStreams() != imageStreams) {
			// a new configuration has brought other streams
			createReflectedImages(imageWidth, imageHeight);
		}
		int index = position % getStreams().size();
		// Reuses the view the Gallery hands back when it is an ImageView.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap image = images[index];
		// Without an image the layout params stay as they were, e.g. on a reused view.
		if (image != null) {
			view.setLayoutParams(new Gallery.LayoutParams(image.getWidth(),
					image.getHeight()));
		}

		BitmapDrawable cover = activity.getCover();
		// The cover replaces the icon only for the current stream, only while playing and only
		// when the activity has a cover.
		if (index == activity.getCurrentStreamIndex()
				&& activity.getPlayerState() == AppActivity.PLAYER_STATE_PLAYING
				&& cover != null) {
			view.setImageDrawable(cover);
		} else {
			view.setImageDrawable(image == null ? null : new BitmapDrawable(
					activity.getResources(), image));
			// Cleared so that shownCover below records that no cover is on screen.
			cover = null;
		}

		// Only the current stream's view decides which cover counts as shown; other positions
		// leave shownCover alone.
		if (index == activity.getCurrentStreamIndex()) {
			shownCover = cover;
			// A pending cover that is no longer on screen is recycled now.
			if (recyclableCover != null && recyclableCover != shownCover) {
				recyclableCover.getBitmap().recycle();
				recyclableCover = null;
			}
		}
		return view;
	}

	/**
	 * Recycles a replaced cover's bitmap as soon as it is no longer shown
	 */
	public synchronized void setRecyclableCover(BitmapDrawable cover) {
		// A cover still on screen waits until getView replaces it, any other one is recycled at
		// once; both methods lock the adapter, so this check and getView cannot interleave.
		if (cover == shownCover) {
			recyclableCover = cover;
		} else {
			cover.getBitmap().recycle();
		}
	}
}
