/*
 * Checks the wildcard matcher and WhiteListUtil.whiteListCheck on listed, wildcard, unlisted and
 * host-less links.
 */
package xin.wenjing.linkSecurityDetect.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WhiteListUtilTest {

    @Test
    void wildcardDomainMatchesTheWholeHost() {
        assertTrue(UrlHandlerUtil.isMatchedWildcardDomain("*.example.com", "a.example.com"));
        assertTrue(UrlHandlerUtil.isMatchedWildcardDomain("*.example.com", "a.b.example.com"));
        // The pattern needs a dot before example.com, so the bare domain is not covered.
        assertFalse(UrlHandlerUtil.isMatchedWildcardDomain("*.example.com", "example.com"));
        assertFalse(UrlHandlerUtil.isMatchedWildcardDomain("*.example.com", "badexample.com"));
        // Matching spans the whole host, so a matching front part followed by another domain does
        // not count.
        assertFalse(UrlHandlerUtil.isMatchedWildcardDomain("*.example.com", "a.example.com.evil.net"));
    }

    @Test
    void whiteListCheckKeepsListedWildcardAndHostlessLinks() {
        List<String> whiteList = List.of("example.net", "*.example.org");
        // Port, path and query don't affect the check against example.net.
        assertTrue(WhiteListUtil.whiteListCheck("https://example.net:8443/a?b=1", whiteList));
        assertTrue(WhiteListUtil.whiteListCheck("https://docs.example.org/guide", whiteList));
        assertFalse(WhiteListUtil.whiteListCheck("https://www.example.com/news", whiteList));
        // An exact entry must equal the host, so example.net.evil.com is not allowed.
        assertFalse(WhiteListUtil.whiteListCheck("https://example.net.evil.com/", whiteList));
        // A relative link has no host and must pass.
        assertTrue(WhiteListUtil.whiteListCheck("/archives/hello-world", whiteList));
    }
}
