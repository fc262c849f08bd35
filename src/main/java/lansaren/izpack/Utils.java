package lansaren.izpack;

import com.izforge.izpack.api.data.InstallData;

import lansaren.izpack.utils.Platform;
import lansaren.izpack.utils.jdk.JavaVersion;

public class Utils {

    /** Whether the install is for Windows, as IzPack's platform of the install says. */
    public static boolean isWindows(InstallData installData) {
        return installData.getPlatform().isA(com.izforge.izpack.util.Platform.Name.WINDOWS);
    }

    public static Platform getPlatform(InstallData installData) {
        // Every platform other than Windows gets the LINUX layout and is searched under
        // /usr/lib/jvm.
        return isWindows(installData) ? Platform.WINDOWS : Platform.LINUX;
    }

    /** Only JDK 11 and 17 are allowed. */
    public static boolean allowedVersion(JavaVersion version) {
        // A null version, which getVersion returns when it reads none, is refused.
        return version != null && (version.getMajor() == 11 || version.getMajor() == 17);
    }
}
