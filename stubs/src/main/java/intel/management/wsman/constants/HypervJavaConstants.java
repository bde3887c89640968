// Stand-in for the Hyper-V WS-Management client library's constants: the Hyper-V host versions.
package intel.management.wsman.constants;

public class HypervJavaConstants {

    /**
     * Oldest first. Each gives the build its hosts report and the highest VM configuration version
     * it runs.
     */
    public enum HYPERV_VERSION {
        V2012("6.2.9200", "4.0"),
        V2012R2("6.3.9600", "5.0"),
        V2016("10.0.14393", "8.0"),
        V2019("10.0.17763", "9.0"),
        V20H1("10.0.19041", "9.2"),
        V2022("10.0.20348", "10.0"),
        V2025("10.0.26100", "12.0");

        private final String build;
        private final String configVersion;

        HYPERV_VERSION(String build, String configVersion) {
            this.build = build;
            this.configVersion = configVersion;
        }

        public String getBuild() {
            return build;
        }

        public String getConfigVersion() {
            return configVersion;
        }
    }
}
