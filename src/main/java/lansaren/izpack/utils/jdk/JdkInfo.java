/*
 * Pairs a JDK home's path with its version, which stays null when neither launcher nor release
 * file yielded one.
 */
package lansaren.izpack.utils.jdk;

public class JdkInfo {
    private final String path;
    private final JavaVersion version;

    public JdkInfo(String path, JavaVersion version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public JavaVersion getVersion() {
        return version;
    }
}
