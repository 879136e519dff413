/*
 * A custom Android view that draws a track as a grid, with one row per page, one column per
 * repetition, a left column of page names and a bottom strip of repetition numbers, and highlights
 * for active page repetitions, the current page and the current repeat. Grid positions are in
 * content units (repeatWidth per column, pageHeight per row) and are mapped to the screen through
 * viewport, a window over the content that moveViewport keeps inside its limits and
 * toScreenX/toScreenY convert from. Touches go through a gesture detector: drags shift the
 * viewport, flings drive an OverScroller that computeScroll reads on each frame, and taps and long
 * presses select pages or repeats and report them to TimeLineListener. onSizeChanged sets the
 * bounds and the viewport, and setTrack supplies the track that every method except onDraw
 * dereferences without a null check.
 */
package ru.zalrarel.livecajon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;

public final class TrackTimeLine extends View {

	/**
	 * Tag of the debug log written by scrollViewportBy.
	 */
	private static final String TAG = "TrackTimeLine";
	/**
	 * stroke width of the cursor and scrollbar paints
	 */
	private final float strokeWidth = 3;
	private final int defaultSpacing = 5;
	/**
	 * screen area of the grid
	 */
	private final Rect contentBounds = new Rect();
	/**
	 * Visible part of the content in content units, with x from 0 to repetitions * repeatWidth and
	 * y from 0 to pages * pageHeight; onSizeChanged sizes it to contentBounds, so one unit is one
	 * pixel, and moveViewport only shifts it without resizing it.
	 */
	private final RectF viewport = new RectF();
	/**
	 * Content size in screen pixels, filled by computeScrollExtent and shared by startFling,
	 * computeScroll and the end-of-scroll check in scrollViewportBy.
	 */
	private final Point scrollExtent = new Point();
	/**
	 * the width of the side bar, in which the names of pages are drawn
	 */
	private float labelWidth = 10.0f;
	/**
	 * width of each repetition
	 */
	private float repeatWidth = 1.0f;
	/**
	 * height of each page
	 */
	private float pageHeight = 1.0f;
	/**
	 * Height of the bottom strip and text size of the repeat numbers and page number paint; it
	 * stays 0 when the one-argument constructor is used.
	 */
	private float labelHeight;
	/**
	 * Colors
	 */
	private int textColor = Color.BLACK;
	private int gridColor = 0xff555555;
	private int backgroundColor = 0xffededed;
	private int pageFillColor = 0x33ff00ff;
	private int currentPageFillColor = 0x3300ff00;
	private int activeRepeatColor = 0x44ff00ff;
	private int activePageColor;
	private int cursorColor = Color.RED;
	private int scrollbarColor = Color.RED;
	private int headerTextColor = Color.BLACK;
	private int pageNumberColor = Color.WHITE;
	/**
	 * text size of page labels
	 */
	private float textSize = 32.0f;
	/**
	 * gesture detection
	 */
	private GestureDetectorCompat gestureDetector;
	/**
	 * Copy of the viewport taken on touch down and at fling start; startFling reads its start
	 * position from it.
	 */
	private final RectF viewportCopy = new RectF();
	/**
	 * paintbrushes for the drawing of labels, grids and backgrounds
	 */
	private Paint labelPaint;
	private Paint gridPaint;
	private Paint backgroundPaint;
	private Paint shadowPaint;
	private Paint activeRepeatPaint;
	private Paint repeatLabelPaint;
	private Paint scrollbarPaint;
	private Paint pageNumberPaint;
	private Paint cursorPaint;
	private Paint pageFillPaint;
	private Paint currentPageFillPaint;
	/**
	 * May be null; every notify method checks it before calling.
	 */
	private TimeLineListener listener;

	/**
	 * Clip areas of the page label column and of the repeat number strip, both set in
	 * onSizeChanged.
	 */
	private final Rect leftHeaderBounds = new Rect();
	private final Rect bottomBounds = new Rect();
	/**
	 * One fill paint per page, indexed like track.getPages(); drawGrid rebuilds the list when the
	 * page count no longer matches.
	 */
	private final ArrayList<Paint> pagePaints = new ArrayList<Paint>();
	private OverScroller scroller;
	private Track track;
	/**
	 * -1 means no current repeat; grid columns start at 0, so no repeat cursor is drawn then.
	 */
	private int currentRepeat = -1;
	/**
	 * -1 means no current page, so no row is highlighted.
	 */
	private int currentPage = -1;

