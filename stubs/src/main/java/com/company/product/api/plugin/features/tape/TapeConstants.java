// Stand-in for the product's tape constants: the enums of the tape models.
package com.company.product.api.plugin.features.tape;

public class TapeConstants {

    public enum TAPE_CARTRIDGE_COMPRESSION {
        DISABLED, HARDWARE_BASED, SOFTWARE_BASED_FAST, SOFTWARE_BASED_MEDIUM, SOFTWARE_BASED_BEST
    }

    public enum TAPE_CARTRIDGE_CONTENT { SUPPORTED, UNSUPPORTED }

    public enum TAPE_CARTRIDGE_ACCESS_TYPE { RW, READ_ONLY }

    public enum IDENTITY_READ_OUTCOME { VERIFIED_ID, UNREADABLE }

    public enum SUPPORTED_CONTENT_STATE { EMPTY, NOT_EMPTY, FULL }
}
