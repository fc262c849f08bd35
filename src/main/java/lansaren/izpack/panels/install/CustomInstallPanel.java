/*
 * Graphical install panel with the same unpacking hook as the console variant. Here the helper is
 * built once, in the constructor, from the panel's install data. startAction flags an action named
 * "Unpacking" and removes the previous log, and stopAction then checks that log.
 */
package lansaren.izpack.panels.install;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.install.InstallPanel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomInstallPanel extends InstallPanel {

    public static final Logger LOGGER = Logger.getLogger(CustomInstallPanel.class.getName());

    private final CheckInstallHelper checkInstallHelper;
    private boolean unpackingAction;


    public CustomInstallPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) {
        super(panel, parent, installData, resources, log);
        checkInstallHelper = new CheckInstallHelper(installData);
    }

    @Override
    public void startAction(String name, int steps) {
        super.startAction(name, steps);
        unpackingAction = "Unpacking".equalsIgnoreCase(name);
        if (unpackingAction)
            checkInstallHelper.prepareInstall();
    }

    @Override
    public void stopAction() {
        super.stopAction();
        if (unpackingAction) {
            // Failures are caught here instead of being propagated. The throwable is logged as a
            // warning and shown through emitError with the offending log line as its message. The
            // install is then marked unsuccessful.
            try {
                checkInstallHelper.checkInstall();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Installation Error.", t);
                emitError(getString("license.error.title"), "Installation Error: " + t.getMessage() + "\n");
                installData.setInstallSuccess(false);
            }
        }
    }

}
