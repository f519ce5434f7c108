// Stand-in for com.mobeta.android.dslv.DragSortListView (DragSortListView library), which no registry
// serves. A ListView whose rows can be dragged to another place (DropListener.drop(from, to)) or
// removed (RemoveListener.remove(which)); the touches are read by its DragSortController. No floating
// copy of the row is drawn: the FloatViewManager marks the dragged row while it is dragged.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView
{
    public interface DropListener
    {
        void drop(int from, int to);
    }

    public interface RemoveListener
    {
        void remove(int which);
    }

    //told when a row starts and stops being dragged:
    public interface FloatViewManager
    {
        void onDragStart(View row);

        void onDragEnd(View row);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;
    private OnTouchListener touchListener;
    private boolean dragEnabled = true;
    private float maxScrollSpeed = 0.5f;
    private int dragFrom = INVALID_POSITION;
    private View dragRow;

    public DragSortListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener)
    {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener)
    {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager)
    {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled)
    {
        dragEnabled = enabled;
    }

    //pixels per millisecond that the list scrolls at most while a row is dragged at its top or bottom edge:
    public void setMaxScrollSpeed(float speed)
    {
        maxScrollSpeed = speed;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener)
    {
        super.setOnTouchListener(listener);
        touchListener = listener;
    }

    //let the touch listener (the controller) take a touch that starts on a drag handle or remove view,
    //even where a row's view would take it:
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null && touchListener.onTouch(this, ev))
        {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    //the position of the row at height y (clamped to the first and last visible rows):
    int positionAt(int y)
    {
        int count = getChildCount();
        if (count == 0)
        {
            return INVALID_POSITION;
        }
        for (int i = 0; i < count; i++)
        {
            if (y < getChildAt(i).getBottom())
            {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + count - 1;
    }

    boolean startDrag(int position)
    {
        if (!dragEnabled || dropListener == null || position == INVALID_POSITION)
        {
            return false;
        }
        dragFrom = position;
        dragRow = getChildAt(position - getFirstVisiblePosition());
        if (floatViewManager != null && dragRow != null)
        {
            floatViewManager.onDragStart(dragRow);
        }
        return true;
    }

    //the dragged row is at height y: scroll when it is near the top or bottom edge
    void dragTo(int y)
    {
        int edge = getHeight() / 6;
        if (edge <= 0)
        {
            return;
        }
        if (y < edge)
        {
            scrollListBy(-(int) Math.ceil(maxScrollSpeed * 16 * (edge - Math.max(y, 0)) / edge));
        }
        else if (y > getHeight() - edge)
        {
            scrollListBy((int) Math.ceil(maxScrollSpeed * 16 * (Math.min(y, getHeight()) - getHeight() + edge) / edge));
        }
    }

    //the dragged row is let go at height y: drop it on the row there
    void stopDrag(int y)
    {
        int from = dragFrom;
        int to = positionAt(y);
        cancelDrag();
        if (from != INVALID_POSITION && to != INVALID_POSITION && from != to && dropListener != null)
        {
            dropListener.drop(from, to);
        }
    }

    void cancelDrag()
    {
        if (floatViewManager != null && dragRow != null)
        {
            floatViewManager.onDragEnd(dragRow);
        }
        dragFrom = INVALID_POSITION;
        dragRow = null;
    }

    void removeItem(int which)
    {
        if (removeListener != null)
        {
            removeListener.remove(which);
        }
    }
}
