/*
 * Rewrites links in rendered post content so that outbound links go through the /jumpGo page.
 * handle starts a license check and, when the cache has no whitelist, a whitelist resolution;
 * neither is awaited, and each writes its result into an instance field. It then fetches
 * baseConfig, parses the content with Jsoup and handles each selected anchor. It sets
 * target=_blank, keeps the href or replaces it with /jumpGo?goUrl= plus the URL-encoded href
 * (getDownloadUrlList may tag download links), and sets a fixed rel. The rewriting step reads
 * authStatus and globalWhiteList as they are at that moment, which may be values left by an
 * earlier call.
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

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactivePostContentHandler;

import xin.wenjing.linkSecurityDetect.model.Settings;
import xin.wenjing.linkSecurityDetect.service.LinkDetectResolve;
import xin.wenjing.linkSecurityDetect.utils.DatasCacheUtil;
import xin.wenjing.linkSecurityDetect.utils.PluginLicenseUtil;
import xin.wenjing.linkSecurityDetect.utils.WhiteListUtil;

/**
 * @Description 【文章】外链替换
 */
@Component
public class LinkSecurityDetectPostHandler implements ReactivePostContentHandler {
    
    private final ReactiveSettingFetcher reactiveSettingFetcher;

    private final LinkDetectResolve linkDetectResolve;

    /**
     * Shared across all calls. It is set from the cache or, on a miss, from the resolver
     * subscription when it emits.
     */
    private List<String> globalWhiteList;

    /**
     * Starts as false, so no link is rewritten until a license check has emitted true.
     */
    private boolean authStatus;

    private final PluginLicenseUtil pluginLicenseUtil;

    public LinkSecurityDetectPostHandler(ReactiveSettingFetcher reactiveSettingFetcher,
                                         LinkDetectResolve linkDetectResolve, 
                                         PluginLicenseUtil pluginLicenseUtil) {
        this.reactiveSettingFetcher = reactiveSettingFetcher;
        this.linkDetectResolve = linkDetectResolve;
        this.pluginLicenseUtil = pluginLicenseUtil;
    }

