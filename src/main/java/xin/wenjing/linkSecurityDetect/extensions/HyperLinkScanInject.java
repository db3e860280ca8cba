/*
 * Appends a script block to the page head model when hyperlink card scanning is enabled in
 * baseConfig, in the same way as CommentHeadProcessor. process fetches the settings, builds the
 * HTML in hyperlinkCardScanJsScript and adds it as a text node. The script loads
 * HyperlinkCardCompatible.js and creates a hyperLinkCardScan over a fixed selector, on
 * DOMContentLoaded and again on each pjax:complete.
 */
package xin.wenjing.linkSecurityDetect.extensions;

import java.util.Properties;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

import xin.wenjing.linkSecurityDetect.model.Settings;

/**
 * @Description 注入超链接卡片扫描脚本
 */
@Component
public class HyperLinkScanInject implements TemplateHeadProcessor {
    private final ReactiveSettingFetcher settingFetcher;
    private final PluginContext pluginContext;

    public HyperLinkScanInject(ReactiveSettingFetcher settingFetcher, PluginContext pluginContext) {
        this.settingFetcher = settingFetcher;
        this.pluginContext = pluginContext;
    }

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {
        // An absent baseConfig group means doOnNext never runs and the head model is left
        // unchanged.
        return settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .doOnNext(baseConfig -> {
                IModelFactory modelFactory = context.getModelFactory();

                model.add(modelFactory.createText(hyperlinkCardScanJsScript(baseConfig)));
            }).then();
    }

    private String hyperlinkCardScanJsScript(Settings.BaseConfig baseConfig) {
        if (baseConfig.isEnableHyperLinkScan()) {
            Properties properties = new Properties();
            properties.setProperty("version", pluginContext.getVersion());
            // The selector is fixed here, not read from settings. It is a CSS selector list that
            // matches both the hyperlink-inline-card and hyperlink-card elements.
            properties.setProperty("hyperlinkCardSelector", "hyperlink-inline-card, hyperlink-card");

            // The asset path is written into the template directly, so only ${version} and
            // ${hyperlinkCardSelector} are replaced.
            final String tmpl = """
                <script data-pjax type="text/javascript" src="/plugins/link-security-detect/assets/static/HyperlinkCardCompatible.js?v=${version}"></script>
                <script data-pjax type="text/javascript">
                   document.addEventListener("DOMContentLoaded", function(){
                       new hyperLinkCardScan("${hyperlinkCardSelector}");
                   });
                   document.addEventListener("pjax:complete", function(){
                       new hyperLinkCardScan("${hyperlinkCardSelector}");
                   });
                </script>
                """;

            // Replace all placeholders
            return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(tmpl, properties);
        }
        // When scanning is off, an empty text node is added.
        return "";
    }


    /**
     * A single shared helper with ${ and } as placeholder delimiters.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");
}
