/*
 * Result codes paired with English message templates. TPDResultDto.fromStatus copies a constant's
 * code and raw template, and the exception entries leave a %s slot for formatMessage.
 */
package tech.velreto.tpdirect.constant;

public enum TPDResponseStatus
{
    /**
     * 成功
     */
    SUCCESS(0, "Success"),
    /**
     * 憑證 http status code
     */
    CERTIFICATE_POST_SERVER_FAILED(1001, "Certificate server connection exception (http status code: {%s})"),
    /**
     * 出現錯誤 與server端連線發生問題
     */
    CERTIFICATE_POST_SERVER_LOCAL_EXCEPTION(1002, "Certificate local connection exception (exception message: {%s})"),
    /**
     * 出現錯誤 與server取得憑證錯誤
     */
    CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT(1003, "Certificate data error"),
    /**
     * 未知錯誤
     */
    UNKNOWN_ERROR(915, "Unknown error");


    private String message;

    private  Integer code;


    public String getMessage() {
        return message;
    }

    /**
     * Fills the template with String.format, so
     * CERTIFICATE_POST_SERVER_FAILED.formatMessage("500") gives "...(http status code: {500})".
     * Templates without %s, like SUCCESS, ignore arg and come back unchanged.
     */
    public String formatMessage(String arg){
        return String.format(this.message,arg);
    }

    public Integer getCode() {
        return code;
    }

    TPDResponseStatus(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}
