/*
 * Defines the abstract API of an action mode: title, subtitle, custom view, menu and lifecycle.
 * Subclasses supply every behavior, and the class itself only holds the titleOptional and tag
 * fields.
 */
package unnamed;

import android.view.MenuInflater;
import android.view.View;

public abstract class ActionModeCompat {
    public boolean titleOptional;

    public Object tag;

    public abstract void finish();

    public abstract View getCustomView();

    public abstract MenuModel getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void invalidate();

    public abstract boolean isTitleOptional();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setSubtitleRes(int resId);

    public abstract void setTitle(CharSequence title);

    public abstract void setTitleOptional(boolean titleOptional);

    public abstract void setTitleRes(int resId);
}
