/*
 * Link helpers: one reads a URL's host, the other matches a host against a pattern in which *
 * stands for any run of characters.
 */
package xin.wenjing.linkSecurityDetect.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UrlHandlerUtil {

    // 获取链接的域名（不含端口）
    public static String getDomainByLink(String link) {
        try {
            return new URL(link).getHost();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("link-security-detect：链接格式错误：" + link, e);
        }
    }

    // 通配域名匹配：* 代表任意字符，其余按原样比较整个域名
    public static boolean isMatchedWildcardDomain(String wildcardDomain, String host) {
        // Limit -1 keeps empty pieces, so *.example.com splits into "" and .example.com, each
        // quoted and joined by .*.
        String regex = Arrays.stream(wildcardDomain.split("\\*", -1))
            .map(Pattern::quote)
            .collect(Collectors.joining(".*"));
        // matches needs the whole host to fit, so example.com fails.
        return host.matches(regex);
    }
}
