/*
 * Replacement stub: a small working stand-in for the class of the same name in the original
 * author's utility library, which is not used here. Only the members this project calls.
 */
package com.github.chhh.utils;

import java.util.Comparator;

/**
 * Compares dotted versions part by part as numbers, so 0.3.9 < 0.3.10 < 0.3.18. When one version
 * is a prefix of the other, the shorter one comes first.
 */
public class VersionComparator implements Comparator<String> {
    @Override
    public int compare(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int cmp = Integer.compare(Integer.parseInt(parts1[i]), Integer.parseInt(parts2[i]));
            if (cmp != 0)
                return cmp;
        }
        return Integer.compare(parts1.length, parts2.length);
    }
}
