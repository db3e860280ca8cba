// Stand-in for Halo (not part of the plugin): a small Spring Boot WebFlux + Thymeleaf host that
// creates the plugin's beans beside the host services it needs, starts and stops the plugin, and
// serves its routes, @ApiVersion controllers and static assets.
package halo.standin;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.pf4j.RuntimeMode;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.codec.CodecsAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.HttpHandlerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.error.ErrorWebFluxAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpRequest;
import org.springframework.web.reactive.config.PathMatchConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.server.ServerWebExchange;
import org.yaml.snakeyaml.Yaml;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ApiVersion;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;

@SpringBootConfiguration
@ComponentScan({"xin.wenjing.linkSecurityDetect", "halo.standin"})
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, JacksonAutoConfiguration.class,
    CodecsAutoConfiguration.class, ReactiveWebServerFactoryAutoConfiguration.class,
    HttpHandlerAutoConfiguration.class, WebFluxAutoConfiguration.class,
    ErrorWebFluxAutoConfiguration.class, ThymeleafAutoConfiguration.class})
public class HaloStandIn {

    public static void main(String[] args) {
        SpringApplication.run(HaloStandIn.class, args);
    }

    // 插件名称、版本和 ConfigMap 名称取自插件的 plugin.yaml
    @Bean
    @SuppressWarnings("unchecked")
    PluginContext pluginContext() throws Exception {
        try (InputStream in = new ClassPathResource("plugin.yaml").getInputStream()) {
            Map<String, Map<String, Object>> plugin = new Yaml().load(in);
            return PluginContext.builder()
                .name((String) plugin.get("metadata").get("name"))
                .version(String.valueOf(plugin.get("spec").get("version")))
                .configMapName((String) plugin.get("spec").get("configMapName"))
                .runtimeMode(RuntimeMode.DEVELOPMENT)
                .build();
        }
    }

    // 替身没有数据库，不保存任何扩展对象：listAll 总是为空，所以不存在授权信息
    @Bean
    ReactiveExtensionClient reactiveExtensionClient() {
        // In this stub only listAll, which yields nothing, and the Object methods answer; every
        // other call throws UnsupportedOperationException, unlike Halo's client, which reads and
        // writes stored extensions.
        return (ReactiveExtensionClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ReactiveExtensionClient.class}, (proxy, method, args) -> switch (method.getName()) {
                case "listAll" -> Flux.empty();
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "ReactiveExtensionClient stand-in";
                default -> throw new UnsupportedOperationException("替身不支持 " + method.getName());
            });
    }

    // 站点外部地址，每次读取配置 halo.external-url
    @Bean
    ExternalUrlSupplier externalUrlSupplier(Environment environment) {
        return new ExternalUrlSupplier() {
            @Override
            public URI get() {
                return URI.create(environment.getRequiredProperty("halo.external-url"));
            }

            @Override
            public URL getURL(HttpRequest request) {
                return getRaw();
            }

            @Override
            public URL getRaw() {
                try {
                    return get().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    // 替身主题没有自己的模板，直接使用插件 templates/ 中的同名模板
    @Bean
    TemplateNameResolver templateNameResolver() {
        return new TemplateNameResolver() {
            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
                return Mono.just(name);
            }

            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name,
                String defaultName) {
                // Always returns defaultName here, while Halo returns name when the active theme
                // has that template.
                return Mono.just(defaultName);
            }

            @Override
            public Mono<Boolean> isTemplateAvailableInTheme(ServerWebExchange exchange, String name) {
                return Mono.just(false);
            }
        };
    }

    // @ApiVersion("group/version") 的控制器挂在 /apis/group/version 下
    @Bean
    WebFluxConfigurer apiVersionPrefix(ListableBeanFactory beanFactory) {
        return new WebFluxConfigurer() {
            @Override
            public void configurePathMatching(PathMatchConfigurer configurer) {
                for (String beanName : beanFactory.getBeanNamesForAnnotation(ApiVersion.class)) {
                    String version = beanFactory.findAnnotationOnBean(beanName, ApiVersion.class).value();
                    configurer.addPathPrefix("/apis/" + version, type -> type.isAnnotationPresent(ApiVersion.class)
                        && type.getAnnotation(ApiVersion.class).value().equals(version));
                }
            }
        };
    }

    @EventListener(ApplicationReadyEvent.class)
    public void startPlugin(ApplicationReadyEvent event) {
        event.getApplicationContext().getBean(BasePlugin.class).start();
    }

    @EventListener(ContextClosedEvent.class)
    public void stopPlugin(ContextClosedEvent event) {
        event.getApplicationContext().getBean(BasePlugin.class).stop();
    }
}
