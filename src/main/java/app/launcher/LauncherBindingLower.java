package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/**
 * Keeps its own reference to the launcher given to the frame.
 */
public final class LauncherBindingLower extends NinePatchFrame {
    private Launcher launcher;
    
    public LauncherBindingLower (Launcher launcher, String name) {
        super(launcher, name);
        this.launcher = launcher;
    }
}
