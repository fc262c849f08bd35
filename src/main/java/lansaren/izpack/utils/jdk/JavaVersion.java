package lansaren.izpack.utils.jdk;

/** A JDK's version as that JDK gives it, e.g. "17.0.21" or "1.8.0_292". */
public class JavaVersion {
    private final String version;
    private final int major;

    public JavaVersion(String version) {
        this.version = version;
        // Splitting on runs of non-digits turns "1.8.0_292" into 1, 8, 0, 292. A leading non-digit
        // would leave numbers[0] empty and fail to parse.
        String[] numbers = version.split("[^0-9]+");
        int first = Integer.parseInt(numbers[0]);
        // "1.8.0_292" is Java 8
        this.major = (first == 1 && numbers.length > 1) ? Integer.parseInt(numbers[1]) : first;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        return version;
    }
}
