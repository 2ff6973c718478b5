/*
 * Static helpers used across the module, holding no state of their own besides one SecureRandom:
 * random numeric ids, boolean and string conversions, comma-separated id lists, path and URL
 * normalisation, angle-bracket escaping, system-property flags, OS detection and a logout action
 * for a form view. The path helpers build on each other: getFilePath and getDirPath go through
 * getPath, the URL helpers through getUrlPath(path, suffix), and both end in getCorrectPath, which
 * collapses each run of slashes and backslashes into one separator. The class is marked
 * @Deprecated.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@Deprecated
public class CommonUtils {

    private static final Logger logger = LoggerBuilder.gotLogger(CommonUtils.class);

    /**
     * Total digit count of ids from createRandomID.
     */
    private static final int ID_LENGTH = 19;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 默认上传文件大小上限，约2g
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "2147483647";

    private static final String ATTACHMENT_SERVER_MAX_FILE_SIZE = "attachmentServer.maxFileSize";

    private static final String THREAD_DEPLOY = "deploy.publish.thread";

    /**
     * 字典存储生成 <br>
     * 当前时间戳+随机数 <br>
     * 配置码使用 数字 <br>
     *
     * @return 返回一串随机数
     */
    public static Long createRandomID() {
        // Example: a 13-digit millisecond time leaves 19 - 13 = 6 random digits, giving a 19-digit
        // number whose leading digits are the timestamp.
        StringBuilder idFlag = new StringBuilder();
        String time = String.valueOf(System.currentTimeMillis());
        idFlag.append(time);
        int size = ID_LENGTH - time.length();
        String sources = "0123456789";
        for (int i = 0; i < size; i++) {
            idFlag.append(sources.charAt(RANDOM.nextInt(10)));
        }
        return Long.valueOf(idFlag.toString());
    }

    public static String getBooleanValue(boolean boolValue) {
        return boolValue ? "1" : "0";
    }

    /**
     * Accepts a Boolean, "1" or "true" in any case; null, other strings and other types give
     * false.
     */
    public static boolean getBoolean(Object object) {
        boolean res = false;
        if (Objects.nonNull(object)) {
            if (object instanceof Boolean) {
                res = (Boolean) object;
            } else if (object instanceof String) {
                if ("1".equals(object)) {
                    res = true;
                } else {
                    res = Boolean.parseBoolean((String) object);
                }
            }
        }
        return res;
    }

    public static boolean getSystemBoolean(String systemKey) {
        return Boolean.parseBoolean(System.getProperty(systemKey));
    }

    public static List<String> getSplitArray(String dbIdString) {
        // Pieces are not trimmed, and the list from Arrays.asList is fixed-size, so add or remove
        // throws UnsupportedOperationException.
        return Arrays.asList(dbIdString.split(","));
    }

    public static String getStringFormIDList(List<String> idList) {
        if (Objects.isNull(idList)) {
            return StringUtils.getEmpty();
        }
        return String.join(",", idList);
    }

    public static List<Long> getIds(String idStr) {
        if (StringUtils.isEmpty(idStr)) {
            return new ArrayList<>();
        }
        String[] idStrings = idStr.split(",");
        List<Long> ids = new ArrayList<>(idStrings.length);
        for (String id : idStrings) {
            // Pieces rejected by StringUtils.isNumeric are dropped silently, e.g. "12,a,34" yields
            // [12, 34].
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }

    public static String getField(String... orm) {
        return String.join(".", orm);
    }

    /**
     * 拼接路径，不以/结尾
     *
     * @param path 路径
     * @return 路径
     */
    public static String getFilePath(String path) {
        return getPath(path, true, false);
    }

    /**
     * 返回以/结尾的路径
     *
     * @param path 路径
     * @return 路径
     */
    public static String getDirPath(String path) {
        return getPath(path, false, false);
    }

    /**
     * 拼接路径，以/结尾
     *
     * @param path 路径
     * @return 路径
     */
    public static String getUrlPathWithSeparator(String path) {
        if (path.endsWith("/")) {
            return getUrlPath(path);
        }
        return getUrlPath(path, "/");
    }

    /**
     * 拼接路径，不以/结尾
     *
     * @param path 路径
     * @return 路径
     */
    public static String getUrlPath(String path) {
        return getUrlPath(path, StringUtils.getEmpty());
    }

    /**
     * 拼接路径
     *
     * @param path   路径
     * @param suffix 结尾内容
     * @return 路径
     */
    public static String getUrlPath(String path, String suffix) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        Pattern pattern = Pattern.compile("(file|http|https):[\\\\/]+");
        Matcher matcher = pattern.matcher(path);
        // Text without a file, http or https prefix is returned as given, with no normalising.
        if (!matcher.find()) {
            return path;
        }
        String protocol = matcher.group();
        return protocol + getCorrectPath(matcher.replaceFirst(StringUtils.getEmpty()), "/") + suffix;
    }

    public static String getPath(String path, boolean isFile, boolean withProtocol) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        if (!withProtocol) {
            path = path.replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty());
        }
        // Directories get a trailing separator unless one of either kind is there; getCorrectPath
        // then unifies separators, e.g. "x//y" becomes "x/y/" where File.separator is "/".
        if (!isFile && !path.endsWith("/") && !path.endsWith("\\")) {
            path += File.separator;
        }
        return getCorrectPath(path, null);
    }

    public static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // quoteReplacement is needed because a bare backslash in a replacement string is an escape
        // character and would fail when the separator is "\".
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    public static String getCorrectPath(String path, boolean isWindows) {
        // The replacement text is an escaped backslash, so each run becomes one backslash on
        // Windows or one "/" otherwise.
        return path.replaceAll("[\\\\/]+", isWindows ? "\\\\" : "/");
    }

    public static String getStringToHtml(String target) {
        if (StringUtils.isEmpty(target)) {
            return StringUtils.getEmpty();
        }
        // Only angle brackets are escaped; ampersands and quotes pass through unchanged.
        return target.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 当前是否处于轻量化部署的模式中
     *
     * @return true : lightweightdeploy模式
     */
    public static boolean isLightWeightDeploy() {
        return getSystemBoolean("lightweightdeploy");
    }

    /**
     * 当前是否开启扩展插件校验
     *
     * @return true : 开启校验
     */
    public static boolean isOpenDependencyValidator() {
        return getSystemBoolean("opendependencyvalidator");
    }

    public static String getMCDomainContextUrl() {
        String contextUrl = Tools.getValue("domain_contextUrl");
        // 如果发现没有domain_contextUrl,使用domain.contextUrl配置
        if (StringUtils.isEmpty(contextUrl)) {
            contextUrl = Tools.getValue("domain.contextUrl");
        }
        if (StringUtils.isEmpty(contextUrl)) {
            return StringUtils.getEmpty();
        }

        // Appends "/" when missing, so callers can add relative paths directly.
        return contextUrl != null && contextUrl.endsWith("/") ? contextUrl : contextUrl + "/";
    }

    public static String getDbKeyNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return number;
        }
        // With no dot the index is -1 and the whole string is returned; "a.b.c" gives "c".
        int index = number.lastIndexOf('.');
        return number.substring(index + 1);
    }

    public static String joinSeparator(String separator, String... strings) {
        // A single argument is returned as is, even null or empty, bypassing the rules below.
        if (strings.length < 1) {
            return StringUtils.getEmpty();
        } else if (strings.length == 1) {
            return strings[0];
        }
        StringBuilder res = new StringBuilder();
        for (String string : strings) {
            if (!StringUtils.isEmpty(string)) {
                // Empty pieces are skipped, pieces already ending in the separator are not
                // doubled, and the last separator is cut: ("/", "a/", "", "b") gives "a/b".
                if (string.endsWith(separator)) {
                    res.append(string);
                } else {
                    res.append(string).append(separator);
                }
            }
        }
        if (res.length() == 0) {
            return StringUtils.getEmpty();
        }
        return res.substring(0, res.length() - separator.length());
    }

    public static boolean isMCEnv(long envId) {
        return Constants.MC_SELF_ENV_ID.equals(envId);
    }

    /**
     * 格式化毫秒为时分秒
     *
     * @param time 毫秒数
     * @return
     */
    public static String formatTime(long time) {
        // Example: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds; hours are not
        // capped at 24 and leftover milliseconds are dropped.
        long totalTime = time / 1000;
        long hour = totalTime / 3600;
        long min = (totalTime % 3600) / 60;
        long second = (totalTime % 3600) % 60;
        return String.format("%s时%s分%s秒", hour, min, second);
    }

    public static void logout(IFormView formView) {
        // The server session is ended first, then the client is told to open the logout URL.
        SessionHelper.logoff(UserUtils.getUserId());
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    public static boolean isIllegalPath(String path) {
        // Splits on either slash and rejects any segment containing "..", which also matches names
        // such as "a..b".
        String[] split = path.split("[\\\\/]");
        return Arrays.stream(split).anyMatch(s -> s.contains(".."));
    }

    public static void setDefaultProp() {
        setUploadMaxFileSize();
        setThreadDeploy();
    }

    private static void setThreadDeploy() {
        System.setProperty(THREAD_DEPLOY, "true");
    }

    private static void setUploadMaxFileSize() {
        String maxFileSize = System.getProperty(ATTACHMENT_SERVER_MAX_FILE_SIZE);
        // Raises the property to at least 2147483647 (Integer.MAX_VALUE) bytes but never lowers a
        // larger value; a non-numeric existing value makes Long.parseLong throw.
        if (StringUtils.isEmpty(maxFileSize) || Long.parseLong(maxFileSize) < Long.parseLong(DEFAULT_MAX_FILE_SIZE)) {
            System.setProperty(ATTACHMENT_SERVER_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE);
        }
    }

    public static boolean isCipherText(String text) {
        // True only for the exact six-asterisk mask.
        return "******".equals(text);
    }

    public static boolean isLegalUrls(String urls) {
        String[] urlSplit = urls.split(",");
        for (String url : urlSplit) {
            // Only the port after the first colon is checked; an entry with no colon throws
            // ArrayIndexOutOfBoundsException, which the catch turns into false.
            String[] ipPort = url.split(":");
            try {
                int port = Integer.parseInt(ipPort[1]);
                // Ports must lie in 0 to 65535 inclusive.
                if (port < 0 || port > 65535) {
                    return false;
                }
            } catch (Exception e) {
                logger.error("illegal url : {}", urls, e);
                return false;
            }
        }
        return true;
    }

    /**
     * 当前系统是否是windows
     *
     * @return true：当前运行系统是windows， false：当前运行系统不是windows
     */
    public static boolean isWindows() {
        String osName = getOsName();
        return osName != null && osName.startsWith("Windows");
    }

    /**
     * 当前系统是否是mac
     *
     * @return true：当前运行系统是mac， false：当前运行系统不是mac
     */
    public static boolean isMac() {
        String osName = getOsName();
        return osName != null && osName.startsWith("Mac");
    }

    /**
     * 当前系统是否是linux
     *
     * @return true：当前运行系统是linux， false：当前运行系统不是linux
     */
    public static boolean isLinux() {
        String osName = getOsName();
        // Also true whenever the OS is neither Windows nor Mac, including when os.name is unset.
        return (osName != null && osName.startsWith("Linux")) || (!isWindows() && !isMac());
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }
}
