/*
 * Maps the plugin's setting groups onto Lombok beans: a ReactiveSettingFetcher reads one group by
 * name, such as tipMsgConfig, and converts it into the matching nested class. getTipMsgConfig is
 * the only reader here, and it falls back to a TipMsgConfig holding the built-in tips when that
 * group is missing.
 */
package xin.wenjing.linkSecurityDetect.model;

import lombok.Data;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * @Description 插件设置：每个内部类对应设置表单中的一个分组
 */
public class Settings {

    /**
     * 读取提示消息配置，未配置时使用默认文案
     */
    public static Mono<TipMsgConfig> getTipMsgConfig(ReactiveSettingFetcher settingFetcher) {
        // defaultIfEmpty covers only an absent group; the fallback object carries the two default
        // tips from the field initialisers.
        return settingFetcher.fetch("tipMsgConfig", TipMsgConfig.class)
            .defaultIfEmpty(new TipMsgConfig());
    }

    // 基础配置 baseConfig
    @Data
    public static class BaseConfig {
        // 跳转页面样式：jumpGo 或 wave
        private String themeStyle;
        private String broswerTitle;
        /**
         * Nested groups start as empty objects, so their getters give a value before anything is
         * set.
         */
        private DefaultTmplConfig defaultTmplConfig = new DefaultTmplConfig();
        private WaveTmplConfig waveTmplConfig = new WaveTmplConfig();
        private boolean commentEnable;
        // 评论区域的 CSS 选择器
        private String commentNodeName;
        private boolean enableHyperLinkScan;
        private boolean enableSpLsd;
    }

    @Data
    public static class DefaultTmplConfig {
        private String staticBgImg;
    }

    @Data
    public static class WaveTmplConfig {
        private String colorValOne;
        private String colorValTwo;
    }

    // 提示消息配置 tipMsgConfig
    @Data
    public static class TipMsgConfig {
        private String normalTip = "您即将离开本站，请注意您的账号和财产安全。";
        private String downloadTip = "您即将下载本站以外的文件，请确认来源可信后再下载。";
    }

    // 白名单配置 whiteListConfig
    @Data
    public static class WhiteListConfig {
        // 每行一个域名或通配域名
        private String whiteList = "";
        /**
         * The plugin test expects a WhiteListConfig with nothing set to serialise as whiteList "",
         * enable false and excludeGroup null.
         */
        private LinkPluginConfig linkPluginConfig = new LinkPluginConfig();
    }

    @Data
    public static class LinkPluginConfig {
        private boolean enable;
        private String excludeGroup;
    }
}
