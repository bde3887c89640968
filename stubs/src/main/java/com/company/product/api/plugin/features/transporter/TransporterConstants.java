// Stand-in for the product's transporter constants: the transporter's logging levels.
package com.company.product.api.plugin.features.transporter;

public class TransporterConstants {

    public enum LOGGING_LEVEL { ERROR, WARNING, INFO, DEBUG }
}
