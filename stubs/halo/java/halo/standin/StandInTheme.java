// Stand-in for Halo's theme and for the links plugin (not part of the plugin): shows posts and single
// pages from a JSON content file through the plugin's content handlers, runs the head processors on
// every page's <head>, serves the plugin's static/ as its ReverseProxy rule declares, and answers the
// links plugin's list from a JSON file.
package halo.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.standard.StandardDialect;
import org.thymeleaf.templatemode.TemplateMode;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.Metadata;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.ReactivePostContentHandler;
import run.halo.app.theme.ReactivePostContentHandler.PostContentContext;
import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.ReactiveSinglePageContentHandler.SinglePageContentContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * Chains the plugin's post or page content handlers in the order their list gives, each receiving
 * the context the previous one returned, over a Post or SinglePage that carries only a name and
 * annotations from the JSON item, with raw type fixed to html. Both JSON files are read again on
 * each request. The handled content is rendered into the standin/content template, with the item
 * name as title. The head dialect blocks on each head processor in turn, gathers their output in
 * one new model, and inserts it just before the model's last event, the closing head tag.
 */
@Configuration(proxyBeanMethods = false)
public class StandInTheme {

    private final ObjectMapper objectMapper;
    private final Path contentFile;
    private final Path linksFile;

    public StandInTheme(ObjectMapper objectMapper, @Value("${halo.content}") Path contentFile,
        @Value("${halo.links}") Path linksFile) {
        this.objectMapper = objectMapper;
        this.contentFile = contentFile;
        this.linksFile = linksFile;
    }

    @Bean
    RouterFunction<ServerResponse> standInRoutes(PluginContext pluginContext,
        List<ReactivePostContentHandler> postHandlers, List<ReactiveSinglePageContentHandler> pageHandlers) {
        return RouterFunctions.route()
            .GET("/archives/{name}", request -> findContent(request, "posts", item -> {
                Post post = new Post();
                post.setMetadata(metadata(item));
                Mono<PostContentContext> result = Mono.just(PostContentContext.builder()
                    .post(post).content(item.path("content").asText()).rawType("html").build());
                for (ReactivePostContentHandler handler : postHandlers) {
                    result = result.flatMap(handler::handle);
                }
                return result.map(PostContentContext::getContent);
            }))
            .GET("/pages/{name}", request -> findContent(request, "pages", item -> {
                SinglePage page = new SinglePage();
                page.setMetadata(metadata(item));
                Mono<SinglePageContentContext> result = Mono.just(SinglePageContentContext.builder()
                    .singlePage(page).content(item.path("content").asText()).rawType("html").build());
                for (ReactiveSinglePageContentHandler handler : pageHandlers) {
                    result = result.flatMap(handler::handle);
                }
                return result.map(SinglePageContentContext::getContent);
            }))
            .GET("/apis/api.plugin.halo.run/v1alpha1/plugins/PluginLinks/links", request -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON).bodyValue(readJson(linksFile)))
            .resources("/plugins/" + pluginContext.getName() + "/assets/static/**", new ClassPathResource("static/"))
            .build();
    }

    interface ContentRenderer {
        Mono<String> render(JsonNode item);
    }

    private Mono<ServerResponse> findContent(ServerRequest request, String kind, ContentRenderer renderer) {
        String name = request.pathVariable("name");
        for (JsonNode item : readJson(contentFile).path(kind)) {
            if (name.equals(item.path("name").asText())) {
                return renderer.render(item).flatMap(content -> ServerResponse.ok().render("standin/content",
                    Map.of("title", name, "content", content, "comments", item.path("comments").asText())));
            }
        }
        return ServerResponse.notFound().build();
    }

    private Metadata metadata(JsonNode item) {
        Metadata metadata = new Metadata();
        metadata.setName(item.path("name").asText());
        metadata.setAnnotations(objectMapper.convertValue(item.path("annotations"), Map.class));
        return metadata;
    }

    private JsonNode readJson(Path file) {
        try {
            return objectMapper.readTree(file.toFile());
        } catch (IOException e) {
            throw new IllegalStateException("读取 " + file + " 失败", e);
        }
    }

    // 与 Halo 主题方言一样，渲染页面 <head> 时依次调用所有 TemplateHeadProcessor
    @Bean
    IDialect headProcessorDialect(ObjectProvider<TemplateHeadProcessor> headProcessors) {
        return new AbstractProcessorDialect("standin-head", null, StandardDialect.PROCESSOR_PRECEDENCE) {
            @Override
            public Set<IProcessor> getProcessors(String dialectPrefix) {
                return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, dialectPrefix, "head",
                    false, null, false, 1000) {
                    @Override
                    protected void doProcess(ITemplateContext context, IModel model,
                        IElementModelStructureHandler structureHandler) {
                        // 修改后的 <head> 会被再次处理，用局部变量标记只注入一次
                        if (context.containsVariable("standInHeadInjected")) {
                            return;
                        }
                        structureHandler.setLocalVariable("standInHeadInjected", true);
                        IModel injected = context.getModelFactory().createModel();
                        headProcessors.orderedStream().forEach(processor ->
                            processor.process(context, injected, structureHandler).toFuture().join());
                        model.insertModel(model.size() - 1, injected);
                    }
                });
            }
        };
    }
}
