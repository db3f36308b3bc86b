package com.dalraria.util;

import android.content.Intent;
import android.net.Uri;

import com.dalraria.BuildConfig;
import com.dalraria.enums.OAuthDigest;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class OAuthUtil {
    public static final String HOST = "redirect";
    private static String m_OriginCode;
    private static String m_CodeChange;
    private static String m_RandomStatus;

    /**
     * Clear cache
     *
     */
    public static void clearCache() {
        m_OriginCode = "";
        m_CodeChange = "";
        m_RandomStatus = "";
    }

    /**
     * Generate random ORIGIN_CODE
     *
     * @param length:
     *            length of the random string.
     * @return random string.
     */
    public static String getOriginCode(int length) {
        if (m_OriginCode == null || m_OriginCode.isEmpty()
                || (m_OriginCode.length() != length)) {
            final String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final Random random = new SecureRandom();
            final StringBuilder sb = new StringBuilder();

            for (int i = 0; i < length; i++) {
                final int number = random.nextInt(base.length());
                final char ch = base.charAt(number);
                sb.append(ch);
            }

            m_OriginCode = sb.toString();
        }

        return m_OriginCode;
    }

    /**
     * Generate random STATUS
     *
     * @param length:
     *            length of the random string.
     * @return random string.
     */
    public static String GetRandomState(int length) {
        if (m_RandomStatus == null || m_RandomStatus.isEmpty()
                || (m_RandomStatus.length() != length)) {
            final String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final Random random = new SecureRandom();
            final StringBuilder sbState = new StringBuilder();

            for (int i = 0; i < length; i++) {
                final int number = random.nextInt(base.length());
                final char ch = base.charAt(number);
                sbState.append(ch);
            }

            m_RandomStatus = sbState.toString();
        }
        return m_RandomStatus;
    }

    /**
     * Generate code_challenge
     *
     * @param verifier:
     *            code verifier.
     * @param length:
     *            length of the random string.
     * @param digest:
     *            digest algorithm.
     * @return the code_challenge.
     */
    public static String getCodeChallenge(String verifier, int length,
            OAuthDigest digest) {
        if (length > 128 || verifier.isEmpty()) {
            return "";
        }

        if (m_CodeChange == null || m_CodeChange.isEmpty()
                || (m_CodeChange.length() != length)) {

            m_CodeChange = verifier;

            if (digest == OAuthDigest.SHA256) {
                m_CodeChange = ShaUtil.getSha256Base64Hash(verifier, length);
            }
        }
        return m_CodeChange;
    }

    /**
     * Produce the url to generate authorization code.
     *
     * @param authurl:
     *            authorization url.
     * @param isPKCE:
     *            is PKCE or not.
     * @param codeChallenge:
     *            code challenge.
     * @param state:
     *            state.
     * @param params:
     *            customize params.
     * @return the url to get authorization code.
     */
    public static String produceAuthCodeUrl(String authurl, boolean isPKCE,
            String codeChallenge, String state, Map<String, String> params) {
        if (authurl.isEmpty()) {
            return "";
        }

        String authUrlTemp = authurl;

        if (!authurl.endsWith("?")) {
            authUrlTemp += "?";
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if ("%codechallenge".equals(entry.getValue())) {
                if (isPKCE) {
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append("&");
                }

            } else {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }
        }

        String urlTemp = sb.toString();

        if (urlTemp.endsWith("&")) {
            urlTemp = urlTemp.substring(0, urlTemp.length() - 1);
        }

        urlTemp = urlTemp.replace("%redireuri",
                BuildConfig.APPLICATION_ID + "://" + HOST);

        if (isPKCE) {
            authUrlTemp += urlEncode(urlTemp
                    .replace("%codechallenge", codeChallenge)
                    .replace("%state", state));
        } else {
            authUrlTemp += urlEncode(
                    urlTemp.replace("%state", state));
        }

        return authUrlTemp;
    }

    /**
     * Start default browser.
     *
     * @param urlString:
     *            the url to start.
     * @return the intent to start.
     */
    public static Intent startDefaultBrowser(String urlString) {
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Check if contains authorization code in the url.
     *
     * @param url:
     *            url for check.
     * @param scheme:
     *            scheme name.
     * @return the result.
     */
    public static boolean hasAuthCode(String url, String scheme) {
        return url.contains(scheme);
    }

    /**
     * Get authorization code or error message from url.
     *
     * @param url:
     *            url to be parsed.
     * @param str:
     *            content to be cut.
     * @return the result.
     */
    public static String getAuthCodeOrErrFromUrl(String url, String str) {
        int index = url.indexOf(str);
        String res = "";

        if (index != -1) {
            String authcode = url.substring(index);
            int index1 = authcode.indexOf('&');
            if (index1 == -1) {
                index1 = authcode.length();
            }

            if (index1 > str.length() + 1) {
                res = authcode.substring(str.length() + 1, index1);
            }

            res = res.replace("%20", " ");
            res = res.replace("%27", "'");
        }
        return res;
    }

    public static String urlEncode(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                sb.append("%20");
            } else if (str.charAt(i) == '"') {
                sb.append("%22");
            } else if (str.charAt(i) == '%') {
                sb.append("%25");
            } else if (str.charAt(i) == ':') {
                sb.append("%3A");
            } else if (str.charAt(i) == '[') {
                sb.append("%5B");
            } else if (str.charAt(i) == '\\') {
                sb.append("%5C");
            } else if (str.charAt(i) == ']') {
                sb.append("%5D");
            } else if (str.charAt(i) == '^') {
                sb.append("%5E");
            } else if (str.charAt(i) == '{') {
                sb.append("%7B");
            } else if (str.charAt(i) == '|') {
                sb.append("%7C");
            } else if (str.charAt(i) == '}') {
                sb.append("%7D");
            } else {
                sb.append(str.charAt(i));
            }
        }

        return sb.toString();
    }
}
