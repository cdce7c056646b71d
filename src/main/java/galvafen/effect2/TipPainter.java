/*
 * Shows a tip by calling a named method of a loaded script with the canvas; MapScene.paintLayer
 * calls paint on every paint. setTip defaults the method to paintTip, and both setters load the
 * script when it is not yet loaded.
 */
package galvafen.effect2;

import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;

import javax.game.ui.GameCanvas;

/**
    通过脚本显示tip
 */
public final class TipPainter {
    private String callObj = null;
    private String callMethod = null;

    public final void clear() {
        this.callMethod = null;
        this.callObj = null;
    }

    /**
         设置显示的脚本
     */
    public final void setTip(String path) {
        this.callObj = path;
        this.callMethod = "paintTip";
        if (!ResourceCache.isLoaded(path)) {
            ResourceCache.loadWithExtra(path, null);
        }
    }

    public final void setTipWithMethod(String path, String method) {
        this.callObj = path;
        this.callMethod = method;
        if (!ResourceCache.isLoaded(path)) {
            ResourceCache.loadWithExtra(path, null);
        }
    }

    public final void paint(GameCanvas g) {
        if (this.callObj == null || this.callMethod == null) {
            return;
        }
        // Nothing is drawn after clear or while no entry exists for callObj.
        final MovieInstance entry = ResourceCache.findEntry(this.callObj);
        if (entry != null) {
            entry.callScript(this.callMethod, new Object[] {g});
        }
    }

}
