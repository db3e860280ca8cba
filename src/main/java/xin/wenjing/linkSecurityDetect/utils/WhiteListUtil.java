/*
 * Gathers hosts from the link plugin's API and checks a link against a whitelist. When the plugin
 * option is enabled, pluginLinkWhiteList requests the link list from the site's own base URL,
 * skips entries in the excluded group and reduces each url to a domain. Otherwise, or on an empty
 * response, it yields an empty list. whiteListCheck reduces a link to its domain and compares it
 * with each entry, exactly or by wildcard.
 */
package xin.wenjing.linkSecurityDetect.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import xin.wenjing.linkSecurityDetect.model.Settings;

@Slf4j
public class WhiteListUtil {

    // 获取插件链接的白名单数组
    public static Mono <List <String>> pluginLinkWhiteList(Settings.WhiteListConfig whiteListConf, String externalUrl) {

        /**
         * 插件链接设置白名单
         */
        // 判断是否开启插件链接白名单设置
        if (whiteListConf.getLinkPluginConfig().isEnable()) {
            // 调用其他插件的数据
            WebClient webClient = WebClient.builder().baseUrl(externalUrl).build();

            log.info("link-security-detect：开始请求链接管理插件数据！");
            // 发起GET请求，并获取响应数据
            Mono <JsonNode> jsonNodeMono =
                webClient.get()
                    .uri("/apis/api.plugin.halo.run/v1alpha1/plugins/PluginLinks/links")
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .onStatus(
                        HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(JsonNode.class).flatMap(error -> {
                            // The error body is logged, and the handler completes empty instead of
                            // signalling an error.
                            log.error("数据请求失败，客户端发生了错误：" + error);
                            return Mono.empty();
                        })
                    )
                    .onStatus(
                        HttpStatusCode::is5xxServerError,
                        response -> response.bodyToMono(JsonNode.class).flatMap(error -> {
                            log.error("数据请求失败，服务端内部错误：：" + error);
                            return Mono.empty();
                        })
                    )
                    .bodyToMono(JsonNode.class);
            // The request runs only when the returned Mono is subscribed, so both log lines are
            // written before any network call.
            log.info("link-security-detect：链接管理插件数据请求完毕！");

            // An empty response skips this mapping, and defaultIfEmpty supplies an empty list so
            // the caller's chain still continues.
            return jsonNodeMono.flatMap(jsonDatas -> {
                List <String> whiteList = new ArrayList <>();
                String excludeGroup = whiteListConf.getLinkPluginConfig().getExcludeGroup();
                JsonNode linkSpecList = jsonDatas.get("items");

                for (int i = 0; i < linkSpecList.size(); i++) {
                    String curGroupName = linkSpecList.get(i).get("spec").get("groupName").asText();
                    // The comparison is exact and case-sensitive, and a null excludeGroup excludes
                    // nothing.
                    if (!curGroupName.equals(excludeGroup)) {
                        String url = linkSpecList.get(i).get("spec").get("url").asText();
                        whiteList.add(UrlHandlerUtil.getDomainByLink(url));
                    }
                }

                return Mono.just(whiteList);
            }).defaultIfEmpty(new ArrayList <>());

        } else {
            // With the option disabled, this returns a ready empty list so callers can flatMap on
            // the result either way.
            List <String> nullPluginLinkList = new ArrayList <>();
            return Mono.just(nullPluginLinkList);
        }
    }

    // 白名单检测
    public static boolean whiteListCheck(String checkLink, List <String> globalWhiteList) {

        try {
            // new URL throws for links without a known protocol, such as relative paths, and the
            // catch then returns true.
            URL url = new URL(checkLink);

            String host = url.getHost();

            // A link with an empty host, such as a file URL, is let through without a whitelist
            // comparison.
            if (host == null || host.isEmpty()) {
                return true;
            }

            // 获取链接主域名
            String checkLinkHost = UrlHandlerUtil.getDomainByLink(checkLink);

            /**
             * 白名单检测
             */
            boolean isWhiteList = false;
            // 循环请求白名单数组
            // 当通配域名中有一个是匹配的则为真，否则为假
            for (String globalLink : globalWhiteList) {
                // 如果配置的有通配符域名且匹配
                if (globalLink.contains("*")) {
                    // The flag is reassigned for each entry. Breaking on the first match keeps a
                    // later non-matching entry from resetting it to false.
                    isWhiteList = UrlHandlerUtil.isMatchedWildcardDomain(globalLink, checkLinkHost);
                } else {
                    isWhiteList = checkLinkHost.equals(globalLink);
                }
                if (isWhiteList) {
                    break;
                }
            }
            // An empty whitelist leaves the flag false, so every link with a host is reported as
            // not whitelisted.
            return isWhiteList;

        } catch (Exception e) {
            // 非正常的url，不做拦截
            return true;
        }
    }
}