	public TrackTimeLine(final Context context) {
		super(context);
		initPaints();
	}

	public TrackTimeLine(final Context context, final AttributeSet attrs) {
		// Passes trackTimeLineStyle as the default style attribute, so a theme can style every
		// timeline at once.
		super(context, attrs, R.attr.trackTimeLineStyle);
		readAttributes(attrs);
		initPaints();
	}

	public TrackTimeLine(final Context context, final AttributeSet attrs,
	                     final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		initPaints();
	}

	public TrackTimeLine(final Context context, final AttributeSet attrs,
	                     final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(attrs);
		initPaints();
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
		// With a null track this fails here when assertions are enabled, otherwise at getPages on
		// the next line.
		assert track != null;
		updatePagePaints(track.getPages());

		// Only onTrackChanged, onPageRemoved and onPageAdded act; the other callbacks are left
		// empty.
		track.setChangedListener(new Track.TrackChangedListener() {
			@Override
			public void onTrackChanged() {
				invalidate();
			}

			@Override
			public void onBpmChanged(int bpm) {

			}

			@Override
			public void onDimensionUpChanged(int dimension) {

			}

			@Override
			public void onDimensionDownChanged(int dimension) {

			}

			@Override
			public void onPageRepeatChanged(int pageIndex, int repeatIndex, boolean newState) {
			}

			@Override
			public void onRepeatCountChanged(int newCount) {
			}

			@Override
			public void setMusic(int pageNo, int sampleNo, int beat, boolean newMusic) {
			}

			@Override
			public void onPageRemoved(int index) {
				// Selects the page before the removed one; removing index 0, or an index not below
				// the new size, leaves currentPage as it is. Example: 5 pages remain and index 2
				// was removed, so page 1 is selected.
				if (index > 0 && index < track.getPages().size())
					setCurrentPage(index - 1);
			}

			@Override
			public void onPageAdded() {
				// The added page is the last one, so it is selected, scrolled into view and
				// reported with repeat -1.
				int index = track.getPages().size() - 1;
				setCurrentPage(index);
				notifyScrollPosition(index, -1);
			}
		});
		invalidate();
	}

	protected int getMinX() {
		return 0;
	}

	protected int getMaxX() {
		// Content width, truncated to int; 16 repetitions of width 120 give 1920.
		return (int) (track.getNumberOfRepetitions() * repeatWidth);
	}

	protected int getMinY() {
		return 0;
	}

	protected int getMaxY() {
		return (int) (pageHeight * track.getPages().size());
	}

