/*
 * Unattended install helper that carries the same unpacking hook. runAutomated and processOptions
 * each bind a new helper to the supplied install data before delegating, so the helper exists
 * before the base class reports actions. startAction sets the flag for an action named
 * "Unpacking", ignoring case, and clears the old log. stopAction checks the log while the flag
 * holds.
 */
package lansaren.izpack.panels.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.panels.install.InstallPanelAutomationHelper;

public class CustomInstallPanelAutomationHelper extends InstallPanelAutomationHelper {

    private CheckInstallHelper checkInstallHelper;
    private boolean unpackingAction;

    public CustomInstallPanelAutomationHelper(IUnpacker unpacker) {
        super(unpacker);
    }

    @Override
    public void runAutomated(InstallData idata, IXMLElement panelRoot) throws InstallerException {
        checkInstallHelper = new CheckInstallHelper(idata);
        super.runAutomated(idata, panelRoot);
    }

    @Override
    public void processOptions(InstallData idata, Overrides overrides) {
        checkInstallHelper = new CheckInstallHelper(idata);
        super.processOptions(idata, overrides);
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
        // An exception from the check propagates out of stopAction because nothing here handles
        // it.
        if (unpackingAction)
            checkInstallHelper.checkInstall();
    }

}
