/*
 * Code and message pair with no setters, built directly or copied from a TPDResponseStatus.
 */
package tech.velreto.tpdirect.dto;

import tech.velreto.tpdirect.constant.TPDResponseStatus;

public class TPDResultDto
{

    private Integer code;

    private String message;

    /**
     * Copies the unformatted template, so any %s placeholder stays in the message.
     */
    public static TPDResultDto fromStatus(TPDResponseStatus status){
        return new TPDResultDto(status.getCode(),status.getMessage());
    }

    public String getMessage() {
        return message;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Only code 0 counts as success; a null code throws NullPointerException when unboxed.
     */
    public Boolean isSuccess(){
        return code.intValue() == 0;
    }

    public TPDResultDto(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}
