/*
 * Darkens an image button while it is pressed and clears the tint when the touch ends or is
 * cancelled.
 */
package app.game;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class TouchHighlighter implements View.OnTouchListener {
    final ImageButton button;

    public TouchHighlighter(ImageButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            button.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            button.clearColorFilter();
        }

        // Returning false leaves the event unconsumed, so the button's own click handling still
        // runs.
        return false;
    }
}
