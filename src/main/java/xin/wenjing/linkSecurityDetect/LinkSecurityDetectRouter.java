/*
 * Serves GET /jumpGo, the intermediate page that outbound links are rewritten to point at. The
 * handler reads the tipMsgConfig settings group into a shared model map, then reads baseConfig and
 * adds the plugin version, the browser title and the entries for the chosen theme style. then()
 * makes the tip message step finish before baseConfig is fetched, so only one step writes the map
 * at a time. themeStyle also names the template, which is resolved against the theme and rendered
 * with the finished model.
 */
package xin.wenjing.linkSecurityDetect;

import java.util.HashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.TemplateNameResolver;

import xin.wenjing.linkSecurityDetect.model.Settings;

@Configuration(proxyBeanMethods = false)
public class LinkSecurityDetectRouter {
    private final TemplateNameResolver templateNameResolver;
    private final ReactiveSettingFetcher settingFetcher;
    private final PluginContext pluginContext;

    public LinkSecurityDetectRouter(TemplateNameResolver templateNameResolver, ReactiveSettingFetcher settingFetcher,
        PluginContext pluginContext){
        this.templateNameResolver=templateNameResolver;
        this.settingFetcher=settingFetcher;
        this.pluginContext = pluginContext;
    }

    @Bean
    RouterFunction<ServerResponse> jumpGoRouterFunction() {
        // 跳转页面路由
        // GET /jumpGo
        return RouterFunctions.route()
            .GET("/jumpGo", this::renderJumpGoPage)
            .build();
    }

    /**
     * tipMessage is put into the model before baseConfig is read, so the page always renders
     * with it.
     */
    Mono<ServerResponse> renderJumpGoPage(ServerRequest request) {
        // 页面模型数据
        HashMap<String, Object> model  = new HashMap<>();

        // 获取提示消息的默认文案
        Mono<Settings.TipMsgConfig> tipMsg = Settings.getTipMsgConfig(settingFetcher).doOnNext( tipMsgConfig -> model.put("tipMessage",tipMsgConfig));

        // 读取基本配置内容并返回webflux响应
        return tipMsg.then(settingFetcher.fetch("baseConfig", Settings.BaseConfig.class))
            .flatMap(baseConfig -> {
                // If the baseConfig group is absent, the fetch completes empty, this lambda never
                // runs and the chain produces no response. themeStyle drives both the model
                // entries and the template name: "jumpGo" adds backgroundImage, "wave" adds
                // colorOne and colorTwo, and any other value adds only version and browserTitle on
                // top of tipMessage.
                String themeStyle = baseConfig.getThemeStyle();
                model.put("version",pluginContext.getVersion());
                // 配置模板相关属性
                // * 每个页面不一样的读取分离配置项
                if ("jumpGo".equals(themeStyle)) {
                    model.put("backgroundImage", baseConfig.getDefaultTmplConfig().getStaticBgImg());
                } else if ("wave".equals(themeStyle)) {
                    model.put("colorOne", baseConfig.getWaveTmplConfig().getColorValOne());
                    model.put("colorTwo", baseConfig.getWaveTmplConfig().getColorValTwo());
                }
                model.put("browserTitle", baseConfig.getBroswerTitle());
                // 基于配置解析模板并展示
                return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), themeStyle)
                    .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
        });
    }


}
