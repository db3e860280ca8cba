/*
 * Contract for building the link whitelist and refreshing its cached copy.
 */
package xin.wenjing.linkSecurityDetect.service;

import java.util.List;

import reactor.core.publisher.Mono;

public interface LinkDetectResolve {

    Mono<List<String>> resolveWhiteList();

    Mono <Boolean> refreshWhiteListCache();
}
