/*
 * Appends a script block to the page head model when comment link detection is enabled in
 * baseConfig. process fetches the settings, builds the HTML in linkDetectJsScript and adds it to
 * the head model as a text node. The script loads commentLink.js from the plugin's static assets.
 * It calls distinguishLink with the configured comment node name on DOMContentLoaded and again on
 * each pjax:complete, so pages reached by pjax navigation are also scanned.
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

@Component
public class CommentHeadProcessor implements TemplateHeadProcessor {

    private final ReactiveSettingFetcher settingFetcher;
    private final PluginContext pluginContext;

    public CommentHeadProcessor(ReactiveSettingFetcher settingFetcher, PluginContext pluginContext) {
        this.settingFetcher = settingFetcher;
        this.pluginContext = pluginContext;
    }

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {

        // If baseConfig is absent, doOnNext never fires and nothing is added. then() discards the
        // value so that only completion is reported.
        return settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .doOnNext(baseConfig -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(linkDetectJsScript(baseConfig)));
            }).then();

    }

    private String linkDetectJsScript(Settings.BaseConfig baseConfig) {
        // When the feature is off, an empty string is returned and added as an empty text node.
        if (baseConfig.isCommentEnable()) {
            Properties properties = new Properties();
            properties.setProperty("version", pluginContext.getVersion());
            // Properties rejects null values, so a null comment node name throws here.
            properties.setProperty("detectNode", baseConfig.getCommentNodeName());
            final String pluginStaticPrefix = "/plugins/link-security-detect/assets/static/";
            // formatted() fills only %s with the static prefix; ${version} and ${detectNode} are
            // not format specifiers and pass through to the placeholder step. For example, the src
            // becomes the prefix followed by "commentLink.js?v=" and the plugin version.
            final String scripts = """
                 <script data-pjax type="text/javascript" src="%scommentLink.js?v=${version}"></script>
                 <script data-pjax type="text/javascript">
                    document.addEventListener("DOMContentLoaded", function(){
                        distinguishLink("${detectNode}");
                    });
                    document.addEventListener("pjax:complete", function(){
                        distinguishLink("${detectNode}");
                    });
                 </script>
                """.formatted(pluginStaticPrefix);
            // Both placeholders have properties set, so the helper finds a value for each; the
            // values are inserted as they are.
            return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(scripts, properties);
        }
        return "";
    }

    /**
     * Shared by every call; placeholders take the form ${name}.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");
}
