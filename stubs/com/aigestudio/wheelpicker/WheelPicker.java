// Stand-in for the WheelPicker widget library (not served by a registry): a small working wheel.
// A vertical drag moves the selection item by item (wrapping when cyclic, else stopping at the
// ends); lifting the finger reports the selected item to the OnItemSelectedListener.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private static final int DEFAULT_ITEM_HEIGHT = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private int visibleItemCount = 5;
    private boolean curved;
    private boolean cyclic;
    private OnItemSelectedListener listener;
    private float downY;
    private int downPosition;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(36f);
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
        selectedPosition = Math.max(0, Math.min(selectedPosition, data.size() - 1));
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * The animated flag is ignored here: the selection jumps at once, where the library's picker
     * can scroll to it.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        invalidate();
    }

    public boolean isCurved() {
        return curved;
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int itemHeight() {
        return getHeight() > 0 ? Math.max(1, getHeight() / visibleItemCount) : DEFAULT_ITEM_HEIGHT;
    }

    private int positionAt(int position) {
        int size = data.size();
        if (cyclic) return ((position % size) + size) % size;
        return Math.max(0, Math.min(position, size - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downPosition = selectedPosition;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up brings the next items into the middle.
                selectedPosition = positionAt(downPosition + (int) ((downY - event.getY()) / itemHeight()));
                invalidate();
                // There is no fling or settling scroll: the item under the finger is reported as
                // soon as it lifts, while the library's picker reports once its scroll has
                // stopped.
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onItemSelected(this, data.get(selectedPosition), selectedPosition);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        int middle = visibleItemCount / 2;
        for (int row = 0; row < visibleItemCount && !data.isEmpty(); row++) {
            int position = selectedPosition + row - middle;
            if (!cyclic && (position < 0 || position >= data.size())) continue;
            paint.setColor(row == middle ? Color.BLACK : Color.GRAY);
            // Curved: rows shrink towards the edges, as on a drum.
            paint.setTextScaleX(curved ? 1f - Math.abs(row - middle) * 0.15f : 1f);
            canvas.drawText(String.valueOf(data.get(positionAt(position))), getWidth() / 2f,
                    itemHeight * (row + 0.7f), paint);
        }
    }
}
