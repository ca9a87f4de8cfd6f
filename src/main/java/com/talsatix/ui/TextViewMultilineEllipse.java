/*
 * Draws text as a custom view, either wrapped onto as many lines as it needs or cut at maxLines
 * with an ellipsis and a colored suffix on the last line. onMeasure runs the matching LineWrapper
 * to split the text into inclusive start and end index ranges and sizes the view from the line
 * count. onDraw draws those ranges line by line from the same wrapper. The wrapEnabled flag picks
 * which of the two wrappers both calls read, so measure must run before draw.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.talsatix.helpers.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class TextViewMultilineEllipse extends View {

	private String text = "";

	private boolean wrapEnabled;
	private boolean showSuffix;
	private boolean suffixOnRight;
	private int maxLines = -1;
	private String ellipsis = "...";
	private String suffix = "";
	private int suffixColor;

	private LineWrapper wrapLayout;
	private LineWrapper ellipsisLayout;
	private int ascent;

	private TextPaint paint;

	private int screenWidth;

	/**
	 * Holds the result of the last wrap call: each line is a pair of first and last character
	 * index, both inclusive, plus whether text was cut and the widths needed to place the ellipsis
	 * and suffix.
	 */
	private static final class LineWrapper {
		private ArrayList<int[]> lines;
		private boolean truncated;
		private float lastLineWidth;
		private float ellipsisWidth;
		private float suffixWidth;

		public LineWrapper() {
			super();

			this.truncated = false;
			this.lines = new ArrayList<>();
		}

		public final int wrap(@NonNull String text, @Nullable String ellipsis, @Nullable String suffix,
				int joinCount, int width, @NonNull TextPaint paint) {
			this.lines.clear();
			this.truncated = false;
			this.lastLineWidth = 0;
			this.ellipsisWidth = 0;
			this.suffixWidth = 0;

			// A width of -1 puts all text on one line and returns its measured width rounded to
			// the nearest pixel.
			if (width == -1) {
				this.lines.add(new int[] {0, text.length() });
				return (int) (paint.measureText(text)  + 0.5f);
			}

			if (ellipsis != null) {
				ellipsisWidth = paint.measureText(ellipsis);
			}

			if (suffix!=null) {
				suffixWidth = paint.measureText(suffix);
			}

			int fullWidth = width;
			float curLineWidth = 0;
			int curLineStart = -1;
			boolean allowShowEllip = true;

			for (int i = 0; i < text.length(); i++) {
				if (curLineStart == -1) {
					curLineStart = i;
				}

				// Once joinCount lines exist, the rest of the text is dropped and marked
				// truncated; with joinCount -1 this never happens.
				if (lines.size() == joinCount) {
					this.truncated=true;
					break;
				}

				float charSize = paint.measureText("" + text.charAt(i));

				boolean createNewLine = false;
				if (text.charAt(i)=='\n') {
					createNewLine = true;
					// A newline ends the line just before it and itself belongs to no line.
					this.lines.add(new int[] {curLineStart, i-1 });
				} else if (curLineWidth + charSize >= width) {
					createNewLine = true;

					// A break inside a word moves back to the last space on this line and ends the
					// line at that space, so the word moves down; for example with ab cd
					// overflowing at d, the line is ab plus the space and scanning resumes at c.
					// With no space on the line, or on the last allowed line, the text is split
					// just before the overflowing character.
					if (text.charAt(i)!=' ' && allowShowEllip) {
						int strLen = text.length();
						int p = i;

						while (p >= curLineStart && p < strLen && text.charAt(p) != ' '){
							p--;
						}

						int newLineEnd = p < curLineStart ? i - 1 : p;

						this.lines.add(new int[] {curLineStart, newLineEnd });
						// scanning resumes right after the break position
						i = newLineEnd;
					} else {
						int newLineEnd = i - 1;

						this.lines.add(new int[] {curLineStart, newLineEnd });
						// the overflowing character is measured again on the next line
						i = newLineEnd;
					}
				}

				if (createNewLine) {
					if (this.lines.size() == joinCount - 1) {
						// Before the last allowed line, the width shrinks by the ellipsis and
						// suffix widths, so the cut line leaves room to draw both after it.
						width = (int)(width-(ellipsisWidth+suffixWidth));
						curLineStart = -1;
						curLineWidth = 0;
						allowShowEllip = false;
					} else {
						curLineStart = -1;
						curLineWidth = 0;
					}
				} else {
					curLineWidth += charSize;

					if (i == text.length() - 1) {
						this.lines.add(new int[] {curLineStart, i });
					}
				}

			}

			// lastLineWidth is the drawn width of the final kept line, where onDraw places the
			// ellipsis.
			if (truncated) {
				int[] line=lines.get(lines.size()-1);
				lastLineWidth = paint.measureText(text.substring(line[0], line[1]+1));
			}

			if (lines.size()==0) {
				return 0;
			} else if (lines.size() == 1) {
				return (int)(paint.measureText(text) + 0.5f);
			} else {
				// This is the full available width, before the last-line shrink for the ellipsis
				// and suffix.
				return fullWidth;
			}
		}

		public final boolean isTruncated() {
			return this.truncated;
		}

		public final List<int[]> getLines() {
			return this.lines;
		}

		public final float getLastLineWidth() {
			return  lastLineWidth;
		}

		public final float getSuffixOffset() {
			return lastLineWidth + ellipsisWidth;
		}

		public final float getSuffixWidth() {
			return suffixWidth;
		}
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		Point sizePoint = new Point();
		screenWidth = UiHelper.getScreenSize(context).x;

		wrapEnabled = false;

		showSuffix = true;
		suffixOnRight = false;

		maxLines = -1;
		ellipsis = "...";
		suffix = "";
		suffixColor = Color.BLUE;

		wrapLayout = new LineWrapper();
		ellipsisLayout = new LineWrapper();

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(13f);
		paint.setColor(0xFF000000);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
		super(context, attrs);

		screenWidth = UiHelper.getScreenSize(context).x;

		wrapEnabled = false;

		showSuffix = true;
		suffixOnRight = false;

		maxLines = -1;
		ellipsis = "...";
		suffix = "";
		suffixColor = Color.BLUE;

		wrapLayout = new LineWrapper();
		ellipsisLayout = new LineWrapper();

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(13f);
		paint.setColor(0xFF000000);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSize = 0;
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wVal = MeasureSpec.getSize(widthMeasureSpec);
		if (wMode == MeasureSpec.EXACTLY) {
			measureContentWidth(wVal);
			wSize = wVal;
		} else if (wMode == MeasureSpec.AT_MOST) {
			int vw = measureContentWidth(wVal);
			wSize = Math.min(vw, wVal);
		} else {
			// With an unspecified width, the text is wrapped to the screen width but the view
			// reports width 0.
			measureContentWidth(screenWidth);
			wSize = 0;
		}

		int hSize = 0;
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hVal = MeasureSpec.getSize(heightMeasureSpec);

		// ascent is negative, so minus ascent plus descent is one line's height; onDraw reuses the
		// ascent saved here.
		ascent = (int)paint.ascent();

		if (hMode == MeasureSpec.EXACTLY) {
			hSize = hVal;
		} else {
			int lineCount = wrapEnabled ? wrapLayout.getLines().size() : ellipsisLayout.getLines().size();

			int lineHeight = (int)(-ascent + paint.descent());
			int vh = lineHeight * lineCount + getPaddingTop() + getPaddingBottom();

			if (hMode == MeasureSpec.AT_MOST) {
				hSize = Math.min(vh, hVal);
			} else {
				hSize = vh;
			}
		}

		setMeasuredDimension(wSize, hSize);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);

		LineWrapper curLayout = wrapEnabled ? wrapLayout : ellipsisLayout;
		List<int[]> lines = wrapEnabled ? wrapLayout.getLines() : ellipsisLayout.getLines();

		float xPos = getPaddingLeft();
		float yPos = getPaddingTop() + -ascent;
		for (int i = 0; i < lines.size(); i++) {
			int[] lineInfo = lines.get(i);
			canvas.drawText(text, lineInfo[0], lineInfo[1] + 1, xPos, yPos, paint);

			// Only the last line of a truncated layout gets the ellipsis, then the suffix either
			// right after it or aligned to the right padding edge.
			if (i == lines.size() - 1 && curLayout.isTruncated()) {
				canvas.drawText(ellipsis, xPos + curLayout.getLastLineWidth(), yPos, paint);

				if (showSuffix) {
					int prevColor = paint.getColor();
					paint.setColor(suffixColor);
					if (suffixOnRight) {
						canvas.drawText(suffix, canvas.getWidth() - (curLayout.getSuffixWidth() + getPaddingRight()), yPos, paint);
					} else {
						canvas.drawText(suffix, xPos + curLayout.getSuffixOffset(), yPos, paint);
					}

					paint.setColor(prevColor);
				}
			}

			yPos += -ascent + paint.descent();

			// Drawing stops once the next baseline would fall below the canvas.
			if (yPos > canvas.getHeight()) {
				break;
			}
		}

	}

	/**
	 * Wraps to the given width minus horizontal padding and returns the wrapper's width plus
	 * padding; for more than one line that is the full given width.
	 */
	private int measureContentWidth(int wVal) {
		int result = wrapEnabled ?
				wrapLayout.wrap(text, null, null, -1, wVal - getPaddingLeft() - getPaddingRight(), paint) :
				ellipsisLayout.wrap(text, ellipsis, suffix, maxLines, wVal - getPaddingLeft() - getPaddingRight(), paint);

		return result + getPaddingLeft() + getPaddingRight();
	}
}
