package nets.websso.ssoclient.authcheck;

/**
 * <p>
 * 로그아웃타입  열거형
 * </p>
 * 
 */

public class LogoutType
{
    /**
     * Fixed name returned by toString; instances are compared by identity, as only the three
     * constants exist.
     */
    private final String myName;

    /** 전체 로그아웃. SSO서버 세션 종료 */
    public static final LogoutType AllLogout = new LogoutType("AllLogout");

    /** 특정 업체만 로그아웃. */
    public static final LogoutType SiteLogout = new LogoutType("SiteLogout");

    /** 로그아웃 인증값이 유효하지 않다. */
    public static final LogoutType Invalid = new LogoutType("Invalid");

    /**
     * Private so the three constants are the only values.
     */
    private LogoutType(String name) {
        this.myName = name;
    }

    @Override
    public String toString() {
        return this.myName;
    }
}
