// Stand-in for the product's "collect NAS info" transporter call: the share whose content is collected.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;

public class CollectNasInfoRequest extends FileShareHostInfo {
}
