/*
 * Checks how the post handler marks download links: the post's downloadUrlList annotation lists
 * comma-separated URLs, and an encoded link on that list gains a goDown marker while any other
 * link comes back unchanged.
 */
package xin.wenjing.linkSecurityDetect.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Metadata;
import run.halo.app.theme.ReactivePostContentHandler.PostContentContext;

class LinkSecurityDetectPostHandlerTest {

    @Test
    void downloadLinksGetTheGoDownMarker() {
        Post post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setAnnotations(Map.of("downloadUrlList",
            "https://files.example.com/tool.zip,https://files.example.com/get?id=1"));
        PostContentContext context = PostContentContext.builder().post(post).build();
        // Null collaborators suffice, as getDownloadUrlList here reads only the post in the
        // context.
        LinkSecurityDetectPostHandler handler = new LinkSecurityDetectPostHandler(null, null, null);

        // A URL without a query of its own gets ?type=goDown after the encoded link.
        assertEquals(encode("https://files.example.com/tool.zip") + "?type=goDown",
            handler.getDownloadUrlList(context, encode("https://files.example.com/tool.zip")));
        // With id=1 already in the URL the marker joins as &type=goDown, although the encoded
        // argument carries that ? as %3F.
        assertEquals(encode("https://files.example.com/get?id=1") + "&type=goDown",
            handler.getDownloadUrlList(context, encode("https://files.example.com/get?id=1")));
        assertEquals(encode("https://www.example.com/news"),
            handler.getDownloadUrlList(context, encode("https://www.example.com/news")));
    }

    private static String encode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }
}