	private void readAttributes(AttributeSet attrs) {
		// Each getter falls back to the current field value, so unset attributes keep the
		// defaults; this has to run before initPaints, which copies these values into the paints.
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.TrackTimeLine, R.attr.trackTimeLineStyle, 0);
		try {
			repeatWidth = typedArray.getDimension(R.styleable.TrackTimeLine_ttlRepeatWidth, repeatWidth);
			pageHeight = typedArray.getDimension(R.styleable.TrackTimeLine_ttlPageHeight, pageHeight);
			labelHeight = typedArray.getDimension(R.styleable.TrackTimeLine_ttlLabelHeight, labelHeight);
			labelWidth = typedArray.getDimension(R.styleable.TrackTimeLine_ttlLabelWidth, labelWidth);
			textSize = typedArray.getDimension(R.styleable.TrackTimeLine_ttlTextSize, textSize);
			textColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlTextColor, textColor);
			activeRepeatColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlActiveRepeatColor, activeRepeatColor);
			gridColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlGridColor, gridColor);
			backgroundColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlBackgroundColor, backgroundColor);
			currentPageFillColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlCurrentPageFillColor, currentPageFillColor);
			pageFillColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlPageFillColor, pageFillColor);
			cursorColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlCursorColor, cursorColor);
			scrollbarColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlScrollbarColor, scrollbarColor);
			pageNumberColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlPageNumberColor, pageNumberColor);
			headerTextColor = typedArray.getColor(R.styleable.TrackTimeLine_ttlHeaderTextColor, headerTextColor);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Clamps the new left into [minX, maxX - width] and the new top likewise. Example: maxX 1920,
	 * width 800 and leftTo 1500 give 1120; when the content is narrower than the viewport, maxX -
	 * width is negative and the outer max pins it at 0.
	 */
	protected void moveViewport(final float leftTo, final float topTo) {
		final float width = viewport.width();
		final float height = viewport.height();

		final float newLeft = Math.max(getMinX(),
				Math.min(leftTo, getMaxX() - width));
		final float newTop = Math.max(getMinY(),
				Math.min(topTo, getMaxY() - height));

		viewport.set(newLeft, newTop, newLeft + width, newTop + height);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	protected float toScreenX(final float x) {
		// Linear map from content x to screen x; with viewport.left 300 and a viewport as wide as
		// contentBounds, x = 500 lands at contentBounds.left + 200.
		return contentBounds.left + contentBounds.width() * (x - viewport.left)
				/ viewport.width();
	}

	protected float toScreenY(final float y) {
		return contentBounds.top + contentBounds.height() * (y - viewport.top)
				/ viewport.height();
	}

	/**
	 * Drawing on the canvas
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final float width = getWidth();
		final float height = getHeight();
		// The background is painted before the null check, so a view without a track still shows
		// its background.
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		if (track == null)
			return;

		int count;

		// PageLabels first
		count = canvas.save();
		canvas.clipRect(leftHeaderBounds);
		drawPageLabels(canvas);
		canvas.restoreToCount(count);

		// Grid, active repeats and scrollbar
		count = canvas.save();
		canvas.clipRect(contentBounds);
		drawGrid(canvas);
		drawActiveRepeats(canvas);
		drawScrollbar(canvas);
		canvas.restoreToCount(count);

		// RepeatLabels last
		count = canvas.save();
		canvas.clipRect(bottomBounds);
		drawRepeatLabels(canvas);
		canvas.restoreToCount(count);
	}

	private void drawScrollbar(Canvas canvas) {
		// The bar is the viewport width scaled by the visible share of the total width, and its
		// left is offset by the same share; 800 visible of 1920 gives a bar about 333 wide.
		float scrollbarWidth = (viewport.width() * (viewport.width() / getTotalWidth()));
		float scrollbarLeft = contentBounds.left + viewport.width() * (viewport.left / getTotalWidth());
		float scrollbarTop = viewport.height() - 10;
		float scrollbarRight = scrollbarLeft + scrollbarWidth;
		float scrollbarBottom = scrollbarTop + 10;
		canvas.drawRect(scrollbarLeft, scrollbarTop, scrollbarRight, scrollbarBottom, scrollbarPaint);
	}

	private void drawPageLabels(Canvas canvas) {
		// Rows follow the viewport vertically, while their x range stays fixed from 0 to
		// labelWidth, so the labels stay put during horizontal scrolling.
		for (int rowIndex = 0; rowIndex < track.getPages().size(); rowIndex++) {
			TrackPage tp = track.getPages().get(rowIndex);
			String rowTitle = tp.getName();
			float rowLeft = 0;
			float rowTop = toScreenY(pageHeight * rowIndex);
			float rowRight = labelWidth;
			float rowBottom = toScreenY(pageHeight * rowIndex + pageHeight);
			canvas.drawRect(rowLeft, rowTop, rowRight, rowBottom, rowIndex == currentPage ? currentPageFillPaint : pageFillPaint);

			float labelLeft = (labelWidth - labelPaint.measureText(rowTitle)) / 2;
			// The baseline sits half the spare row space above the row bottom. Example: pageHeight
			// 100 and textSize 32 put it 66 units below the row top.
			float labelTop = toScreenY(pageHeight * rowIndex + pageHeight - (pageHeight - textSize) / 2);
			canvas.drawText(rowTitle, labelLeft, labelTop, labelPaint);

			float separatorLeft = 0;
			float separatorTop = toScreenY(pageHeight * rowIndex + pageHeight);
			float separatorRight = labelWidth;
			float separatorBottom = toScreenY(rowIndex * pageHeight + pageHeight);

			canvas.drawLine(separatorLeft, separatorTop, separatorRight, separatorBottom,
					gridPaint);
		}
	}

	/**
	 * Drawing Grid
	 */
	private void drawGrid(final Canvas canvas) {
		int pagesCount = track.getPages().size();
		final float height = contentBounds.height();
		final float top = 0;
		final float width = contentBounds.width();

		// The count can change after setTrack when pages are added or removed; rebuilding keeps
		// pagePaints.get(rowIndex) in range, while recolored pages keep their old paints as long
		// as the count is the same.
		if (pagePaints.size() != pagesCount) {
			updatePagePaints(track.getPages());
		}

		boolean pageCursorPending = true;
		for (int rowIndex = 0; rowIndex < pagesCount; rowIndex++) {
			// bacground for rows
			final float pageLeft = labelWidth;
			final float pageTop = toScreenY(pageHeight * rowIndex);
			final float pageRight = labelWidth + width;
			final float pageBottom = toScreenY(pageHeight * rowIndex + pageHeight);

			// Row fills span the content width from labelWidth on screen, whatever the horizontal
			// scroll.
			canvas.drawRect(pageLeft, pageTop, pageRight, pageBottom, pagePaints.get(rowIndex));

			// The flag limits the row cursor to a single rectangle, drawn over that row's page
			// fill.
			if (rowIndex == currentPage && pageCursorPending) {
				pageCursorPending = false;
				final float cursorLeft = labelWidth;
				final float cursorTop = toScreenY(pageHeight * rowIndex);
				final float cursorRight = labelWidth + width;
				final float cursorBottom = toScreenY(rowIndex * pageHeight
						+ pageHeight);

				canvas.drawRect(cursorLeft, cursorTop, cursorRight, cursorBottom, cursorPaint);
			}
		}

		int repeats = track.getNumberOfRepetitions();
		float maxHeight = contentBounds.height();
		// The repeat cursor extends at least to the bottom of contentBounds, and further when all
		// pages together are taller.
		maxHeight = (int) Math.max(maxHeight, track.getPages().size() * pageHeight);

		boolean repeatCursorPending = true;
		// One line per column boundary, the right edge included; 16 repetitions give 17 lines.
		for (int columnIndex = 0; columnIndex < repeats + 1; columnIndex++) {

			// vertical oxes
			final float lineStartX = toScreenX(repeatWidth * columnIndex);
			final float lineEndX = toScreenX(repeatWidth * columnIndex);

			canvas.drawLine(lineStartX, top, lineEndX,
					height, gridPaint);

			if (columnIndex == currentRepeat && repeatCursorPending) {
				repeatCursorPending = false;
				final float cursorLeft = toScreenX(repeatWidth * columnIndex);
				final float cursorTop = top;
				final float cursorRight = toScreenX(columnIndex * repeatWidth + repeatWidth);
				final float cursorBottom = maxHeight;

				canvas.drawRect(cursorLeft, cursorTop, cursorRight, cursorBottom, cursorPaint);
			}
		}

		// Likewise pages + 1 horizontal lines, one at each row boundary.
		for (int rowIndex = 0; rowIndex < track.getPages().size() + 1; rowIndex++) {
			// horizontal oxes
			canvas.drawLine(labelWidth, toScreenY(pageHeight * rowIndex), labelWidth + width, toScreenY(rowIndex * pageHeight),
					gridPaint);
		}
	}

	private void drawRepeatLabels(Canvas canvas) {
		final int reps = track.getNumberOfRepetitions() + 1;
		for (int i = 0; i < reps; i++) {
			String rep = "" + i;

			// Each number is centered on its column boundary by shifting it left by half its
			// measured width, and its baseline is labelHeight below the grid height.
			float x = toScreenX(i * repeatWidth) - repeatLabelPaint.measureText(rep) / 2;
			float y = contentBounds.height() + labelHeight;

			canvas.drawText(rep, x, y, repeatLabelPaint);
		}
	}

	private float getTotalWidth() {
		// Same width as getMaxX, but kept as a float without truncation.
		return repeatWidth * track.getNumberOfRepetitions();
	}

	/**
	 * Drawing active page repeats.
	 */
	private void drawActiveRepeats(final Canvas canvas) {
		// Fills one rectangle for each page and repeat pair that the track reports active; drawn
		// after drawGrid, so it tints over the page fills.
		int repeatCount = track.getNumberOfRepetitions();
		int pageCount = track.getPages().size();
		boolean repeatCursorPending = true;
		for (int i = 0; i < pageCount; i++) {
			for (int j = 0; j < repeatCount; j++) {
				if (currentRepeat == j && repeatCursorPending)
					repeatCursorPending = false;
				if (!track.isActiveRepetitions(i, j))
					continue;
				float left = toScreenX(repeatWidth * j);
				float top = toScreenY(pageHeight * i);
				float right = toScreenX(j * repeatWidth + repeatWidth);
				float bottom = toScreenY(i * pageHeight + pageHeight);
				canvas.drawRect(left, top, right, bottom, activeRepeatPaint);
			}
		}
	}

	private void initPaints() {
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(textColor);
		// A textSize of 0 means the Paint's default text size is used and stored back into the
		// field.
		if (textSize == 0) {
			textSize = labelPaint.getTextSize();
		} else {
			labelPaint.setTextSize(textSize);
		}

		repeatLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		repeatLabelPaint.setColor(headerTextColor);
		repeatLabelPaint.setTextSize(labelHeight);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(gridColor);

		backgroundPaint = new Paint(0);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);

		shadowPaint = new Paint(0);
		shadowPaint.setColor(0xff101010);
		shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

		activeRepeatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeRepeatPaint.setColor(activeRepeatColor);
		activeRepeatPaint.setStyle(Paint.Style.FILL);

		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(cursorColor);
		cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cursorPaint.setStrokeWidth(strokeWidth);

		scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollbarPaint.setColor(scrollbarColor);
		scrollbarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		scrollbarPaint.setStrokeWidth(strokeWidth);

		pageNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pageNumberPaint.setColor(pageNumberColor);
		pageNumberPaint.setTextSize(labelHeight);

		pageFillPaint = new Paint(0);
		pageFillPaint.setStyle(Paint.Style.FILL);
		pageFillPaint.setColor(pageFillColor);

		currentPageFillPaint = new Paint(0);
		currentPageFillPaint.setStyle(Paint.Style.FILL);
		currentPageFillPaint.setColor(currentPageFillColor);
		// The scroller and the gesture detector are created here as well, so onTouchEvent and
		// computeScroll depend on one of the constructors having run initPaints.
		scroller = new OverScroller(getContext());
		gestureDetector = new GestureDetectorCompat(getContext(),
				new GestureHandler());

	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
	                             final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Content sits right of the label column and above the bottom strip. Example: w 1000, h
		// 600, no padding, labelWidth 200, labelHeight 40 give (200, 0, 1000, 560).
		contentBounds.set(getPaddingLeft() + (int) (labelWidth), getPaddingTop(), w
				- getPaddingRight(), (int) (h - (getPaddingTop() + getPaddingBottom() + labelHeight)));

		// Every resize resets the viewport to the top-left corner at one unit per pixel,
		// discarding the scroll position.
		viewport.set(getMinX(), getMinY(), contentBounds.width(), contentBounds.height());

		leftHeaderBounds.set(getPaddingLeft(), getPaddingTop(), (int) (getPaddingLeft() + labelWidth), (int) (h - (getPaddingTop() + getPaddingBottom() + labelHeight)));

		bottomBounds.set(getPaddingLeft() + (int) labelWidth, (int) (h - getPaddingBottom() - labelHeight),
				w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
	                         final int heightMeasureSpec) {
		super
				.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The detector is asked first; onDown returns true, so the view takes the whole gesture
		// and the base class only sees events that the detector leaves unhandled.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * Builds a fresh list of fill paints, one per page in the same order.
	 */
	private void updatePagePaints(List<? extends TrackPage> trackPages) {
		pagePaints.clear();
		for (TrackPage p : trackPages) {
			Paint pg = new Paint(0);
			pg.setStyle(Paint.Style.FILL);
			// A white page (the default color) is drawn in the background color.
			pg.setColor(p.getColor() != Color.WHITE ? p.getColor() : backgroundColor);
			pagePaints.add(pg);
		}
	}

	public void setListener(TimeLineListener listener) {
		this.listener = listener;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		final float maxY = track.getPages().size() * pageHeight - contentBounds.height();
		// Centers the page row vertically, clamped to [0, maxY]. Example: pageHeight 100, content
		// height 560, 10 pages, page 6 gives 600 - 280 = 320, below maxY 440. When all pages fit,
		// maxY is negative and moveViewport pulls the top back to 0.
		float scrollY = currentPage * pageHeight - contentBounds.height() / 2;
		if (scrollY < 0)
			scrollY = 0;
		if (scrollY > maxY)
			scrollY = maxY;
		moveViewport(viewport.left, scrollY);
		invalidate();
	}

	private int getVisibleRepeats() {
		// Number of whole columns that fit in the content width.
		return (int) (contentBounds.width() / repeatWidth);
	}

	public int getCurrentRepeat() {
		return currentRepeat;
	}

	public void setCurrentRepeat(int currentRepeat) {
		int visibleRepeats = getVisibleRepeats() / 2;
		this.currentRepeat = currentRepeat;
		// Repeat 0 moves the viewport back to the origin on both axes.
		if (currentRepeat == 0) {
			moveViewport(0, 0);
		}
		// Beyond the first half-screen of columns and before the last one, each call shifts the
		// view by half a column without firing onScrolledToEnd. Example: 8 visible columns give 4,
		// so with 20 repetitions repeats 5 to 15 scroll.
		if (currentRepeat > visibleRepeats
				&& currentRepeat < track.getNumberOfRepetitions() - visibleRepeats)
			scrollViewportBy(repeatWidth / 2, 0, false);
		invalidate();
	}

	private void notifyPageSelected(int pageIndex) {
		if (listener != null)
			listener.onPageSelected(pageIndex);
	}

	private void scrollViewportBy(float dx, float dy, boolean withEvent) {
		moveViewport(viewport.left + dx, viewport.top + dy);
		// Last scroller x, matching the right limit of moveViewport; it relies on scrollExtent
		// having just been refreshed, as onScroll does. Example: extent 1920 and width 800 give
		// 1120.
		int lastX = scrollExtent.x - contentBounds.width();
		Log.d(TAG, "left: " + viewport.left + " lastX: " + lastX);
		if (withEvent && viewport.left >= lastX && listener != null) {
			listener.onScrolledToEnd();
		}
	}

	private void notifyScrollPosition(int pageIndex, int repeatIndex) {
		if (listener != null)
			listener.onScrollPositionChanged(pageIndex, repeatIndex);
	}

	private void notifyPageRepeatSelected(int pageIndex, int repeatIndex) {
		if (listener != null)
			listener.onPageRepeatSelected(pageIndex, repeatIndex);
	}

	private void startFling(int velocityX, int velocityY) {
		computeScrollExtent(scrollExtent);
		viewportCopy.set(viewport);

		// Converts the viewport to scroller pixel positions, both measured from the content's
		// top-left corner as the drag scrolls; computeScroll maps them back.
		final int startX = (int) (scrollExtent.x * (viewportCopy.left - getMinX()) / (getMaxX() - getMinX()));
		final int startY = (int) (scrollExtent.y * (viewportCopy.top - getMinY()) / (getMaxY() - getMinY()));

		// Stops any running fling before a new one starts from the current position.
		scroller.forceFinished(true);
		// The fling stays within 0 to extent minus the visible size and may overshoot by half the
		// content size on each axis.
		scroller.fling(startX, startY, velocityX, velocityY, 0,
				scrollExtent.x - contentBounds.width(), 0,
				scrollExtent.y - contentBounds.height(),
				contentBounds.width() / 2, contentBounds.height() / 2);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Moves the viewport along a running fling on each frame until the scroller finishes.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		// computeScrollOffset is true while the fling runs; the scroller position is mapped back
		// to content units, the reverse of startFling, and moveViewport clamps any overshoot back
		// inside the content.
		if (scroller.computeScrollOffset()) {
			computeScrollExtent(scrollExtent);
			moveViewport(getMinX() + (getMaxX() - getMinX()) * scroller.getCurrX() / (float) scrollExtent.x,
					getMinY() + (getMaxY() - getMinY()) * scroller.getCurrY() / (float) scrollExtent.y);
		}
	}

	private void computeScrollExtent(final Point out) {
		// Content size in screen pixels is the content bounds size times the content size over the
		// viewport size; 800 * 1920 / 800 gives 1920.
		out.set(
				(int) (contentBounds.width() * (getMaxX() - getMinX()) / viewport
						.width()),
				(int) (contentBounds.height() * (getMaxY() - getMinY()) / viewport
						.height()));
	}

	/**
	 * Callbacks fired from the gesture handler and from the page-added track callback: a grid tap
	 * reports page and repeat, a label tap or an added page reports a scroll position, a long
	 * press on a label reports a page, and a drag to the right end reports onScrolledToEnd.
	 */
	public interface TimeLineListener {
		void onScrollPositionChanged(int pageIndex, int repeatIndex);

		void onScrolledToEnd();

		void onPageRepeatSelected(int pageIndex, int repeatIndex);

		void onPageSelected(int pageIndex);
	}

	public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(final MotionEvent e) {
			// Stops a running fling and records the viewport; returning true claims the gesture so
			// the drag and fling callbacks follow.
			viewportCopy.set(viewport);

			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(TrackTimeLine.this);

			return true;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
		                        final float distanceX, final float distanceY) {
			// Converts finger distance in pixels to content units; a positive distanceX, as the
			// finger moves left, moves the viewport right.
			final float scrollX = distanceX * viewport.width()
					/ contentBounds.width();
			final float scrollY = distanceY * viewport.height()
					/ contentBounds.height();

			// Refreshes the extent so the end check in scrollViewportBy uses the current sizes.
			computeScrollExtent(scrollExtent);
			scrollViewportBy(scrollX, scrollY, true);
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
		                       final float velocityX, final float velocityY) {
			startFling((int) -velocityX, (int) -velocityY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			if (e.getActionIndex() == 0) {
				// tap inside the grid
				int selectedPage = -1;
				int selectedRepeat = -1;

				if (e.getX() >= contentBounds.left && e.getX() <= contentBounds.right && e.getY() >= contentBounds.top && e.getY() <= contentBounds.bottom) {
					// Column from screen x plus scroll minus the label column. Example: x 450,
					// left 300, labelWidth 200, repeatWidth 100 give 5.5, truncated to 5; the page
					// stays -1 when y lies past getMaxY.
					float repeatPos = (e.getX() + viewport.left - labelWidth) / repeatWidth;
					if (e.getY() >= contentBounds.top && e.getY() <= TrackTimeLine.this.getMaxY())
						selectedPage = (int) ((e.getY() + viewport.top) / pageHeight);
					selectedRepeat = (int) repeatPos;

					notifyPageRepeatSelected(selectedPage, selectedRepeat);

					// The current page becomes the page the track places in the tapped repeat, not
					// necessarily the tapped row.
					setCurrentPage(track.getPageIndexInRepeat(selectedRepeat));

					invalidate();
				} else if (e.getX() >= 0 && e.getX() < labelWidth && e.getY() >= 0 && e.getY() <= track.getPages().size() * pageHeight) {
					selectedPage = (int) ((e.getY() + viewport.top) / pageHeight);
					selectedRepeat = track.getPageFirstRepeat(selectedPage);

					setCurrentRepeat(selectedRepeat);
					setCurrentPage(selectedPage);
					notifyScrollPosition(selectedPage, selectedRepeat);
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			int selectedPage = -1;

			// A long press on the label column selects that page and reports it through
			// onPageSelected.
			if (e.getX() >= 0 && e.getX() < labelWidth && e.getY() >= 0 && e.getY() <= track.getPages().size() * pageHeight) {
				selectedPage = (int) ((e.getY() + viewport.top) / pageHeight);

				setCurrentPage(selectedPage);
				notifyPageSelected(selectedPage);
			}
		}

	}
}
