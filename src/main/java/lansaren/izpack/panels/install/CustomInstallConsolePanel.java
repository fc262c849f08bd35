/*
 * Console install panel that wraps the unpacking step with the log cleanup and check. Each run
 * overload creates a new helper bound to that run's install data before delegating, so the helper
 * exists before the base panel reports actions. startAction records whether the current action is
 * named "Unpacking", ignoring case, and clears the old log. stopAction runs the check only while
 * that flag is set.
 */
package lansaren.izpack.panels.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.panels.install.InstallConsolePanel;
import com.izforge.izpack.util.Console;

import java.util.Properties;

public class CustomInstallConsolePanel extends InstallConsolePanel {
    private CheckInstallHelper checkInstallHelper;

    private boolean unpackingAction;


    public CustomInstallConsolePanel(IUnpacker unpacker, PanelView<ConsolePanel> panelView) {
        super(unpacker, panelView);
    }

    @Override
    public boolean run(InstallData idata, Console console) {
        checkInstallHelper = new CheckInstallHelper(idata);
        return super.run(idata, console);
    }

    @Override
    public boolean run(InstallData idata, Properties properties) {
        checkInstallHelper = new CheckInstallHelper(idata);
        return super.run(idata, properties);
    }

    @Override
    public void startAction(String name, int no_of_steps) {
        super.startAction(name, no_of_steps);
        unpackingAction = "Unpacking".equalsIgnoreCase(name);
        if (unpackingAction)
            checkInstallHelper.prepareInstall();
    }

    @Override
    public void stopAction() {
        super.stopAction();
        // Any exception from checkInstall is not caught here and leaves through stopAction.
        if (unpackingAction)
            checkInstallHelper.checkInstall();
    }

}
