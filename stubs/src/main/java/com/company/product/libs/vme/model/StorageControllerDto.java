// Stand-in for the VME client library's model of a storage controller of a server: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class StorageControllerDto {

    private Long id;
    private String name;
    private RefDto type;
    private Integer busNumber;
    private Integer maxDevices;
    private Integer reservedUnitNumber;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RefDto getType() {
        return type;
    }

    public Integer getBusNumber() {
        return busNumber;
    }

    public Integer getMaxDevices() {
        return maxDevices;
    }

    public Integer getReservedUnitNumber() {
        return reservedUnitNumber;
    }
}
