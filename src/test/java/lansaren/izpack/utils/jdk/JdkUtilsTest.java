/*
 * Runs JdkUtils and Utils against the JVM running the test. Covers version reading, the JDK check,
 * the 11-or-17 rule and the search of the Linux folder.
 */
package lansaren.izpack.utils.jdk;

import lansaren.izpack.Utils;
import lansaren.izpack.utils.Platform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JdkUtilsTest {
    private static final String JAVA_HOME = System.getProperty("java.home");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheVersionOfAJdkHome() throws Exception {
        // Platform LINUX makes getVersion run bin/java, so its answer must match the running JVM's
        // java.version.
        assertEquals(System.getProperty("java.version"), JdkUtils.getVersion(Platform.LINUX, JAVA_HOME).toString());
        assertTrue(JdkUtils.checkValidJdk(JAVA_HOME));
        assertFalse(JdkUtils.checkValidJdk(folder.getRoot().getPath()));
        // An empty folder has no launcher and no release file, so the version is null.
        assertEquals(null, JdkUtils.getVersion(Platform.LINUX, folder.getRoot().getPath()));
    }

    @Test
    public void allowsJdk11And17Only() {
        assertTrue(Utils.allowedVersion(new JavaVersion("11.0.2")));
        assertTrue(Utils.allowedVersion(new JavaVersion("17")));
        // "1.8.0_292" parses to major 8, so it is rejected like 25.
        assertFalse(Utils.allowedVersion(new JavaVersion("1.8.0_292")));
        assertFalse(Utils.allowedVersion(new JavaVersion("25")));
        assertFalse(Utils.allowedVersion(null));
    }

    @Test
    public void findsThisMachinesJdk17OnceUnderUsrLibJvm() throws Exception {
        // The search reports real paths, so the home is resolved before comparing.
        String home = Paths.get(JAVA_HOME).toRealPath().toString();
        int found = 0;
        for (JdkInfo jdk : JdkUtils.jdkInfos(Platform.LINUX)) {
            if (jdk.getPath().equals(home)) {
                assertEquals(17, jdk.getVersion().getMajor());
                found++;
            }
        }
        // Needs this machine's JDK 17 under /usr/lib/jvm. A count of exactly one shows that links
        // to the same home are merged.
        assertEquals(1, found);
    }
}
