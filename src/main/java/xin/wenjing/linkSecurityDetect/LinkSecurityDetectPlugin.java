/*
 * Registers the LicenseInfo extension type with the scheme manager when the plugin starts and
 * removes it when the plugin stops. Registration adds one index named "spec.license", built from
 * each record's license string, so license records can be queried by that value. stop looks the
 * registered scheme up again by the LicenseInfo class and unregisters it, so the two calls work as
 * a pair.
 */
package xin.wenjing.linkSecurityDetect;

import java.util.Collections;

import org.springframework.stereotype.Component;

import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import xin.wenjing.linkSecurityDetect.extensions.LicenseInfo;

/**
 * @Description 插件启动时注册授权信息模型，停止时注销。
 */
@Component
public class LinkSecurityDetectPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public LinkSecurityDetectPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // 引入的授权信息索引标识
        schemeManager.register(LicenseInfo.class,
            indexSpecs -> {
                indexSpecs.add(new IndexSpec()
                    .setName("spec.license")
                    .setIndexFunc(IndexAttributeFactory.multiValueAttribute(LicenseInfo.class,
                        licenseInfo -> {
                            // Each record gives at most one index value, its license string; a
                            // record whose license is null returns null instead of a set.
                            String license = licenseInfo.getSpec().getLicense();
                            return license == null ? null : Collections.singleton(license);
                        })));
            });
    }

    @Override
    public void stop() {
        schemeManager.unregister(schemeManager.get(LicenseInfo.class));
    }
}
