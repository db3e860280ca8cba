/* 链接卡片外链检测：点击白名单以外的链接卡片时，经 /jumpGo 在新标签页打开 */
(function () {
    var whiteList = [];
    var whiteListRequest;

    // 与 WhiteListUtil.whiteListCheck 一致：域名相等，或匹配 * 通配域名
    function isWhiteListHost(host) {
        return whiteList.some(function (domain) {
            var pattern = domain.split("*").map(function (part) {
                return part.replace(/[.+?^${}()|[\]\\]/g, "\\$&");
            }).join(".*");
            return new RegExp("^" + pattern + "$").test(host);
        });
    }

    window.hyperLinkCardScan = function (selector) {
        whiteListRequest = whiteListRequest || fetch("/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list")
            .then(function (res) { return res.ok ? res.json() : []; })
            .then(function (list) { whiteList = list || []; })
            .catch(function () {});
        document.querySelectorAll(selector).forEach(function (card) {
            if (card.dataset.lsdBound) {
                return;
            }
            card.dataset.lsdBound = "true";
            // 捕获阶段拦截，卡片自身的 href 属性保持不变
            card.addEventListener("click", function (event) {
                var url;
                try {
                    url = new URL(card.getAttribute("href"), location.href);
                } catch (e) {
                    return;
                }
                if (!/^https?:$/.test(url.protocol) || url.hostname === location.hostname
                    || isWhiteListHost(url.hostname)) {
                    return;
                }
                event.preventDefault();
                event.stopPropagation();
                window.open("/jumpGo?goUrl=" + encodeURIComponent(url.href), "_blank", "noopener");
            }, true);
        });
    };
})();
