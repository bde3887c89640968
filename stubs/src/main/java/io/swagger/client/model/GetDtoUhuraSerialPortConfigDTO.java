// Stand-in for the Nutanix REST client's model GetDtoUhuraSerialPortConfigDTO: a VM's serial port.
package io.swagger.client.model;

public class GetDtoUhuraSerialPortConfigDTO {

    public enum TypeEnum {
        SERVER, NULL
    }

    private Integer index;
    private TypeEnum type;

    public Integer getIndex() { return index; }
    public GetDtoUhuraSerialPortConfigDTO index(Integer index) { this.index = index; return this; }
    public TypeEnum getType() { return type; }
    public GetDtoUhuraSerialPortConfigDTO type(TypeEnum type) { this.type = type; return this; }
}
