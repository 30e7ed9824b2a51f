package nets.websso.ssoclient.authcheck;

/**
 * <p>Title: AuthCheck</p>
 */
public class ErrorCode {
  /**
   * Zero means success and login and credential failures are negative. The numbers have gaps, so a
   * new code must not reuse an existing value.
   */
  public static final int NO_ERR = 0;
  public static final int ERR_NO_SUCH_ID = -1;
  public static final int ERR_WRONG_PASSWORD=-2;
  public static final int ERR_SERVER_BUSY = -3;
  public static final int ERR_NO_SUCH_PKIID = -5;
  public static final int ERR_UNIFY_AGREE_SITE = -7; //통합회원 약관동의 에러
  public static final int ERR_REQ_TIMEOUT = -8; //요청시간지남
  public static final int ERR_IP_NOT_MATCH = -12; //로그인한 IP하고 달라서.
  public static final int ERR_LOGIN_TIMEOUT = -21;
  public static final int ERR_INVALID_CREDENTIAL = -22;
  public static final int ERR_ENCRYPTION = -23;
  public static final int ERR_DECRYPTION = -24;
  public static final int ERR_SITE_SETTING = -25;
  public static final int ERR_SERVER_CONNECT = -26;
  public static final int ERR_NO_PERMISSION = -27;
  public static final int ERR_VERIFY_BY_SERVER = -28;
  public static final int ERR_UNKNOWN = -29;
  public static final int ERR_NOT_AUTHENTICATION = -30;
  public static final int ERR_LOGIN_SESSION = -31; /* 데몬으로 부터의 응답 에러*/
  /**
   * Session codes are in the 470s and notify codes in the 100s, both positive, so testing for a
   * negative value misses them.
   */
  public static final int ERR_EXIST_LOGINSESSION = 470;  // Session ID 이 이미 등록
  public static final int ERR_INVALID_SESSION_LOGINIP = 471;
  public static final int ERR_SESSION_LASTPRIORITY = 473;

  //notify
  public static final int ERR_INVALID_SSOPROVIDER_DOMAIN = 100; //SSO Provider domain 에러
  public static final int ERR_INVALID_NOTIFY_TYPE = 101; //notify type 에러
  public static final int ERR_REQUEST_SSOCONFIG = 102; //SSO config 에러

  public ErrorCode() {
  }
}
