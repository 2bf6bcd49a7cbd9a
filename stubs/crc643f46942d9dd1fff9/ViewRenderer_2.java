package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the managed app's view renderer base (host code, not here): a plain Android view
 * with the constructors its peer subclasses call.
 */
public class ViewRenderer_2 extends View {
    /**
     * Unlike the generated peer it imitates, this view neither implements IGCUserPeer nor
     * activates a managed object.
     */
    public ViewRenderer_2(Context context) {
        super(context);
    }

    public ViewRenderer_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRenderer_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
