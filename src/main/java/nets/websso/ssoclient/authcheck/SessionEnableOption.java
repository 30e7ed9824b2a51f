/*
 * Constant class standing in for an enum: the constructor is private, so only the three shared
 * instances exist. toString gives each code ("1", "0", "-1"), so code strings can be compared with
 * equals while the instances themselves are compared by identity.
 */
package nets.websso.ssoclient.authcheck;

/**
 * <p>
 * 세션사용여부  열거형
 * </p>
 * 
 */

public class SessionEnableOption
{
    private final String myName;

    /** 세션을 사용 */
    public static final SessionEnableOption SessionEnabled = new SessionEnableOption("1");

    /** 세션을 사용하지 않음 */
    public static final SessionEnableOption SessionDisabled = new SessionEnableOption("0");

    /** 세션사용불가 */
    public static final SessionEnableOption Invalid = new SessionEnableOption("-1");


    private SessionEnableOption(String name) {
        this.myName = name;
    }

    @Override
    public String toString() {
        return this.myName;
    }
}
