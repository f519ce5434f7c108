// Stand-in for com.mobeta.android.dslv.DragSortController (DragSortListView library), which no registry
// serves. The touch listener of a DragSortListView: a row is dragged by its drag-handle view and let go
// over another row (drop), and a tap on a row's click-remove view removes the row.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Turns touches on a DragSortListView into drags and click-removes, tracking one gesture at a time
 * from down to up or cancel; unlike the library's controller it offers no long-press start or
 * fling removal and builds no floating image of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager
{
    //drag-init modes: the drag starts when the handle is touched, or when it is moved
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    //remove mode: a tap on the click-remove view removes the row
    public static final int CLICK_REMOVE = 0;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private int clickRemoveId;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;
    private int backgroundColor = 0xff000000;

    private int handlePosition = AdapterView.INVALID_POSITION;
    private int removePosition = AdapterView.INVALID_POSITION;
    private boolean dragging = false;
    private float downX;
    private float downY;
    private Drawable savedBackground;

    public DragSortController(DragSortListView listView)
    {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id)
    {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id)
    {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled)
    {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled)
    {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode)
    {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode)
    {
        removeMode = mode;
    }

    //the colour of the row while it is dragged:
    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                reset();
                downX = ev.getX();
                downY = ev.getY();
                int position = listView.pointToPosition(x, y);
                if (position == AdapterView.INVALID_POSITION)
                {
                    return false;
                }
                View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (sortEnabled && hits(row, dragHandleId, x, y))
                {
                    handlePosition = position;
                    if (dragInitMode == ON_DOWN)
                    {
                        dragging = listView.startDrag(position);
                    }
                    return true;
                }
                if (removeEnabled && removeMode == CLICK_REMOVE && hits(row, clickRemoveId, x, y))
                {
                    removePosition = position;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean moved = Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
                if (handlePosition != AdapterView.INVALID_POSITION)
                {
                    if (!dragging && moved)
                    {
                        dragging = listView.startDrag(handlePosition);
                    }
                    if (dragging)
                    {
                        listView.dragTo(y);
                    }
                    return true;
                }
                if (removePosition != AdapterView.INVALID_POSITION)
                {
                    if (moved)
                    {
                        removePosition = AdapterView.INVALID_POSITION;
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                boolean handled = handlePosition != AdapterView.INVALID_POSITION || removePosition != AdapterView.INVALID_POSITION;
                if (dragging)
                {
                    dragging = false;
                    listView.stopDrag(y);
                }
                else if (removePosition != AdapterView.INVALID_POSITION && listView.positionAt(y) == removePosition)
                {
                    listView.removeItem(removePosition);
                }
                reset();
                return handled;
            case MotionEvent.ACTION_CANCEL:
                boolean tracked = handlePosition != AdapterView.INVALID_POSITION || removePosition != AdapterView.INVALID_POSITION;
                reset();
                return tracked;
            default:
                return handlePosition != AdapterView.INVALID_POSITION || removePosition != AdapterView.INVALID_POSITION;
        }
    }

    private void reset()
    {
        if (dragging)
        {
            listView.cancelDrag();
        }
        dragging = false;
        handlePosition = AdapterView.INVALID_POSITION;
        removePosition = AdapterView.INVALID_POSITION;
    }

    //whether (x, y) of the list lies on the view with the given id in row:
    private boolean hits(View row, int id, int x, int y)
    {
        if (row == null || id == 0)
        {
            return false;
        }
        View target = row.findViewById(id);
        if (target == null || !target.isShown())
        {
            return false;
        }
        Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
        listView.offsetDescendantRectToMyCoords(target, rect);
        return rect.contains(x, y);
    }

    @Override
    public void onDragStart(View row)
    {
        savedBackground = row.getBackground();
        // The library puts this colour on a floating copy of the row drawn under the finger,
        // whereas here the row in the list is recoloured in place until onDragEnd.
        row.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onDragEnd(View row)
    {
        row.setBackground(savedBackground);
        savedBackground = null;
    }
}
