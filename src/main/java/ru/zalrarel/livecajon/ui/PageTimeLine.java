/*
 * Draws a track page as a grid, with one row per sample, one column per unit of the page's
 * dimension, sample names in a left label strip, filled cells for set notes and a highlighted
 * current column. Single taps inside the grid become (row, column) selections sent to a listener.
 * onSizeChanged lays out the content, label and footer rectangles, a viewport the size of the
 * content area and the per-cell scales, and setPage also recomputes the scales. Drawing maps cell
 * coordinates through the viewport into pixels and clips each region separately. Styled attributes
 * are read before the paints are built, because each paint copies its colour only once.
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
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Sample;
import ru.zalrarel.livecajon.model.TrackPage;

public final class PageTimeLine
  extends View
{

    private int headerTextColor = Color.BLACK;
    private int cursorTextColor = Color.WHITE;
    private int currentMusicColor = Color.RED;
    private TrackPage page;
    private OverScroller scroller;
    private Paint gridPaint;
    private final Rect contentRect = new Rect();
    /**
     * Visible area in content units. onSizeChanged sets it to the content area's own size at
     * origin 0, so one unit is one pixel and toScreenX/Y only shift by the content rectangle's
     * corner.
     */
    private final RectF viewport = new RectF();
    private final Point touchPoint = new Point();
    private Paint musicPaint;
    private int musicColor = 0x443F51B5;
    private GestureDetectorCompat gestureDetector;
    private Paint labelPaint;
    private float textSize = 32f;
    /**
     * Copy of the viewport taken each time a gesture goes down.
     */
    private final RectF scrollStart = new RectF();
    private int textColor = Color.BLACK;
    private int gridColor = 0xFF555555;
    private Paint backgroundPaint;
    private int backgroundColor = 0xFFEDEDED;
    /**
     * Pixels per column; scaleY is pixels per sample row. Both stay 1 until updateScale sees a
     * page.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private Paint stripePaintEven;
    private Paint stripePaintOdd;
    private Paint shadowPaint;
    /**
     * With FILL_AND_STROKE, the current-column highlight reaches half this stroke, 1.5 px, past
     * its cell edges.
     */
    private final float strokeWidth = 3;
    private Paint currentMusicPaint;
    private Paint cursorTextPaint;
    private final int defaultPadding = 5;
    private float headerTextSize;
    private Paint headerTextPaint;
    /**
     * Width of the left label strip. The content, label and footer rectangles start or end at it,
     * and tap mapping subtracts it.
     */
    private float labelWidth = 10;
    private Paint sampleFillPaint;
    private Paint selectedSamplePaint;
    private int sampleFillColor = 0x33FF00FF;
    private int selectedSampleColor = 0x3300FF00;
    private float tapX;
    private float tapY;
    private int tapIndex;
    private final int selectedSampleIndex = -1;
    private boolean selectionActive;
    private final Rect labelRect;
    private TimeLineListener listener;
    /**
     * Column to highlight. The value -1 matches no column, so nothing is highlighted.
     */
    private int currentMusic = -1;
    private final Rect footerRect;
    private int stripeColorOdd = 0x22555555;
    private final Handler handler = new Handler();

    public PageTimeLine(Context context)
    {
        super(context);
        labelRect = new Rect();
        footerRect = new Rect();
        initPaints();
    }

    public PageTimeLine(Context context, AttributeSet attributeSet)
    {
        // Without an explicit style attribute, the theme's pageTimeLineStyle supplies defaults.
        // Attributes must load before initPaints, because the paints copy the field values.
        super(context, attributeSet, R.attr.pageTimeLineStyle);
        labelRect = new Rect();
        footerRect = new Rect();
        loadAttributes(attributeSet);
        initPaints();
    }

    public PageTimeLine(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        labelRect = new Rect();
        footerRect = new Rect();
        loadAttributes(attributeSet);
        initPaints();
    }

    public PageTimeLine(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        labelRect = new Rect();
        footerRect = new Rect();
        loadAttributes(attributeSet);
        initPaints();
    }

    public final int getCurrentMusic()
    {
        return this.currentMusic;
    }

    public final void setCurrentMusic(int value)
    {
        // Invalidates so the new column is highlighted on the next draw.
        this.currentMusic = value;
        this.invalidate();
    }

    protected final int getMaxX()
    {
        // Pixel width of all whole columns. Needs a non-null page.
        return (int) (this.page.getDimension() * this.scaleX);
    }

    protected final int getMaxY()
    {
        // Pixel height of all sample rows. Needs a non-null page.
        return (int) (this.scaleY * (float) this.page.getSamples().size());
    }

    protected final int getMinX()
    {
        return 0;
    }

    protected final int getMinY()
    {
        return 0;
    }

    /**
     * The field's current value is the fallback,
     * so an attribute that is not set keeps the initializer. The one-argument constructor skips
     * this step entirely.
     */
    private void loadAttributes(AttributeSet attributeSet)
    {
        Context context = this.getContext();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.PageTimeLine, R.attr.pageTimeLineStyle, 0);

        try {
            labelWidth = a.getDimension(R.styleable.PageTimeLine_ptlLabelWidth, labelWidth);
            headerTextSize = a.getDimension(R.styleable.PageTimeLine_ptlHeaderTextSize, headerTextSize);
            textSize = a.getDimension(R.styleable.PageTimeLine_ptlTextSize, textSize);
            textColor = a.getColor(R.styleable.PageTimeLine_ptlTextColor, textColor);
            musicColor = a.getColor(R.styleable.PageTimeLine_ptlNoteColor, musicColor);
            gridColor = a.getColor(R.styleable.PageTimeLine_ptlGridColor, gridColor);
            backgroundColor = a.getColor(R.styleable.PageTimeLine_ptlBackgroundColor, backgroundColor);
            stripeColorOdd = a.getColor(R.styleable.PageTimeLine_ptlStripeColorOdd, stripeColorOdd);
            selectedSampleColor = a.getColor(R.styleable.PageTimeLine_ptlSelectedSampleColor, selectedSampleColor);
            sampleFillColor = a.getColor(R.styleable.PageTimeLine_ptlSampleFillColor, sampleFillColor);
            currentMusicColor = a.getColor(R.styleable.PageTimeLine_ptlCurrentNoteColor, currentMusicColor);
            cursorTextColor = a.getColor(R.styleable.PageTimeLine_ptlCursorTextColor, cursorTextColor);
            headerTextColor = a.getColor(R.styleable.PageTimeLine_ptlHeaderTextColor, headerTextColor);
        } finally {
            //noinspection ThrowFromFinallyBlock
            a.recycle();
        }

    }

    private void initPaints()
    {
        // Labels and lines are anti-aliased. The flat fills below pass 0 and have no smoothing.
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(textColor);
        // A text size of zero falls back to the paint's default size, and that size is stored so
        // label centring uses the size actually drawn.
        if (this.textSize == 0.0F) {
            this.textSize = this.labelPaint.getTextSize();
        } else {
            this.labelPaint.setTextSize(this.textSize);
        }

        headerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerTextPaint.setColor(this.headerTextColor);
        // headerTextSize has no initializer, so it is 0 when the attribute is absent or the
        // one-argument constructor runs. onSizeChanged also reserves this height for the footer.
        this.headerTextPaint.setTextSize(this.headerTextSize);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(this.gridColor);
        backgroundPaint = new Paint(0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(this.backgroundColor);
        stripePaintEven = new Paint(0);
        stripePaintEven.setStyle(Paint.Style.FILL);
        // Even stripes use the background colour, so only odd columns look tinted.
        stripePaintEven.setColor(this.backgroundColor);
        stripePaintOdd = new Paint(0);
        stripePaintOdd.setStyle(Paint.Style.FILL);
        stripePaintOdd.setColor(this.stripeColorOdd);
        shadowPaint = new Paint(0);
        shadowPaint.setColor(0xFF101010);
        shadowPaint.setMaskFilter(new BlurMaskFilter(8.0F, BlurMaskFilter.Blur.NORMAL));
        musicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        musicPaint.setColor(this.musicColor);
        musicPaint.setStyle(Paint.Style.FILL);
        currentMusicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentMusicPaint.setColor(this.currentMusicColor);
        currentMusicPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        currentMusicPaint.setStrokeWidth(this.strokeWidth);
        cursorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorTextPaint.setColor(this.cursorTextColor);
        cursorTextPaint.setTextSize(this.headerTextSize);
        sampleFillPaint = new Paint(0);
        sampleFillPaint.setStyle(Paint.Style.FILL);
        sampleFillPaint.setColor(this.sampleFillColor);
        selectedSamplePaint = new Paint(0);
        selectedSamplePaint.setStyle(Paint.Style.FILL);
        selectedSamplePaint.setColor(this.selectedSampleColor);
        // Creating the scroller and detector here means every constructor ends ready for touch
        // handling.
        this.scroller = new OverScroller(this.getContext());
        gestureDetector = new GestureDetectorCompat(this.getContext(), new PageTimeLine.GestureHandler());
    }

    // Maps a viewport x coordinate into the content area on screen.
    protected final float toScreenX(float t)
    {
        // With the viewport at origin 0 and as wide as the content, contentRect.left 100 turns t =
        // 124 into x = 224.
        return (float) this.contentRect.left + (float) this.contentRect.width() * (t - this.viewport.left) / this.viewport.width();
    }

    // Maps a viewport y coordinate into the content area on screen.
    protected final float toScreenY(float t)
    {
        return (float) this.contentRect.top + (float) this.contentRect.height() * (t - this.viewport.top) / this.viewport.height();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float width = this.getWidth();
        float height = this.getHeight();
        // The background covers the whole view before the page check, so a view without a page
        // still paints.
        canvas.drawRect(0.0F, 0.0F, width, height, this.backgroundPaint);
        if (this.page == null) {
            return;
        }

        // Each region gets its own save, clip and restore, so labels can't spill into the grid nor
        // the grid over the labels. restoreToCount drops the clip before the next region.
        int saveCount = canvas.save();
        canvas.clipRect(this.labelRect);
        this.drawSampleLabels(canvas);
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(this.contentRect);
        // The grid is drawn first so that note marks sit on top of the stripes and lines.
        this.drawGrid(canvas);
        this.drawMusicMarks(canvas);
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(this.footerRect);
        canvas.restoreToCount(saveCount);
    }

    private void drawSampleLabels(Canvas canvas)
    {
        int size = this.page.getSamples().size();
        int index = 0;

        int count;
        for (count = size; index < count; ++index) {
            Sample sample = this.page.getSamples().get(index);
            String name = sample.getName();
            float row = (float) index;
            // The fill is inset one unit above and below the row, leaving a gap where the grid
            // line runs. Its x span is 0 to labelWidth without the left padding.
            canvas.drawRect(0.0F, this.toScreenY(this.scaleY * row + (float) 1),
                    this.labelWidth, this.toScreenY(this.scaleY * row + this.scaleY - (float) 1),
                    index == this.selectedSampleIndex ? this.selectedSamplePaint : this.sampleFillPaint);
            // Centres the name horizontally in the label strip.
            float textX = (this.labelWidth - this.labelPaint.measureText(name)) / 2;
            // The baseline is the row's bottom minus half the spare height. With scaleY 60 and
            // textSize 32, row 0 gets a baseline at 60 - 14 = 46.
            float textY =
                    this.toScreenY(this.scaleY * row + this.scaleY - (this.scaleY - this.textSize) / 2);
            canvas.drawText(name, textX, textY, this.labelPaint);
            // Line along the top edge of each row.
            canvas.drawLine(0.0F, this.toScreenY(this.scaleY * row),
                    this.labelWidth, this.toScreenY(row * this.scaleY), this.gridPaint);
        }

        // After the loop, count equals the number of samples, so this line closes the bottom of
        // the last row.
        float lastRow = (float) count;
        canvas.drawLine(0.0F, this.toScreenY(this.scaleY * lastRow),
                this.labelWidth, this.toScreenY(lastRow * this.scaleY), this.gridPaint);
    }

    private void drawGrid(Canvas canvas)
    {
        int dimension = this.page.getDimension();
        float sampleCount = this.page.getSamples().size();
        float rowScale = this.scaleY;
        float gridHeight = sampleCount * rowScale;
        float columnCount = this.page.getDimension();
        float columnScale = this.scaleX;
        float gridWidth = columnCount * columnScale;
        // One more than the column count, so the loop also draws the closing vertical line after
        // the last column. That pass adds a stripe to the right of the grid.
        int columns = dimension + 1;

        int column;
        for (column = 0; column < columns; ++column) {
            // Alternate stripe colours between neighbouring columns.
            Paint stripePaint;
            if (column % 2 != 0) {
                stripePaint = this.stripePaintOdd;
            } else {
                stripePaint = this.stripePaintEven;
            }

            float x = (float) column;
            float left = this.toScreenX(this.scaleX * x);
            float top = (float) 0;
            // Stripes run vertically from 0 to gridHeight in raw pixels rather than through
            // toScreenY.
            canvas.drawRect(left, top, this.toScreenX(this.scaleX * x + this.scaleX), gridHeight, stripePaint);
            canvas.drawLine(this.toScreenX(this.scaleX * x), top, this.toScreenX(x * this.scaleX), gridHeight, this.gridPaint);
        }

        // Number of samples plus one horizontal lines, bounding every row top and bottom, drawn
        // from labelWidth across the grid width.
        int rows = this.page.getSamples().size() + 1;

        for (int row = 0; row < rows; ++row) {
            float y = (float) row;
            canvas.drawLine(this.labelWidth, this.toScreenY(y * this.scaleY),
                    this.labelWidth + gridWidth, this.toScreenY(y * this.scaleY), this.gridPaint);
        }
    }

    private void drawMusicMarks(Canvas canvas)
    {
        int dimension = this.page.getDimension();
        int size = this.page.getSamples().size();

        for (int row = 0; row < size; ++row) {
            Sample sample = this.page.getSamples().get(row);

            for (int column = 0; column < dimension; ++column) {
                // The highlight is drawn before the note mark in the same cell, so a set note's
                // translucent fill shows over it.
                if (this.currentMusic == column) {
                    canvas.drawRect(this.toScreenX((float) column * this.scaleX),
                            this.toScreenY((float) row * this.scaleY),
                            this.toScreenX((float) column * this.scaleX + this.scaleX),
                            this.toScreenY((float) row * this.scaleY + this.scaleY),
                            this.currentMusicPaint);
                }

                // A true value marks a set cell, which is filled with the note colour.
                if (sample.getMusic(column)) {
                    canvas.drawRect(this.toScreenX((float) column * this.scaleX),
                            this.toScreenY((float) row * this.scaleY),
                            this.toScreenX((float) column * this.scaleX + this.scaleX),
                            this.toScreenY((float) row * this.scaleY + this.scaleY),
                            this.musicPaint);
                }
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = this.getPaddingLeft() + (int) this.labelWidth;
        int top = this.getPaddingTop();
        int right = w - this.getPaddingRight();
        // The bottom subtracts both paddings, the header height and 1. With h 600, paddings of 10
        // and headerTextSize 40, the bottom is 600 - 61 = 539.
        this.contentRect.set(left, top, right, (int) ((float) h -
                ((float) this.getPaddingTop() + (float) this.getPaddingBottom() + this.headerTextSize + (float) 1)));
        // The viewport gets the content's own size, so one content unit equals one pixel.
        this.viewport.set(this.getMinX(), this.getMinY(), (float) this.contentRect.width(),
                (float) this.contentRect.height());
        // Same height rule as the content area but without the extra 1, giving 540 in the example
        // above.
        this.labelRect
                .set(this.getPaddingLeft(), this.getPaddingTop(),
                        (int) ((float) this.getPaddingLeft() + this.labelWidth),
                        (int) ((float) h - ((float) this.getPaddingTop() +
                                (float) this.getPaddingBottom() + this.headerTextSize)));
        // Footer band of header height above the bottom padding: from 550 to 590 in the example
        // above.
        this.footerRect.set(this.getPaddingLeft() + (int) this.labelWidth,
                (int) ((float) h - (float) this.getPaddingBottom() - this.headerTextSize),
                w - this.getPaddingRight(), h - this.getPaddingBottom());
        // Runs last because the scales are taken from the content rectangle just set.
        this.updateScale();
    }

    private void updateScale()
    {
        if (this.page != null) {
            // Both operands are ints, so the quotient truncates before widening. A 1000 px content
            // width over 16 columns gives 62, filling 992 px and leaving 8. A zero dimension or an
            // empty sample list makes this integer division throw ArithmeticException. Without a
            // page, the scales keep their previous values.
            this.scaleX = this.contentRect.width() / this.page.getDimension();
            this.scaleY = this.contentRect.height() / this.page.getSamples().size();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event first, so onDown and tap confirmation keep working.
        boolean handled = this.gestureDetector.onTouchEvent(event);
        // The selection ends with the gesture however it finishes.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.selectionActive = false;
        }

        // Falls back to the View's own handling only when the detector did not consume the event.
        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    public final void setListener(PageTimeLine.TimeLineListener listener)
    {
        // Passing null stops notifications, because dispatchSelection checks for it.
        this.listener = listener;
    }

    private void dispatchSelection(int sample, int time)
    {
        if (this.listener != null) {
            this.listener.onSelectionChanged(sample, time);
        }
    }

    public final TrackPage getPage()
    {
        return this.page;
    }

    public final void setPage(TrackPage value)
    {
        // Null is allowed: the scales stay unchanged and onDraw paints only the background. Before
        // the first layout the content rectangle is empty, so the scales become 0 until
        // onSizeChanged recomputes them.
        this.page = value;
        this.updateScale();
        this.invalidate();
    }

    /**
     * Non-static, so it reads and writes the enclosing view's viewport, scroller and tap state.
     */
    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            // Snapshots the viewport and halts any running scroller animation. Returning true on
            // down keeps the detector tracking the gesture, which single-tap confirmation depends
            // on.
            PageTimeLine.this.scrollStart.set(PageTimeLine.this.viewport);
            PageTimeLine.this.scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(PageTimeLine.this);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event)
        {
            super.onShowPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            // Only the first pointer counts, and only inside the grid's whole cells of a page: the
            // content area can be wider and taller than they are.
            if (event.getActionIndex() == 0 && PageTimeLine.this.page != null && event.getX() >= (float) PageTimeLine.this
                    .contentRect.left && event.getX() < PageTimeLine.this
                    .toScreenX(PageTimeLine.this.getMaxX()) && event.getY() >= (float) PageTimeLine.this
                    .contentRect.top && event.getY() < PageTimeLine.this
                    .toScreenY(PageTimeLine.this.getMaxY())) {
                // With zero padding, labelWidth 100 and scaleX 62, a tap at x 230 gives (230 -
                // 100) / 62 ≈ 2.1, which is column 2. With scaleY 60, y 130 gives about 2.17,
                // which is row 2.
                float column =
                        (event.getX() + PageTimeLine.this.viewport.left - PageTimeLine.this.labelWidth) /
                                PageTimeLine.this.scaleX;
                float row = (event.getY() + PageTimeLine.this.viewport.top) /
                        PageTimeLine.this.scaleY;
                PageTimeLine.this.tapY = row;
                PageTimeLine.this.tapX = column;
                PageTimeLine.this.tapIndex = 0;
                PageTimeLine.this.selectionActive = true;
                // The bounds check keeps both values non-negative, so the int casts act as floor.
                // The row goes to the listener first, then the column.
                PageTimeLine.this.dispatchSelection((int) row, (int) column);
                PageTimeLine.this.invalidate();
            }

            // Returns true even for taps outside the grid, so the tap counts as consumed.
            return true;
        }
    }

    public interface TimeLineListener
    {
        /**
         * sample is the tapped row index and time the tapped column index, both whole cells of the
         * page.
         */
        void onSelectionChanged(int sample, int time);
    }
}
