package xin.wenjing.linkSecurityDetect.service;

import reactor.core.publisher.Mono;

public interface LinkDetectResolve {

    Mono resolveWhiteList();

    Mono <Boolean> refreshWhiteListCache();
}
