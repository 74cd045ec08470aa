package com.renrinix.jniandroid;

/**
 * Stand-in for the native CPU query library (libjniandroid, NDK cpu-features): it answers from
 * the JVM's os.arch, with the NDK's family numbers and feature bits.
 */
public class AndroidInfos {

    private static final String ARCH = System.getProperty("os.arch", "");

    /**
     * 1 ARM, 2 x86, 4 ARM64, 5 x86_64, 0 unknown.
     */
    public static int androidCpuFamily() {
        if (ARCH.equals("aarch64") || ARCH.equals("arm64")) {
            return 4;
        } else if (ARCH.startsWith("arm")) {
            return 1;
        } else if (ARCH.equals("amd64") || ARCH.equals("x86_64")) {
            return 5;
        } else if (ARCH.matches("i[3-6]86|x86")) {
            return 2;
        }
        return 0;
    }

    /**
     * For ARM: ARMv7 (bit 1), VFPv3 (bit 2) and NEON (bit 4), which every ARMv7 JVM host has.
     * No feature bits are reported for other families.
     */
    public static long androidCpuFeatures() {
        return androidCpuFamily() == 1 ? 1L | 2L | 4L : 0L;
    }
}
