// Stand-in for the VME client library's model of the manager's list of groups: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class GroupsResponse {

    private List<GroupDto> groups;

    public List<GroupDto> getGroups() {
        return groups;
    }
}
