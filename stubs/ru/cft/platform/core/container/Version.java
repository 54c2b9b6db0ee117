// Stand-in for the platform's version class: only the constructor and the comparison that the
// uploader's version check calls.
package ru.cft.platform.core.container;

public class Version {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    /**
     * True when this version is at or above the other, comparing dotted parts as numbers; a
     * missing part counts as 0
     */
    public boolean ge(String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part > otherPart;
            }
        }
        return true;
    }
}
