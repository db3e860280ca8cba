/*
 * Exposes REST endpoints under /lsdConfig in the core.wenjing.xin/v1alpha1 API group. They return
 * the plugin's setting groups (baseConfig, tipMsgConfig, whiteListConfig), the plugin version and
 * the resolved link whitelist. The whitelist endpoint shares the "WHITELIST_CACHE" key in
 * DatasCacheUtil with the post and single-page link handlers: it serves the cached list when there
 * is one, and otherwise resolves it through LinkDetectResolve and stores it. The refresh endpoint
 * hands the whole job to LinkDetectResolve.
 */
package xin.wenjing.linkSecurityDetect;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ApiVersion;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

import xin.wenjing.linkSecurityDetect.model.Settings;
import xin.wenjing.linkSecurityDetect.service.LinkDetectResolve;
import xin.wenjing.linkSecurityDetect.utils.DatasCacheUtil;

@ApiVersion("core.wenjing.xin/v1alpha1")
@RequestMapping("/lsdConfig")
@RestController
public class LsdConfigController {
    private final PluginContext pluginContext;
    private final ReactiveSettingFetcher reactiveSettingFetcher;
    /**
     * Injected by field after construction, unlike the two constructor-injected fields, so it is
     * unset inside the constructor.
     */
    @Resource
    private LinkDetectResolve linkDetectResolve;

    public LsdConfigController(PluginContext pluginContext, ReactiveSettingFetcher reactiveSettingFetcher){
        this.pluginContext = pluginContext;
        this.reactiveSettingFetcher = reactiveSettingFetcher;
    }

    /**
     * 获取baseConfig基础配置信息
     *
     * @return
     */
    @GetMapping(value = "/base")
    @ResponseBody
    public Mono baseConfig() {
        // Unlike the tipMsg and whiteList endpoints, this one has no default, so an absent
        // baseConfig group gives a Mono that completes empty.
        return reactiveSettingFetcher.fetch("baseConfig",Settings.BaseConfig.class);
    }

    /**
     * 获取提示消息
     *
     * @return
     */
    @GetMapping(value = "/tipMsg")
    @ResponseBody
    public Mono tipMsgConfig() {
        // 1初始化赋值
        return this.reactiveSettingFetcher.fetch("tipMsgConfig", Settings.TipMsgConfig.class)
            .defaultIfEmpty(new Settings.TipMsgConfig());
    }

    /**
     * 获取白名单信息配置
     *
     * @return
     */
    @GetMapping(value = "/whiteList")
    @ResponseBody
    public Mono whiteListConfig() {
        // 1初始化赋值
        return this.reactiveSettingFetcher.fetch("whiteListConfig", Settings.WhiteListConfig.class)
            .defaultIfEmpty(new Settings.WhiteListConfig());
    }

    /**
     * 获取插件当前版本号
     *
     * @return
     */
    @GetMapping("/curVersion")
    public Mono<String> queryCurrentVersion() {
        String currentVersion = pluginContext.getVersion();
        return Mono.just(currentVersion);
    }

    @GetMapping("/white-list")
    public Mono<List<String>> linkWhiteList(){
        // A null result means a cache miss. Any non-null list, even an empty one, is returned
        // without calling the resolver.
        List<String> whitelist = DatasCacheUtil.getWhiteListFromCache("WHITELIST_CACHE");
        if(whitelist!=null){
            return Mono.just(whitelist);
        }
        // The cache is written once for each value the resolver emits, so a resolver that
        // completes empty returns nothing and leaves the cache unset.
        return linkDetectResolve.resolveWhiteList().map(newWhiteList -> {
            // The resolved whitelist is cached for 6 hours so later requests skip the resolver.
            DatasCacheUtil.setWhiteListCache("WHITELIST_CACHE",newWhiteList,6L, TimeUnit.HOURS);
            return newWhiteList;
        });
    }

    @GetMapping("/refresh-whitelist-cache")
    public Mono<Boolean> refreshWhiteListCache(){
        // The Boolean result comes straight from LinkDetectResolve.
        return linkDetectResolve.refreshWhiteListCache();
    }

}
