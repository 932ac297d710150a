/*
 * The main launcher window; disposing it also marks the launcher stopped and cancels its timer.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import javax.swing.JFrame;

public final class LauncherFrame
	extends JFrame
{
	private Launcher launcher;
	
	public LauncherFrame(Launcher launcher_, String title_)
	{
		super(title_);
		launcher = launcher_;
	}
	
	@Override
	public final void dispose()
	{
		// Errors are ignored so that super.dispose always runs.
		try
		{
			synchronized (launcher.timer)
			{
				this.launcher.stopped = true;
				this.launcher.timer.cancel();
			}
		}
		catch (Throwable e)
		{
		}
		super.dispose();
	}
};
