/*
 * ItemTouchHelper callback with dragging off and only left swipes; it acts once attached to an
 * ItemTouchHelper. swipedPos holds the open row's position, -1 for none. onSwiped records the row
 * and builds its buttons; onChildDraw rebuilds them each frame to draw under the moving row; while
 * a row is open the touch listener consumes the list's events and onTap turns a tap's x into a
 * button index, closing the row first.
 */
package alb.ionian.dentem.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left uncovers the buttons a subclass gives for it, side by side at the
 * row's right edge. While a row is open the list's touches come here: a tap on a button calls its
 * listener with the row's adapter position, and any tap closes the row again.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private final RecyclerView recyclerView;
    private final int buttonWidth;
    private final GestureDetector gestureDetector;
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * -1 means no row is open; the touch listener's interception depends on it.
     */
    private int swipedPos = -1;

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        // One width for every button, shared by drawing and hit-testing so taps land on what is
        // drawn.
        this.buttonWidth = (int) Utils.pxFromDp(context, 90);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // With no open row, touches pass through to the list and its rows as usual.
                if (swipedPos < 0) {
                    return false;
                }
                // Every event is consumed while a row is open, so row click listeners do not fire;
                // the detector reports only single taps.
                gestureDetector.onTouchEvent(e);
                return true;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                gestureDetector.onTouchEvent(e);
            }
        });
    }

    /** The buttons shown under the row of viewHolder, from left to right. */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row closes the previously open one first.
        if (swipedPos != pos) {
            recoverSwipedItem();
        }
        swipedPos = pos;
        // A fresh list, so buttons of an earlier row do not linger; onTap hit-tests against this
        // list.
        buttons = new ArrayList<>();
        instantiateUnderlayButton(viewHolder, buttons);
    }

    /** The row moves only as far as its buttons are wide. */
    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        float translationX = dX;
        // Buttons are drawn only for a left swipe on a laid-out row; a zero width would divide by
        // zero below.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && itemView.getWidth() > 0) {
            List<UnderlayButton> rowButtons = new ArrayList<>();
            instantiateUnderlayButton(viewHolder, rowButtons);
            // Scales the swipe so a full-width drag uncovers exactly the buttons: row 1080 px, two
            // 270 px buttons, dX -1080 gives -1080 * 2 * 270 / 1080 = -540.
            translationX = dX * rowButtons.size() * buttonWidth / itemView.getWidth();
            float right = itemView.getRight();
            // Laid out from the right edge leftwards, so the last button ends at the row's edge
            // and the list order reads left to right.
            for (int i = rowButtons.size() - 1; i >= 0; i--) {
                rowButtons.get(i).onDraw(c, new RectF(right - buttonWidth, itemView.getTop(), right, itemView.getBottom()));
                right -= buttonWidth;
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void onTap(float x, float y) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        // The position is saved before recoverSwipedItem resets swipedPos; the row closes whatever
        // was tapped.
        int pos = swipedPos;
        recoverSwipedItem();
        // The holder is null when the open row has scrolled off; a tap above or below the row only
        // closes it.
        if (holder == null || y < holder.itemView.getTop() || y > holder.itemView.getBottom()) {
            return;
        }
        float left = holder.itemView.getRight() - buttons.size() * buttonWidth;
        if (x >= left) {
            // Index from the distance past the button strip's left edge: row right 1080, two 270
            // px buttons give left 540, and x 900 gives index 1; Math.min keeps a tap exactly on
            // the right edge in range.
            int index = (int) ((x - left) / buttonWidth);
            buttons.get(Math.min(index, buttons.size() - 1)).listener.onClick(pos);
        }
    }

    /** Redraws the open row in place, which moves it back over its buttons. */
    private void recoverSwipedItem() {
        // The range check skips a position that no longer exists, for example after the row was
        // deleted.
        if (swipedPos >= 0 && recyclerView.getAdapter() != null && swipedPos < recyclerView.getAdapter().getItemCount()) {
            recyclerView.getAdapter().notifyItemChanged(swipedPos);
        }
        swipedPos = -1;
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /** A button under a swiped row: a coloured box with an icon and a label. */
    public static class UnderlayButton {
        private final Context context;
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayButtonClickListener listener;

        public UnderlayButton(Context context, String text, int imageResId, int color, UnderlayButtonClickListener listener) {
            this.context = context;
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.listener = listener;
        }

        void onDraw(Canvas c, RectF rect) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawRect(rect, p);
            float size = Utils.pxFromDp(context, 24);
            Drawable icon = ContextCompat.getDrawable(context, imageResId);
            if (icon != null) {
                // The icon, 24 dp square, sits just above the centre with its bottom on it; the
                // label's baseline is the same 24 dp below the centre.
                icon.setBounds((int) (rect.centerX() - size / 2), (int) (rect.centerY() - size), (int) (rect.centerX() + size / 2), (int) rect.centerY());
                icon.draw(c);
            }
            p.setColor(Color.WHITE);
            p.setTextSize(Utils.pxFromDp(context, 12));
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, rect.centerX(), rect.centerY() + size, p);
        }
    }
}
