/*
 * Turns build-version strings into a pair of longs and compares them. The digits before the first
 * non-digit character become major, and every digit after it becomes minor. isVersionAtMost
 * screens out empty input, treats identical strings as a match, then parses both sides and
 * compares major first and minor second. Any exception during that comparison gives false.
 * toString prints "major-minor", showing "*" for a part that Logger2.isUnset reports.
 */
package build;

import text.StringUtils;

import utils.Logger2;

public class BuildVersion {


    public final long major;
    public final long minor;

    public BuildVersion(long major, long minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns true when buildVersion is not newer than the other version. Empty input is logged
     * and gives false.
     */
    public static boolean isVersionAtMost(String buildVersion, String compateToBuildVersion) {
        if (StringUtils.isEmpty(buildVersion) || StringUtils.isEmpty(compateToBuildVersion)) {
            Logger2.warning("Unable to compare build versions! buildVersion:" + buildVersion + " compateToBuildVersion:" + compateToBuildVersion);
            return false;
        }
        // Identical strings match without parsing, which also covers strings that hold no digits.
        if (StringUtils.areEqual(buildVersion, compateToBuildVersion)) {
            return true;
        }
        try {
            BuildVersion bv = parse(buildVersion);
            BuildVersion bvc = parse(compateToBuildVersion);
            return bv.isAtMost(bvc);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: "12.34" gives major 12 and minor 34. For "1.2.3", the first dot ends the major
     * part, so every later digit joins minor, giving 1 and 23.
     */
    public static BuildVersion parse(String buildVersionStr) {
        StringBuffer digPart = new StringBuffer();
        StringBuffer minPart = new StringBuffer();
        boolean firstPart = true;
        // Null input skips the loop, so both parts stay empty.
        for (int k = 0; buildVersionStr != null && k < buildVersionStr.length(); k++) {
            char ch = buildVersionStr.charAt(k);
            if (Character.isDigit(ch)) {
                if (firstPart) {
                    digPart.append(ch);
                } else {
                    minPart.append(ch);
                }
            } else {
                firstPart = false;
            }
        }

        // Long.MIN_VALUE remains whenever a part has no digits, because parseLong("") throws. The
        // same happens when the digits overflow a long.
        long digLong = Long.MIN_VALUE;
        long minLong = Long.MIN_VALUE;
        try {
            digLong = Long.parseLong(digPart.toString());
        } catch (Exception e) {
            // do nothing
        }
        try {
            minLong = Long.parseLong(minPart.toString());
        } catch (Exception e) {
            // do nothing
        }
        return new BuildVersion(digLong, minLong);
    }

    /**
     * Orders versions by major, then minor. For example, 3-5 is at most 3-7, but 4-0 is not at
     * most 3-9. A null argument gives false.
     */
    public boolean isAtMost(BuildVersion compateTo) {
        return compateTo != null && (major < compateTo.major || major == compateTo.major &&
                minor <= compateTo.minor);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BuildVersion && major == ((BuildVersion) obj).major && minor == ((BuildVersion) obj).minor;
    }

    @Override
    public int hashCode() {
        // Adds both parts, so versions that are equal by equals always share a hash.
        return (int) (major + minor);
    }

    @Override
    public String toString() {
        return (Logger2.isUnset(major) ? "*" : String.valueOf(major)) + '-' + (Logger2.isUnset(minor) ? "*" : String.valueOf(minor));
    }


}
