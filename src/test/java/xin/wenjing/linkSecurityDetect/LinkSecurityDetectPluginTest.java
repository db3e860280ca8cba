/*
 * Starts the plugin inside the HaloStandIn Spring Boot host on a random port and checks each of
 * its jobs over real HTTP: the jump page and its styles, the settings endpoints, the cached white
 * list, link rewriting in posts and single pages, and the head scripts. Each test first writes its
 * setting groups to a temporary ConfigMap file through writeConfig, which ConfigMapSettingFetcher
 * reads again on every fetch, then fetches pages through get, which insists on status 200. All
 * tests share one Spring context and so one running plugin.
 */
package xin.wenjing.linkSecurityDetect;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import halo.standin.HaloStandIn;
import halo.standin.InMemorySchemeManager;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import run.halo.app.extension.Scheme;

import xin.wenjing.linkSecurityDetect.extensions.LicenseInfo;
import xin.wenjing.linkSecurityDetect.model.Settings;

/**
 * Each job of the plugin, run in the stand-in for Halo and called over HTTP as a browser would.
 */
@SpringBootTest(classes = HaloStandIn.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LinkSecurityDetectPluginTest {

    /**
     * Working copies of the files in stubs/halo, made when the class loads, so tests can rewrite
     * the config and delete the links list without touching the originals.
     */
    static final Path CONFIG_MAP = copyStubFile("configmap.json");
    static final Path LINKS = copyStubFile("links.json");

    /**
     * The doubled backslash leaves a JSON \n escape, so whiteList parses to two lines: example.net
     * and *.example.org.
     */
    static final String BASE_CONFIG = """
        {"baseConfig": {"themeStyle": "jumpGo", "broswerTitle": "安全中心",
            "defaultTmplConfig": {"staticBgImg": "/upload/bg.jpg"},
            "waveTmplConfig": {"colorValOne": "#123456", "colorValTwo": "#abcdef"},
            "enableSpLsd": true, "commentEnable": true, "commentNodeName": "#comment", "enableHyperLinkScan": true},
         "tipMsgConfig": {"normalTip": "即将离开本站", "downloadTip": "即将下载站外文件"},
         "whiteListConfig": {"whiteList": "example.net\\n*.example.org",
            "linkPluginConfig": {"enable": true, "excludeGroup": "link-group-ads"}}}
        """;

    final ObjectMapper objectMapper = new ObjectMapper();
    final HttpClient http = HttpClient.newHttpClient();

    @LocalServerPort
    int port;

    @Autowired
    LinkSecurityDetectPlugin plugin;

    @Autowired
    InMemorySchemeManager schemeManager;

    /**
     * Points the host's halo.config-map and halo.links properties at the temporary copies before
     * the context starts.
     */
    @DynamicPropertySource
    static void configMap(DynamicPropertyRegistry registry) {
        registry.add("halo.config-map", CONFIG_MAP::toString);
        registry.add("halo.links", LINKS::toString);
    }

    @Test
    void startRegistersLicenseInfoAndStopUnregistersIt() {
        Scheme scheme = schemeManager.get(LicenseInfo.class);
        // spec.license must be among the index specs recorded when the plugin's start registered
        // the scheme.
        assertThat(schemeManager.indexSpecs(scheme).contains("spec.license")).isTrue();

        // The test ends with start so the plugin is running again for later tests sharing this
        // context.
        plugin.stop();
        assertThat(schemeManager.fetch(scheme.groupVersionKind())).isEmpty();
        plugin.start();
        assertThat(schemeManager.fetch(scheme.groupVersionKind())).isPresent();
    }

    @Test
    void jumpPageShowsTheLinkInTheConfiguredStyle() throws Exception {
        // An empty change writes BASE_CONFIG unchanged, so the style is jumpGo.
        writeConfig(root -> { });
        // The page must show the configured title, the normal tip, the decoded target link and the
        // jumpGo background, but not the download tip.
        assertThat(get("/jumpGo?goUrl=" + encode("https://www.example.com/news")))
            .contains("<title>安全中心</title>", "即将离开本站", "href=\"https://www.example.com/news\"",
                "/upload/bg.jpg")
            .doesNotContain("即将下载站外文件");

        // With the wave style the page must use both configured colours and drop the jumpGo
        // background image.
        writeConfig(root -> root.withObject("/baseConfig").put("themeStyle", "wave"));
        assertThat(get("/jumpGo?goUrl=" + encode("https://www.example.com/news")))
            .contains("fill=\"#123456\"", "fill=\"#abcdef\"", "即将离开本站")
            .doesNotContain("/upload/bg.jpg");
    }

    @Test
    void downloadLinkShowsDownloadTipWithoutTheMarker() throws Exception {
        writeConfig(root -> { });
        // The marker follows the encoded target after a raw ?, so the decoded goUrl itself ends in
        // ?type=goDown; the page must still give the download tip and a link without the marker.
        assertThat(get("/jumpGo?goUrl=" + encode("https://files.example.com/tool.zip") + "?type=goDown"))
            .contains("即将下载站外文件", "href=\"https://files.example.com/tool.zip\"")
            .doesNotContain("goDown");
        // When the target has its own query the marker is &type=goDown, which arrives as a
        // separate type parameter; these are the two forms the post handler test expects
        // getDownloadUrlList to add.
        assertThat(get("/jumpGo?goUrl=" + encode("https://files.example.com/get?id=1") + "&type=goDown"))
            .contains("即将下载站外文件", "href=\"https://files.example.com/get?id=1\"")
            .doesNotContain("goDown");
    }

    @Test
    void settingsEndpointsAnswerTheConfigMap() throws Exception {
        writeConfig(root -> { });
        // The @ApiVersion controller is mounted under /apis/core.wenjing.xin/v1alpha1, and each
        // group comes back as JSON read from the config file.
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/base"))
            .contains("\"themeStyle\":\"jumpGo\"", "\"commentNodeName\":\"#comment\"");
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/tipMsg")).contains("即将下载站外文件");
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/whiteList"))
            .contains("\"excludeGroup\":\"link-group-ads\"");
        // curVersion must answer the bare version that the host's plugin context read from
        // plugin.yaml.
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/curVersion")).isEqualTo(plugin.getContext().getVersion());
    }

    @Test
    void tipMsgAndWhiteListFallBackToDefaults() throws Exception {
        // ObjectNode.remove with a collection drops both groups at once, leaving only baseConfig.
        writeConfig(root -> root.remove(List.of("tipMsgConfig", "whiteListConfig")));
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/tipMsg"))
            .contains(new Settings.TipMsgConfig().getNormalTip());
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/whiteList"))
            .isEqualTo("{\"whiteList\":\"\",\"linkPluginConfig\":{\"enable\":false,\"excludeGroup\":null}}");
    }

    @Test
    void whiteListIsCachedUntilRefreshed() throws Exception {
        writeConfig(root -> { });
        // Refreshing loads the current settings into the cache; the endpoint answers the literal
        // true.
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache")).isEqualTo("true");
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list"))
            .isEqualTo("[\"localhost\",\"friend.example.com\",\"example.net\",\"*.example.org\"]");

        // put returns the whiteListConfig node, so the second withObject reaches
        // /whiteListConfig/linkPluginConfig and turns the links source off.
        writeConfig(root -> root.withObject("/whiteListConfig").put("whiteList", "example.edu")
            .withObject("/linkPluginConfig").put("enable", false));
        // Before a refresh the old cached list, friend.example.com included, must still be served.
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list")).contains("friend.example.com");
        get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache");
        // After the refresh the disabled links source and the replaced manual list leave only
        // localhost and example.edu.
        assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list"))
            .isEqualTo("[\"localhost\",\"example.edu\"]");

        // 链接管理插件接口出错时，白名单仍有本站和手动设置的域名
        writeConfig(root -> root.withObject("/whiteListConfig").put("whiteList", "example.net"));
        // With the file gone the host's links endpoint fails to read it, yet the refresh must
        // still succeed with the site host and the manual entry.
        Files.delete(LINKS);
        try {
            assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache")).isEqualTo("true");
            assertThat(get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list"))
                .isEqualTo("[\"localhost\",\"example.net\"]");
        } finally {
            // The plain copy works because the target was deleted; finally restores the file for
            // later tests even when an assertion fails.
            Files.copy(Path.of("stubs/halo/links.json"), LINKS);
        }
    }

    @Test
    void postLinksStayAsWrittenWithoutALicence() throws Exception {
        writeConfig(root -> { });
        get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache");
        // No LicenseInfo exists because the host's extension client lists nothing, and post links
        // must then stay as written, outside ones included.
        assertThat(get("/archives/hello-world"))
            .contains("<a href=\"https://www.example.com/news\">", "<a href=\"https://files.example.com/tool.zip\">")
            .doesNotContain("/jumpGo");
    }

    @Test
    void singlePageOutsideLinksGoThroughJumpPage() throws Exception {
        writeConfig(root -> { });
        get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache");
        // Outside links must point at the jump page with the target encoded, opening in a new tab;
        // docs.example.org fits *.example.org, friend.example.com comes from the links file, and
        // the relative link is kept.
        assertThat(get("/pages/about")).contains(
            "<a href=\"/jumpGo?goUrl=https%3A%2F%2Fwww.example.com%2Fnews\" target=\"_blank\" "
                + "rel=\"noopener external nofollow noreferrer\">",
            "<a href=\"/jumpGo?goUrl=https%3A%2F%2Fads.example.com%2Fwelcome\"",
            "<a href=\"https://docs.example.org/guide\"",
            "<a href=\"https://friend.example.com/\"",
            "<a href=\"/archives/hello-world\"");
    }

    @Test
    void excludedPagesAndDisabledSinglePageDetectionKeepLinks() throws Exception {
        writeConfig(root -> { });
        get("/apis/core.wenjing.xin/v1alpha1/lsdConfig/refresh-whitelist-cache");
        // The links page must keep its outside link even with single-page detection on.
        assertThat(get("/pages/links")).contains("<a href=\"https://www.example.com/news\">");

        // With enableSpLsd false the about page keeps its links unchanged.
        writeConfig(root -> root.withObject("/baseConfig").put("enableSpLsd", false));
        assertThat(get("/pages/about")).contains("<a href=\"https://www.example.com/news\">").doesNotContain("/jumpGo");
    }

    @Test
    void commentScriptFollowsItsSwitch() throws Exception {
        // commentEnable controls the comment script and its call with the configured selector
        // #comment.
        assertHeadScript("commentEnable", "commentLink.js", "distinguishLink(\"#comment\")");
    }

    @Test
    void hyperlinkCardScriptFollowsItsSwitch() throws Exception {
        assertHeadScript("enableHyperLinkScan", "HyperlinkCardCompatible.js",
            "new hyperLinkCardScan(\"hyperlink-inline-card, hyperlink-card\")");
    }

    /**
     * With the switch on, the page head must load the versioned asset and make the call, and the
     * asset itself must be served; with it off, neither may appear.
     */
    private void assertHeadScript(String switchName, String script, String call) throws Exception {
        String src = "/plugins/link-security-detect/assets/static/" + script + "?v=" + plugin.getContext().getVersion();
        writeConfig(root -> { });
        assertThat(get("/pages/about")).contains("src=\"" + src + "\"", call);
        // The host serves static/ under this path, and the ?v= query does not change which file is
        // returned.
        assertThat(get(src)).isNotBlank();

        writeConfig(root -> root.withObject("/baseConfig").put(switchName, false));
        assertThat(get("/pages/about")).doesNotContain(script, call);
    }

    /**
     * Each call starts again from BASE_CONFIG, so changes never build up across calls; the file is
     * replaced before the next request reads it.
     */
    private void writeConfig(Consumer<ObjectNode> change) throws Exception {
        ObjectNode root = (ObjectNode) objectMapper.readTree(BASE_CONFIG);
        change.accept(root);
        objectMapper.writeValue(CONFIG_MAP.toFile(), root);
    }

    private String get(String path) throws Exception {
        HttpResponse<String> response = http.send(
            HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString());
        // Any other status fails the test with the path as description, so a missing page never
        // passes as empty text.
        assertThat(response.statusCode()).as(path).isEqualTo(200);
        return response.body();
    }

    private static String encode(String url) {
        // Form encoding turns : and / into %3A and %2F, matching the jump links expected on the
        // about page.
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * The source path is relative to the working directory; an IOException becomes
     * IllegalStateException and fails class initialisation.
     */
    private static Path copyStubFile(String name) {
        try {
            Path file = Files.createTempFile(name, null);
            file.toFile().deleteOnExit();
            // createTempFile has already made an empty file, hence REPLACE_EXISTING.
            return Files.copy(Path.of("stubs/halo", name), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
