/*
 * Reports, through the extension client, whether stored license records carry a license value. It
 * lists every LicenseInfo whose spec.license is not the empty string, sorted by metadata.name.
 * Each listed record is mapped to one boolean.
 */
package xin.wenjing.linkSecurityDetect.utils;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;

import xin.wenjing.linkSecurityDetect.extensions.LicenseInfo;

@Component
@RequiredArgsConstructor
public class PluginLicenseUtil {

    private final ReactiveExtensionClient client;

    public Flux <Boolean> getLicenseInfo() {
        // 查询许可证不为空的授权信息
        ListOptions listOptions = new ListOptions();
        FieldSelector fieldSelector = FieldSelector.of(QueryFactory.notEqual("spec.license", ""));
        listOptions.setFieldSelector(fieldSelector);
        Flux <LicenseInfo> licenseInfoFlux = client.listAll(LicenseInfo.class, listOptions, Sort.by(Sort.Order.asc("metadata.name")));

        return licenseInfoFlux.flatMap(licenseInfo -> {
            // The query already filters out empty licenses, so matched records yield true. When
            // nothing matches, the Flux completes empty instead of emitting false.
            if (licenseInfo == null || licenseInfo.getSpec().getLicense().equals("")) {
                return Flux.just(false);
            } else {
                return Flux.just(true);
            }
        });
    }

}
