package app.util;

/** What the messages to MapsActivity.handler mean. */
public class MessageCodes {
    /** obj: a command (%Act=…$) to send to the dispatch server. */
    public static final int SEND_DISPATCH = 101;
    /** obj: a Bundle of a history row, whose place becomes the pickup. */
    public static final int CALL_FROM_HISTORY = 102;
    public static final int JOB_CANCELED = 103;
    public static final int CAR_REACH = 104;
    public static final int REACH_DST = 105;
    public static final int SIP_MESSAGE = 106;
    public static final int SIP_MESSAGE_ADD = 107;
    /** obj: a decrypted frame (Act=…^…) that the dispatch server pushed. */
    public static final int SERVER_MESSAGE = 108;
}