    @Override
    public Mono<PostContentContext> handle(PostContentContext postContent) {

        // Not waited on: the map step below can run before this emits.
        this.pluginLicenseUtil.getLicenseInfo().subscribe(licenseRes -> {
            this.authStatus = licenseRes;
        });

        // 1- 获取白名单缓存列表
        List<String> whitelistCache = DatasCacheUtil.getWhiteListFromCache("WHITELIST_CACHE");
        // Same "WHITELIST_CACHE" key as the controller and the single-page handler, so a list
        // resolved by any of them is reused here for 6 hours.
        if (whitelistCache != null) {
            // 如果缓存中有白名单数据，则使用缓存中的数据
            this.globalWhiteList = whitelistCache;
        }else {
            linkDetectResolve.resolveWhiteList().subscribe(whiteList -> {
                this.globalWhiteList= whiteList;
                DatasCacheUtil.setWhiteListCache("WHITELIST_CACHE",this.globalWhiteList,6L,TimeUnit.HOURS);
            });
        }

        // defaultIfEmpty supplies a value so that map always runs and the post is always returned,
        // even when the settings group is absent.
        return reactiveSettingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .defaultIfEmpty(new Settings.BaseConfig())
            .map(baseConfig -> {
                // 如果文章单独设置 则不进行外链检测
                boolean isExcludePost = Boolean.parseBoolean(postContent.getPost().getMetadata().getAnnotations().get("isExcludeDetect"));

                // The "isExcludeDetect" annotation excludes the post only when its text is "true",
                // in any case; a missing annotation parses as false.
                if(!isExcludePost && authStatus) {
                    String oldContent = postContent.getContent();
                    // 2- 如果文章没有被排除检测，则进行检测
                    Document document = Jsoup.parse(oldContent);
                    // Anchors with the social-share-icon or fancybox class are left out of the
                    // selection, so they keep their href, target and rel.
                    Elements aElements = document.select("a:not(.social-share-icon):not(.fancybox)");
                    aElements.forEach(aItem -> {
                        String hrefOrigin = aItem.attr("href");
                        String eleRel = aItem.attr("rel");
                        // 1- 判断标签是不是锚点或者是halo的功能标签
                        String regx = "^#.*";
                        // These values are compared with the anchor's rel, not its href.
                        String[] functionAtag = { "prev", "next", "category", "tag", "javascript:void(0);" };
                        // Every selected link opens in a new tab.
                        aItem.attr("target", "_blank");

                        // If encoding or a check throws, the stack trace is printed and the link
                        // keeps its href and rel; target is already set.
                        try {
                            // The whole href is encoded, so it fits as one query value. For
                            // example, "a b?c=d" becomes "a+b%3Fc%3Dd".
                            String encodeHref = URLEncoder.encode(hrefOrigin, "UTF-8");

                            // With a non-empty rel, an in-page anchor (#...) or a rel equal to prev,
                            // next, category, tag or "javascript:void(0);" keeps the original href;
                            // without rel, only the whitelist keeps it.
                            if(!eleRel.isEmpty()){
                                // matches() tests the whole string, so this is true for any href
                                // that starts with "#".
                                boolean excludeLinkStatus = hrefOrigin.matches(regx) || Arrays.asList(functionAtag).contains(eleRel);
                                // Receives the encoded href, so download entries are compared in
                                // encoded form.
                                String downOrNormalUrl = getDownloadUrlList(postContent, encodeHref);
                                boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin,globalWhiteList);

                                // A link is kept if either test holds; otherwise the possibly
                                // tagged, encoded URL goes after /jumpGo?goUrl=.
                                String resultHref = (excludeLinkStatus || isWhiteListUrl) ?
                                        hrefOrigin :
                                        "/jumpGo?goUrl=" + downOrNormalUrl;
                                aItem.attr("href", resultHref);

                            }else {
                                boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin,globalWhiteList);
                                String downOrNormalUrl = getDownloadUrlList(postContent, encodeHref);
                                String resultHref= isWhiteListUrl ? hrefOrigin : "/jumpGo?goUrl=" + downOrNormalUrl;
                                aItem.attr("href", resultHref);

                            }
                            // 最终进行a标签统一加rel标签
                            aItem.attr("rel", "noopener external nofollow noreferrer");

                        } catch (Exception e) {e.printStackTrace();}
                    });

                    // 修改post内容
                    postContent.setContent(document.body().html());
                    // Only the body's inner HTML is kept, without the html, head and body wrappers
                    // Jsoup adds around the fragment; both content and raw get it.
                    postContent.setRaw(document.body().html());
                }
                // The same context object is returned, changed in place when rewriting took place.
                return postContent;
            });
    }

    /**
     * 查询下载地址并替换
     *
     * @param postContent
     * @param detectUrl
     * @return
     */
    public String getDownloadUrlList(PostContentContext postContent, String detectUrl) {
        // 入参为 urlEncode 后的地址
        // 1- 不在下载列表中则原样返回， 2- ”xxx.xxx“ + ”?type=goDown“， 3- ”xxx.xxx“ + ”&type=goDown“;

        String downloadUrl = postContent.getPost().getMetadata().getAnnotations().get("downloadUrlList");
        // A missing or empty "downloadUrlList" annotation returns the encoded URL unchanged.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return detectUrl;
        } else {
            // Entries are split on commas without trimming. With "a.zip, b.zip", the second entry
            // keeps its leading space and encodes as "+b.zip", which differs from the encoded form
            // of an href "b.zip".
            String[] downloadUrlList = downloadUrl.split(",");
            String resolveUrl = "";
            try {
                for (int i = 0; i < downloadUrlList.length; i++) {
                    // Each entry is encoded the same way as the href, so equal URLs compare equal.
                    // When several entries match, the last one wins because the loop does not
                    // stop.
                    String encoderUrl = URLEncoder.encode(downloadUrlList[i], "UTF-8");
                    if (detectUrl.equals(encoderUrl)) {
                        // The test looks for "?" in the raw entry, but the suffix is added
                        // unencoded. The entry "f.zip" gives "f.zip?type=goDown", so the link
                        // becomes /jumpGo?goUrl=f.zip?type=goDown. The entry "f.zip?x=1" gives
                        // "f.zip%3Fx%3D1&type=goDown", so type becomes a separate query parameter
                        // of /jumpGo.
                        int charIndex= downloadUrlList[i].indexOf("?");
                        if (charIndex == -1) {
                            resolveUrl = encoderUrl + "?type=goDown";
                        } else {
                            resolveUrl = encoderUrl + "&type=goDown";
                        }
                    }
                }
             } catch (Exception e) {
                // If encoding throws, the loop stops and any match found before the error is kept.
                System.out.println(e.getMessage());
            }
            // An empty resolveUrl means no entry matched, and the encoded input is returned.
            return resolveUrl.isEmpty() ? detectUrl : resolveUrl;
        }

    }

}
