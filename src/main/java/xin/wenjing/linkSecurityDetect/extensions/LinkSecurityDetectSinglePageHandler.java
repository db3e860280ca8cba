/*
 * Rewrites links in rendered single-page content so that outbound links go through the /jumpGo
 * page. handle takes the whitelist from the shared cache or starts its resolution without waiting
 * for it, then fetches baseConfig. Only when enableSpLsd is set and the page lacks a true
 * "isExcludeDetect" annotation does it parse the content with Jsoup and rewrite each selected
 * anchor. Unlike the post handler, it has no license gate and no download-link tagging: a
 * rewritten href is always /jumpGo?goUrl= plus the URL-encoded href.
 */
package xin.wenjing.linkSecurityDetect.extensions;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactiveSinglePageContentHandler;

import xin.wenjing.linkSecurityDetect.model.Settings;
import xin.wenjing.linkSecurityDetect.service.LinkDetectResolve;
import xin.wenjing.linkSecurityDetect.utils.DatasCacheUtil;
import xin.wenjing.linkSecurityDetect.utils.WhiteListUtil;

/**
 * @Description 【单页】外链替换
 */
@Component
public class LinkSecurityDetectSinglePageHandler implements ReactiveSinglePageContentHandler {
    
    private final ReactiveSettingFetcher reactiveSettingFetcher;

    private final LinkDetectResolve linkDetectResolve;

    /**
     * Shared across calls. The rewriting step reads it as it is at that moment, possibly before
     * the resolver below has emitted.
     */
    private List<String> globalWhiteList;
    
    public LinkSecurityDetectSinglePageHandler(ReactiveSettingFetcher reactiveSettingFetcher, LinkDetectResolve linkDetectResolve) {
        this.reactiveSettingFetcher = reactiveSettingFetcher;
        this.linkDetectResolve = linkDetectResolve;
    }

    @Override
    public Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent) {

        // Same key the post handler and the controller use, so all three share one cached list.
        String cacheKeyName = "WHITELIST_CACHE";

        // 1- 获取白名单缓存列表
        List<String> whiteListFromCache = DatasCacheUtil.getWhiteListFromCache(cacheKeyName);
        if (whiteListFromCache != null) {
            // 如果缓存中有白名单数据，则使用缓存中的数据
            globalWhiteList = whiteListFromCache;
         }else {
            // Not awaited. The cache is written with a 6-hour lifetime only when the resolver
            // emits.
            linkDetectResolve.resolveWhiteList().subscribe(whiteList -> {
                globalWhiteList = whiteList;
                DatasCacheUtil.setWhiteListCache(cacheKeyName,globalWhiteList, 6L, TimeUnit.HOURS);
            });
        }

        // defaultIfEmpty makes map run and return the page even when baseConfig is absent.
        return reactiveSettingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .defaultIfEmpty(new Settings.BaseConfig())
            .map(baseConfig -> {
                // 如果按要要记录给单页加外链标识符
                if (baseConfig.isEnableSpLsd()) {
                    // The content is parsed before the exclusion check, so an excluded page is
                    // parsed but left as it was.
                    String oldContent = singlePageContent.getContent();
                    // 2- 如果单页没有被排除检测，则进行检测
                    Document document = Jsoup.parse(oldContent);
                    SinglePage singlePage = singlePageContent.getSinglePage();
                    // Only the text "true", in any case, excludes the page; a missing annotation
                    // parses as false.
                    boolean isExclude = Boolean
                        .parseBoolean(singlePage.getMetadata().getAnnotations().get("isExcludeDetect"));
                    if (!isExclude) {
                        // Anchors with the social-share-icon or fancybox class are skipped
                        // entirely and keep their href, target and rel.
                        Elements aElements = document.select("a:not(.social-share-icon):not(.fancybox)");
                        aElements.forEach(aItem -> {
                            String hrefOrigin = aItem.attr("href");
                            String eleRel = aItem.attr("rel");
                            String regx = "^#.*";
                            // These entries are compared with rel, not with href.
                            String[] functionAtag = {"prev", "next", "category", "tag", "javascript:void(0);"};
                            // Every selected link opens in a new tab.
                            aItem.attr("target", "_blank");
                            // On any exception the stack trace is printed, and the link keeps its
                            // original href and rel while target stays _blank.
                            try {
                                // Encodes the whole href as one query value. For example, "a
                                // b?c=d" becomes "a+b%3Fc%3Dd".
                                String encodeHref = URLEncoder.encode(hrefOrigin, "UTF-8");

                                // With a non-empty rel, an in-page anchor (#...) or a rel equal to
                                // prev, next, category, tag or "javascript:void(0);" keeps the
                                // original href; without rel, only the whitelist keeps it.
                                if(!eleRel.isEmpty()){
                                    // The regex must match the whole href, so any href starting
                                    // with "#" counts as an in-page anchor.
                                    boolean excludeLinkStatus = hrefOrigin.matches(regx) || Arrays.asList(functionAtag).contains(eleRel);
                                    boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin,globalWhiteList);
                                    String resultHref = (excludeLinkStatus || isWhiteListUrl) ?
                                        hrefOrigin :
                                        "/jumpGo?goUrl=" + encodeHref;
                                    aItem.attr("href", resultHref);

                                }else {
                                    boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin,globalWhiteList);
                                    String resultHref= isWhiteListUrl ? hrefOrigin : "/jumpGo?goUrl=" + encodeHref;
                                    aItem.attr("href", resultHref);
                                }
                                // 最终进行a标签统一加rel标签
                                aItem.attr("rel", "noopener external nofollow noreferrer");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // Both raw and content get the body's inner HTML, without the wrappers
                        // Jsoup adds.
                        singlePageContent.setRaw(document.body().html());
                        // The content is written only inside the non-excluded branch, so excluded
                        // pages and disabled settings return the content untouched.
                        singlePageContent.setContent(document.body().html());
                    }

                }
                // The same context is returned whether or not it was changed.
                return singlePageContent;
            });
    }

}
