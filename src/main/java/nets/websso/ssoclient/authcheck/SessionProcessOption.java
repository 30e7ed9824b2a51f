package nets.websso.ssoclient.authcheck;

/**
 * <p>
 * 세션처리옵션  열거형
 * </p>
 * 
 */

public class SessionProcessOption
{
    /**
     * Hex-style text code returned by toString; it is a string, not a parsed number.
     */
    private final String myName;

    /** 지정시간 이상 방치된 세션은 삭제 */
    public static final SessionProcessOption UnusedSession = new SessionProcessOption("0x1000");

    /** 가장 오래된 세션 삭제 */
    public static final SessionProcessOption FirstPriority = new SessionProcessOption("0x1001");

    /** 가장 최신의 세션 삭제 */
    public static final SessionProcessOption LastPriority = new SessionProcessOption("0x1002");

    /**
     * Private so only the three constants exist and identity comparison holds.
     */
    private SessionProcessOption(String name) {
        this.myName = name;
    }

    @Override
    public String toString() {
        return this.myName;
    }
}
