/*
 * Holds the capability numbers as int constants in a class that can't be instantiated, so other
 * code reads each one by name. Each is a compile-time constant, so Java copies its value into
 * every class that uses it, and a changed number takes effect only after those classes are
 * recompiled.
 */
package login;

/**
 * The ids of the client capabilities that the login message lists (BaseClient collects them): each constant is
 * the capability's number on the wire.
 */
public final class ClientCapabilities {
    /**
     * Each name ends in its own value, so a new or changed code must keep the suffix and the
     * number equal.
     */
    public static final int CODE_15 = 15;
    public static final int CODE_17 = 17;
    public static final int CODE_24 = 24;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_33 = 33;
    public static final int CODE_47 = 47;
    public static final int CODE_66 = 66;
    public static final int CODE_70 = 70;
    public static final int CODE_80 = 80;
    public static final int CODE_82 = 82;
    public static final int CODE_84 = 84;
    public static final int CODE_92 = 92;
    public static final int CODE_93 = 93;
    public static final int CODE_94 = 94;
    public static final int CODE_96 = 96;
    public static final int CODE_97 = 97;
    public static final int CODE_99 = 99;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_107 = 107;
    public static final int CODE_109 = 109;
    public static final int CODE_111 = 111;
    public static final int CODE_112 = 112;
    public static final int CODE_114 = 114;
    /**
     * The values are all distinct and ascend down the list, skipping numbers that have no
     * constant.
     */
    public static final int CODE_115 = 115;
    public static final int CODE_116 = 116;
    public static final int CODE_117 = 117;
    public static final int CODE_118 = 118;
    public static final int CODE_119 = 119;
    public static final int CODE_120 = 120;
    public static final int CODE_124 = 124;
    public static final int CODE_126 = 126;
    public static final int CODE_127 = 127;
    public static final int CODE_128 = 128;
    public static final int CODE_131 = 131;
    public static final int CODE_133 = 133;
    public static final int CODE_138 = 138;
    public static final int CODE_143 = 143;
    public static final int CODE_146 = 146;
    public static final int CODE_147 = 147;
    public static final int CODE_148 = 148;
    public static final int CODE_149 = 149;
    public static final int CODE_151 = 151;
    public static final int CODE_152 = 152;
    public static final int CODE_157 = 157;
    public static final int CODE_162 = 162;
    public static final int CODE_163 = 163;
    public static final int CODE_164 = 164;
    public static final int CODE_166 = 166;
    public static final int CODE_168 = 168;
    public static final int CODE_169 = 169;
    public static final int CODE_170 = 170;
    /**
     * The largest number listed; a new higher code goes after it to keep the list ascending.
     */
    public static final int CODE_172 = 172;

    /**
     * Private so that nothing creates an instance; the class serves only to hold these constants.
     */
    private ClientCapabilities() {
    }
}
