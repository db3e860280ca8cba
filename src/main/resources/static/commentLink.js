/* 评论区外链检测：评论中白名单以外的站外链接改为经 /jumpGo 跳转 */
(function () {
    var whiteListRequest;

    // 白名单只请求一次
    function loadWhiteList() {
        if (!whiteListRequest) {
            whiteListRequest = fetch("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list")
                .then(function (res) { return res.ok ? res.json() : []; })
                .catch(function () { return []; });
        }
        return whiteListRequest;
    }

    // 与 WhiteListUtil.whiteListCheck 一致：域名相等，或匹配 * 通配域名
    function inWhiteList(host, whiteList) {
        return (whiteList || []).some(function (domain) {
            var pattern = domain.split("*").map(function (part) {
                return part.replace(/[.+?^${}()|[\]\\]/g, "\\$&");
            }).join(".*");
            return new RegExp("^" + pattern + "$").test(host);
        });
    }

    function rewriteLinks(root, whiteList) {
        root.querySelectorAll("a[href]").forEach(function (link) {
            var url;
            try {
                url = new URL(link.getAttribute("href"), location.href);
            } catch (e) {
                return;
            }
            // 相对链接、本站链接、非 http(s) 链接和白名单域名保持不变
            if (!/^https?:$/.test(url.protocol) || url.hostname === location.hostname
                || inWhiteList(url.hostname, whiteList)) {
                return;
            }
            link.setAttribute("href", "/jumpGo?goUrl=" + encodeURIComponent(link.href));
            link.setAttribute("target", "_blank");
            link.setAttribute("rel", "noopener external nofollow noreferrer");
        });
        // 评论组件常把内容放在 shadow root 中
        root.querySelectorAll("*").forEach(function (element) {
            if (element.shadowRoot) {
                watch(element.shadowRoot, whiteList);
            }
        });
    }

    var watched = new WeakSet();

    // 处理现有链接，并监听之后加入的评论
    function watch(root, whiteList) {
        rewriteLinks(root, whiteList);
        if (watched.has(root)) {
            return;
        }
        watched.add(root);
        new MutationObserver(function () {
            rewriteLinks(root, whiteList);
        }).observe(root, { childList: true, subtree: true });
    }

    window.distinguishLink = function (selector) {
        loadWhiteList().then(function (whiteList) {
            document.querySelectorAll(selector).forEach(function (node) {
                watch(node, whiteList);
            });
        });
    };
})();
