package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/**
 * Keeps its own reference to the launcher given to the frame.
 */
public final class LauncherBindingUpper extends NinePatchFrame {
    private Launcher launcher;
    
    public LauncherBindingUpper (Launcher launcher, String name) {
        super(launcher, name);
        this.launcher = launcher;
    }
}
