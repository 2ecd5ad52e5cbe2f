package alb.ionian.dentem.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView drawn in Barlow Medium, loaded from assets/fonts (toolbar titles, tab labels).
 */
public class TextBarlow extends AppCompatTextView {

    public TextBarlow(Context context) {
        super(context);
        init();
    }

    public TextBarlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextBarlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Medium.otf"));
    }
}
