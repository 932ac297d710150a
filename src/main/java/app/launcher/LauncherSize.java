package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.Dimension;

public final class LauncherSize extends Dimension
{
    final Launcher launcher;

    public LauncherSize (Launcher launcher, int width, int height)
    {
        super(width, height);
        this.launcher = launcher;
        // Building a size also replaces the launcher's codeField with an empty 32-column field.
        this.launcher.codeField = new LauncherField (this, "", 32);
    }
}
