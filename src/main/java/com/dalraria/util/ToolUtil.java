/*
 * Small stateless helpers: rate and size strings in decimal units, numeric version comparison,
 * integer and IPv4 syntax checks, and a salted SHA-256 hex digest. Nothing is shared between them
 * apart from the constant salt.
 */
package com.dalraria.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolUtil {

    /**
     * Appended to every sha256 input, so digests here match only digests made with the same
     * suffix.
     */
    private static final String md5SaltValue = "SALT_PLACEHOLDER";

    /**
     * Divides by 1000 to get kilo, then picks the largest unit whose value is strictly above 1;
     * 2,500,000 gives "2.5 Mbps", and anything up to 1000 stays in Kbps, such as 500 giving "0.5
     * Kbps".
     */
    public static String transbps(double value) {
        String outbps = "Kbps";
        double tempvalue = value / 1000;
        String[] unit = {"Kbps", "Mbps", "Gbps"};
        for (int i = 3; i >= 1; i--) {
            if (tempvalue / Math.pow(1000, (i - 1)) > 1) {
                outbps = unit[i - 1];
                tempvalue = tempvalue / Math.pow(1000, (i - 1));
                break;
            }
        }
        return String.format(Locale.US, "%.1f %s", tempvalue, outbps);
    }

    /**
     * Same scheme as transbps in KB, MB and GB, with 1000 rather than 1024 per step.
     */
    public static String transBytes(double value) {
        double tempvalue = value / 1000;
        String outbytes = "KB";
        String[] unit = {"KB", "MB", "GB"};
        for (int i = 3; i >= 1; i--) {
            if (tempvalue / Math.pow(1000, (i - 1)) > 1) {
                outbytes = unit[i - 1];
                tempvalue = tempvalue / Math.pow(1000, (i - 1));
                break;
            }
        }
        return String.format(Locale.US, "%.1f %s", tempvalue, outbytes);
    }

    /**
     * Compare the version string
     *
     * @param ver1:
     *            version 1
     * @param ver2:
     *            version 2
     */
    public static int compareVersion(String ver1, String ver2) {
        // Parts compare as numbers, so "5.10" is newer than "5.9"; a part that is not an integer
        // makes parseInt throw NumberFormatException.
        if (ver1.equals(ver2)) {
            return 0;
        }

        String[] data1 = ver1.split("[.]");
        String[] data2 = ver2.split("[.]");

        // A missing part counts as 0, so 5.4 is newer than 5.3.44 and 5.3 equals 5.3.0.
        int i1;
        int i2;
        for (int i = 0; i < Math.max(data1.length, data2.length); i++) {
            i1 = i < data1.length ? Integer.parseInt(data1[i]) : 0;
            i2 = i < data2.length ? Integer.parseInt(data2[i]) : 0;

            if (i1 > i2) {
                return 1;
            }

            if (i1 < i2) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Is the string a integer or not
     *
     * @param input:
     *            input string
     */
    public static boolean isInteger(String input) {
        // Accepts one optional sign then digits with no range limit, so "+007" and a 30-digit
        // string both match.
        Matcher mer = Pattern.compile("^[-+]?[\\d]+$").matcher(input);
        return mer.matches();
    }

    /**
     * SHA-256 calculate
     *
     * @param source:
     *            input string
     */
    public static String sha256(String source) {
        MessageDigest sha256 = null;
        // A null source hashes the salt alone. getBytes uses the platform default charset; the
        // result is 64 lowercase hex characters, each byte padded to two, or "" if SHA-256 is
        // unavailable.
        source = source == null ? md5SaltValue : source + md5SaltValue;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(e.getMessage());
        }
        StringBuilder strDes = new StringBuilder();
        if (sha256 != null) {
            sha256.update(source.getBytes());
            byte[] bs = sha256.digest();
            for (byte b : bs) {
                int c = b & 0xFF;
                if (c < 16) {
                    strDes.append("0").append(Integer.toHexString(c));
                } else {
                    strDes.append(Integer.toHexString(c));
                }
            }
        }
        return strDes.toString();
    }

    /**
     * Check if the input string is valid ip address.
     *
     * @param ipaddr:
     *            ip string.
     */
    public static boolean isIPAddress(String ipaddr) {
        if (ipaddr.length() < 7 || ipaddr.length() > 15) {// x.x.x.x
            return false;
        }

        String[] ips = ipaddr.split("\\.");// . is a special character, so it is
        // escaped with a double backslash

        if (ips.length != 4) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (ips[i].isEmpty()) {
                return false;
            }
            for (int j = 0; j < ips[i].length(); j++) {
                char c = ips[i].charAt(j);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }

        // With seven to fifteen characters and four non-empty all-digit parts, a part has at most
        // nine digits, so parseInt cannot overflow or throw; leading zeros such as "010" are
        // accepted.
        boolean isIp = true;
        for (int i = 0; i < 4; i++) {
            int addr = Integer.parseInt(ips[i]);
            if (addr < 0 || addr > 255) {
                isIp = false;
            }
        }

        return isIp;
    }
}
