// Stand-in for in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView
// (the "AlphabetIndex Fast Scroll RecyclerView" library), which no registry serves.
// Written from this app's callers: a RecyclerView that draws its adapter's SectionIndexer
// sections as letters down its right edge and scrolls to a section when the bar is touched.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int textColor = Color.DKGRAY;
    private int highlightColor = Color.BLUE;
    private boolean highlightVisible = false;
    private boolean touchingBar = false;
    private int currentSection = -1;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    /** @param colorResId a colour resource id, e.g. R.color.dark_gray */
    public void setIndexBarTextColor(int colorResId) {
        textColor = ContextCompat.getColor(getContext(), colorResId);
        invalidate();
    }

    /** @param colorResId a colour resource id for the touched letter, e.g. R.color.light_blue */
    public void setIndexbarHighLateTextColor(int colorResId) {
        highlightColor = ContextCompat.getColor(getContext(), colorResId);
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        highlightVisible = visible;
        invalidate();
    }

    private Object[] sections() {
        Adapter<?> adapter = getAdapter();
        if (!(adapter instanceof SectionIndexer)) return null;
        Object[] s = ((SectionIndexer) adapter).getSections();
        return (s == null || s.length == 0) ? null : s;
    }

    private float barWidth() { return 24 * density; }
    private float barTop() { return getPaddingTop() + 8 * density; }
    private float barBottom() { return getHeight() - getPaddingBottom() - 8 * density; }
    private float barLeft() { return getWidth() - getPaddingRight() - barWidth(); }

    /**
     * This stub paints only the section letters, centred in equal slots down the right edge, and
     * draws no background panel behind them and no enlarged preview of the touched letter; the
     * library's own view draws a coloured, rounded index bar behind the letters and can show such
     * a preview while the bar is being touched.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null) return;
        float slot = (barBottom() - barTop()) / sections.length;
        if (slot <= 0) return;
        paint.setTextSize(Math.min(12 * density * getResources().getConfiguration().fontScale,
                slot * 0.85f));
        float cx = barLeft() + barWidth() / 2f;
        float baselineShift = -(paint.ascent() + paint.descent()) / 2f;
        for (int i = 0; i < sections.length; i++) {
            boolean hl = highlightVisible && touchingBar && i == currentSection;
            paint.setColor(hl ? highlightColor : textColor);
            paint.setFakeBoldText(hl);
            float cy = barTop() + slot * i + slot / 2f;
            canvas.drawText(String.valueOf(sections[i]), cx, cy + baselineShift, paint);
        }
    }

    /** Handles a touch on the index bar; returns true if the event was consumed. */
    private boolean handleBarTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (ev.getX() < barLeft() || ev.getY() < barTop() || ev.getY() > barBottom()
                        || sections() == null) {
                    return false;
                }
                touchingBar = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                scrollToSectionAt(ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touchingBar) return false;
                scrollToSectionAt(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touchingBar) return false;
                touchingBar = false;
                currentSection = -1;
                invalidate();
                return true;
            default:
                return touchingBar;
        }
    }

    private void scrollToSectionAt(float y) {
        Object[] sections = sections(); // the app's adapter fills its section positions here
        if (sections == null) return;
        float slot = (barBottom() - barTop()) / sections.length;
        int section = (int) ((y - barTop()) / slot);
        section = Math.max(0, Math.min(sections.length - 1, section));
        if (section != currentSection) {
            currentSection = section;
            int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
            LayoutManager lm = getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleBarTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleBarTouch(ev) || super.onTouchEvent(ev);
    }
}
