/*
 * Handles this panel in unattended installs. After the base helper processes the panel's XML, it
 * reads the product.jdk entry itself and checks that directory with JdkUtils.checkValidJdk. A
 * missing, empty or invalid entry falls back to the first detected JDK whose version passes
 * Utils.allowedVersion, stored in the product.jdk variable. If none qualifies, it prints an
 * example entry and throws a RuntimeException. A valid entry needs no further action here.
 */
package lansaren.izpack.panels.jdk;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.panels.userinput.UserInputPanelAutomationHelper;
import com.izforge.izpack.util.PlatformModelMatcher;

import lansaren.izpack.Utils;
import lansaren.izpack.utils.jdk.JdkInfo;
import lansaren.izpack.utils.jdk.JdkUtils;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SpecifyJdkPanelAutomation extends UserInputPanelAutomationHelper {
    public SpecifyJdkPanelAutomation(Panel panel, Resources resources, ObjectFactory factory,
                                     PlatformModelMatcher matcher, InstallData installData)
    {
        super(panel, resources, factory, matcher, installData);
    }

    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) {
        // The base helper runs first, so the JDK fallback below can override what it set for
        // product.jdk.
        super.runAutomated(installData, panelRoot);

        String jdkPath = getJdkPathFromXml(panelRoot);
        boolean validJdk = true;
        if (jdkPath == null || jdkPath.isEmpty()) {
            System.out.println("JDK path is not specified");
            validJdk = false;
        } else if (!JdkUtils.checkValidJdk(jdkPath)) {
            System.out.println("Specified JDK path is not valid: " + jdkPath);
            validJdk = false;
        }

        if (!validJdk) {
            // Detected JDKs are tried in the order jdkInfos returns them, and the first allowed
            // one wins.
            List<JdkInfo> jdks = JdkUtils.jdkInfos(Utils.getPlatform(installData));

            for (JdkInfo jdk : jdks) {
                if (Utils.allowedVersion(jdk.getVersion())) {
                    jdkPath = jdk.getPath();
                    System.out.println("Found valid JDK path: " + jdkPath);
                    installData.setVariable("product.jdk", jdkPath);
                    return;
                }
            }

            System.out.println("Please specify valid JDK path under product.jdk value of auto-install.xml. For example:");
            System.out.println("<" + SpecifyJdkPanel.class.getName() + " id=\"installationNamePanel\">\n" +
                "    <entry key=\"product.jdk\" value=\"C:\\Program Files\\Java\\hotspot-11\"/>\n" +
                "    <entry key=\"InstallationNameProperties.instName\" value=\"QuantServer 5.6\"/>\n" +
                "</" + SpecifyJdkPanel.class.getName() + ">");
            // Thrown out of runAutomated when neither the XML nor detection yields a usable JDK.
            throw new RuntimeException("Specified JDK is invalid");
        }
    }

    /**
     * Scans child elements for a "key" attribute equal to product.jdk ignoring case and returns
     * the first one's "value". A matching child without a value is skipped, and any error is
     * printed and returns null, which runAutomated treats as unspecified.
     */
    private String getJdkPathFromXml(IXMLElement panelRoot) {
        try {
            List<IXMLElement> children = panelRoot.getChildren();

            for (int i = 0; i < children.size(); i++) {
                Node node = children.get(i).getElement();
                NamedNodeMap attrs = node.getAttributes();

                if (attrs != null) {
                    Node keyNode = attrs.getNamedItem("key");
                    if (keyNode != null && "product.jdk".equalsIgnoreCase(keyNode.getNodeValue())) {
                        Node valueNode = attrs.getNamedItem("value");
                        if (valueNode != null)
                            return valueNode.getNodeValue();
                    }
                }
            }
            return null;

        } catch (Throwable throwable) {
            System.out.println("Error getting jdk path from auto-install.xml");
            throwable.printStackTrace();
            return null;
        }
    }
}
