/*
 * Builds a whitelist of hosts from three sources and stores it in a shared static cache.
 * resolveWhiteList reads the whiteListConfig setting. It then collects the site's own host, the
 * hosts from the link plugin lookup, and the newline-split custom entries. refreshWhiteListCache
 * runs that resolution, writes the result under the WHITELIST_CACHE key for six hours, and emits
 * true.
 */
package xin.wenjing.linkSecurityDetect.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;

import xin.wenjing.linkSecurityDetect.model.Settings;
import xin.wenjing.linkSecurityDetect.service.LinkDetectResolve;
import xin.wenjing.linkSecurityDetect.utils.DatasCacheUtil;
import xin.wenjing.linkSecurityDetect.utils.WhiteListUtil;

@Slf4j
@Service
@AllArgsConstructor
public class LinkDetectResolveImpl implements LinkDetectResolve {

    private final ReactiveSettingFetcher settingFetcher;

    private ExternalUrlSupplier externalUrlSupplier;

    // 解析并添加白名单数组
    @Override
    public Mono <List <String>> resolveWhiteList() {
        // If the setting fetch completes empty, the flatMap never runs and the returned Mono is
        // empty, so refreshWhiteListCache then caches nothing.
        return settingFetcher.fetch("whiteListConfig", Settings.WhiteListConfig.class)
            .flatMap(whiteListConf -> {

                // 处理手动设置的白名单
                String customWhiteList = whiteListConf.getWhiteList();
                // The empty default keeps the custom part empty when the setting is null or blank.
                // split("\n") does not trim, so entries keep any surrounding spaces or carriage
                // returns.
                String[] split = {};
                if (customWhiteList != null && !customWhiteList.isEmpty()) {
                    split = customWhiteList.split("\n");
                }
                List <String> customWhiteListDatas = Arrays.asList(split);

                // 最终的白名单数组
                List <String> finalWhiteList = new ArrayList <>();

                // 获取站点外部链接
                String externalUrl = externalUrlSupplier.getRaw().toString();
                // 加入站点自己的域名
                finalWhiteList.add(externalUrlSupplier.getRaw().getHost());

                // 获取链接管理插件中链接的域名
                Mono <List <String>> pluginLinkMono = WhiteListUtil.pluginLinkWhiteList(whiteListConf, externalUrl);

                // Hosts end up in this order: own host, then plugin hosts, then custom entries.
                // Duplicates are kept.
                return pluginLinkMono.flatMap(pluginLink -> {
                    finalWhiteList.addAll(pluginLink);
                    finalWhiteList.addAll(customWhiteListDatas);
                    return Mono.just(finalWhiteList);
                });
            });
    }

    /**
     * 刷新白名单缓存，有效期六小时
     */
    @Override
    public Mono <Boolean> refreshWhiteListCache() {
        return resolveWhiteList().flatMap(globalWhiteList -> {
            // Overwrites any earlier entry under the same key and restarts its six-hour lifetime.
            DatasCacheUtil.setWhiteListCache("WHITELIST_CACHE", globalWhiteList, 6, TimeUnit.HOURS);
            log.info("link-security-detect：白名单缓存刷新成功！");
            return Mono.just(true);
        });
    }

}
