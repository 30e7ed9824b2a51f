/*
 * Constant class standing in for an enum: the constructor is private, so only the three shared
 * instances exist. toString returns each one's code ("1", "0" or "-1"), and callers compare
 * instances by identity.
 */
package nets.websso.ssoclient.authcheck;

/**
 * <p>
 * SSO 가입여부  열거형
 * </p>
 * 
 */

public class SSOJoinOption
{
    private final String myName;

    /** SSO가입사용자  */
    public static final SSOJoinOption SSOJoin = new SSOJoinOption("1");

    /** SSO 미가입사용자  */
    public static final SSOJoinOption SSONoJoin = new SSOJoinOption("0");

    /** 사용불가  */
    public static final SSOJoinOption Invalid = new SSOJoinOption("-1");

    private SSOJoinOption(String name) {
        this.myName = name;
    }

    @Override
    public String toString() {
        return this.myName;
    }
}
