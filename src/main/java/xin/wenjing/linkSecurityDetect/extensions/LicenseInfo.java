/*
 * Declares the LicenseInfo extension type, stored under group core.wenjing.xin and version
 * v1alpha1, whose spec carries a single license string.
 */
package xin.wenjing.linkSecurityDetect.extensions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * @Description 插件授权信息模型
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.wenjing.xin", version = "v1alpha1", kind = "LicenseInfo",
    plural = "licenseinfos", singular = "licenseinfo")
public class LicenseInfo extends AbstractExtension {

    /**
     * Initialised so getSpec is never null on a new object.
     */
    private LicenseInfoSpec spec = new LicenseInfoSpec();

    @Data
    public static class LicenseInfoSpec {
        private String license;
    }
}
