/*
 * Shows a trimming screen: a strip of frame images under a two-thumb range seek bar, a large
 * preview image, and dark overlays covering the frames outside the chosen range. The frames are
 * the ten drawables loaded in onCreate, indexed by seek-bar value from 0 to 9. The seek bar and
 * strip are built once, on the first layout pass where the wrapper has a width, and range changes
 * then update the preview and the overlays through rangeListener.
 */
package com.talsatix.ui.frag;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatix.R;
import com.talsatix.ui.widget.RangeSeekBar;

import java.util.ArrayList;

public class VideoTrimmingFragment extends Fragment
{
	@Nullable
	private Uri videoUri;

	/** Fragment static consturctor.*/
	@NonNull
	public static VideoTrimmingFragment newInstance()
	{
		VideoTrimmingFragment fragment = new VideoTrimmingFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("video_uri", null);
		args.putSerializable("video_fram_per_second", 21000);
		fragment.setArguments(args);
		return fragment;
	}

	/** Fragment creation callback.*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The width of one strip frame, in pixels, which decides how many frames fit.
		frameWidth = getActivity().getResources().getDimension(R.dimen.trimming_frame_dim);
		videoUri = getArguments().getParcelable("video_uri");
		framesPerSecond = getArguments().getInt("video_fram_per_second", -1);
		// A missing entry reads as -1 and fails at once with an Error.
		if (framesPerSecond == -1) throw new Error("VIDEO_LENTGH_IN_MILIS is not attached");
		// The list size sets the seek bar's range, and each bar value indexes one drawable.
		numberDrawables = new ArrayList<Drawable>()
		{{
			add(loadDrawable(R.drawable.emoji_0030_20e3));
			add(loadDrawable(R.drawable.emoji_0031_20e3));
			add(loadDrawable(R.drawable.emoji_0032_20e3));
			add(loadDrawable(R.drawable.emoji_0033_20e3));
			add(loadDrawable(R.drawable.emoji_0034_20e3));
			add(loadDrawable(R.drawable.emoji_0035_20e3));
			add(loadDrawable(R.drawable.emoji_0036_20e3));
			add(loadDrawable(R.drawable.emoji_0037_20e3));
			add(loadDrawable(R.drawable.emoji_0038_20e3));
			add(loadDrawable(R.drawable.emoji_0039_20e3));
		}
			private Drawable loadDrawable(int id)
			{
				return getResources().getDrawable(id);
			}
		};
	}

	RangeSeekBar<Integer> rangeSeekBar;
	private int framesPerSecond;
	ArrayList<Drawable> numberDrawables;
	private RelativeLayout videoLayout;
	private ImageView previewImage;
	View leftOverlay;
	View rightOverlay;
	LinearLayout seekBarImages;
	LinearLayout seekBarWrapper;
	float frameWidth;//pixels

	/** Fragment view creation callback.*/
	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.video_trimming_fragment, null, false);
		rangeSeekBar = null;
		videoLayout = (RelativeLayout) view.findViewById(R.id.videoLayout);
		previewImage = (ImageView) view.findViewById(R.id.videoImageView);
		seekBarImages = (LinearLayout) view.findViewById(R.id.videoTrimmingSeekBarImages);
		seekBarWrapper = (LinearLayout) view.findViewById(R.id.videoTrimmingSeekBarWrapper);
		leftOverlay = view.findViewById(R.id.leftUnselectedFramesDarkOverlay);
		rightOverlay = view.findViewById(R.id.rightUnselectedFramesDarkOverlay);
		previewImage.setImageDrawable(numberDrawables.get(0));

		// builds the range seek bar and the frame strip once the wrapper has a width
		seekBarWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override public void onGlobalLayout()
			{
				// Waits for a real width, and the null check keeps the strip from being built
				// twice.
				if (seekBarWrapper.getWidth() != 0 && rangeSeekBar == null)
				{
					int count = numberDrawables.size();
					RangeSeekBar<Integer> rangeSeekBar =
						new RangeSeekBar<>(0, count - 1, getActivity());
					rangeSeekBar.initialize();
					rangeSeekBar.setOnRangeChangeListener(rangeListener);
					// The strip is inset by half a thumb on each side, so that frame edges line up
					// with thumb centres.
					float halfThumbWidth = rangeSeekBar.getHalfThumbWidth();
						RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams) seekBarImages.getLayoutParams();
						layoutParams.leftMargin = (int)halfThumbWidth;
						layoutParams.rightMargin = (int)halfThumbWidth;
						seekBarImages.setLayoutParams(layoutParams);
					// frameCount is how many frames of frameWidth fit in the strip, and step
					// spaces the picks across the list. For example, with 10 drawables and 5
					// frames, step = 9 / 4 = 2. The loop adds indexes 2, 4, 6 and 8, and on its
					// last pass also index 9, giving 5 views; index 0 is not in the strip.
					int frameCount = (int) (seekBarImages.getWidth() / frameWidth);
					seekBarImages.setWeightSum(frameCount);
					int step = (count - 1) / (frameCount - 1);
					int i = 0, previous = 0;
					for (;i < frameCount - 1; ++i)
					{
						int b = previous + step;
						previous = b;

						Drawable nextDrawable = numberDrawables.get(b);
						seekBarImages.addView(createFrameView(nextDrawable));
						if (i == frameCount - 2)
						{
							nextDrawable = numberDrawables.get(count - 1);
							seekBarImages.addView(createFrameView(nextDrawable));
						}
					}

					// The field is set only after the strip is built, which also stops later
					// layout passes from rebuilding it.
					VideoTrimmingFragment.this.rangeSeekBar = rangeSeekBar;
					ViewTreeObserver observer = seekBarWrapper.getViewTreeObserver();
					// Older API levels only have the deprecated removal method.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						observer.removeGlobalOnLayoutListener(this);
					}
					else
					{
						observer.removeOnGlobalLayoutListener(this);
					}
					seekBarWrapper.addView(VideoTrimmingFragment.this.rangeSeekBar);
				}
			}
		});
		// Consumes taps on the video area.
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// no action on click
			}
		});
		return view;
	}
	@NonNull
	final ImageView createFrameView(Drawable nextDrawable)
	{
		ImageView nextFrame = new ImageView(getActivity());
		nextFrame.setImageDrawable(nextDrawable);
		LinearLayout.LayoutParams frameParams =
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		nextFrame.setLayoutParams(frameParams);
		nextFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
		nextFrame.setPadding(-5, -5, -5, -5);
		return nextFrame;
	}

	@NonNull
	RangeSeekBar.OnRangeChangeListener<Integer> rangeListener =
		new RangeSeekBar.OnRangeChangeListener<Integer>() {
		// The last values show which thumb moved: a left change shows the left frame, and
		// otherwise a right change shows the right frame.
		int lastMin = 0; int lastMax = 0;

		@Override
		public final void onRangeChanged(@NonNull RangeSeekBar bar,
										 Integer leftValue, Integer rightValue)
		{
			if (leftValue != lastMin)
			{
				previewImage.setImageDrawable(numberDrawables.get(leftValue));
			}
			else if (rightValue != lastMax)
			{
				previewImage.setImageDrawable(numberDrawables.get(rightValue));
			}
			// The left overlay spans from the strip's left edge to the left thumb, and the right
			// overlay spans from the right thumb to the strip's right edge.
			float left = bar.getLeftPixel();
			ViewGroup.LayoutParams params = leftOverlay.getLayoutParams();
			params.width = (int) left - seekBarImages.getLeft();
			leftOverlay.setLayoutParams(params);
			float right = bar.getRightPixel();
			params = rightOverlay.getLayoutParams();
			params.width = seekBarImages.getRight() - (int) right;
			rightOverlay.setLayoutParams(params);
			lastMin = leftValue;
			lastMax = rightValue;
			Log.i("VideoTrimming", "User selected new range values: MIN=" + leftValue + ", MAX=" + rightValue);
		}
	};
}
