/*
 * Bridges action-mode callbacks to an ActionBarContextView. Once markFinishing is called,
 * dispatchFinish does nothing until invalidateAndReset clears the flag again. The stored reason is
 * passed along when finishing goes through.
 */
package unnamed;

import androidx.appcompat.widget.ActionBarContextView;

public final class ContextActionModeCallback implements ActionModeCallback {
    public final ActionBarContextView contextView;
    public byte reason;
    public boolean finishing;

    public ContextActionModeCallback(ActionBarContextView contextView) {
        this.contextView = contextView;
        this.finishing = false;
    }

    @Override
    public void dispatchFinish() {
        if (this.finishing) {
            return;
        }
        this.contextView.j = null;
        ActionBarContextView.b(this.contextView, this.reason);
    }

    @Override
    public void markFinishing() {
        this.finishing = true;
    }

    @Override
    public void invalidateAndReset() {
        ActionBarContextView.a(this.contextView);
        this.finishing = false;
    }
}
