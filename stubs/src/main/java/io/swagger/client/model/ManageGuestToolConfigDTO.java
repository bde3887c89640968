// Stand-in for the Nutanix REST client's model ManageGuestToolConfigDTO: a VM's guest tools.
package io.swagger.client.model;

import java.util.Map;

public class ManageGuestToolConfigDTO {

    private Boolean enabled;
    private Map<String, Boolean> applications;

    public Boolean getEnabled() { return enabled; }
    public ManageGuestToolConfigDTO setEnabled(Boolean enabled) { this.enabled = enabled; return this; }
    public Map<String, Boolean> getApplications() { return applications; }
    public void setApplications(Map<String, Boolean> applications) { this.applications = applications; }
}
