/*
 * Holds the device's backend account as one ORMLite-persisted row: identifiers, bearer token,
 * credentials, profile and bank data, milestone dates and an email-verified flag.
 * AndroidBackendTask reads this state to decide which steps run before a request. A null create
 * date triggers client creation, and a null register date or the email-changed flag triggers
 * registration. The GCM token decides whether one is sent, and the credentials flag gates login.
 * Four flags have no column, so they exist only in memory and in serialized copies.
 */
package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * No table name is given, so ORMLite derives it from the class name.
 */
@DatabaseTable
public class AndroidUser implements Serializable {

  /**
   * Fixed so serialized instances stay readable; changing it makes earlier serialized copies fail
   * to deserialize.
   */
  private static final long serialVersionUID = 9062642763131661915L;

  /**
   * These constants are the columnName values of the fields below, so editing one renames that
   * column in the schema.
   */
  public static final String C_ADVERTISER_ID = "androidAdvertiserId";
  public static final String C_DEVICE_ID = "deviceId";
  public static final String C_ANDROID_ID = "androidId";
  public static final String C_LAST_LOGIN_DATE = "lastLoginDate";
  public static final String C_BEARER_TOKEN = "bearerToken";
  public static final String C_NAME = "userName";
  public static final String C_EMAIL = "email";
  public static final String C_PASSWORD = "password";
  public static final String C_GENDER = "gender";
  public static final String C_ACCOUNT_NUMBER = "accountNumber";
  public static final String C_BANK_CODE = "bankCode";
  public static final String C_DAY_OF_BIRTH = "dayOfBirth";
  public static final String C_REGISTER_DATE = "registerDate";
  public static final String C_CREATE_DATE = "createDate";
  public static final String C_LAST_COMMUNICATION_DATE = "lastCommunicationDate";
  public static final String C_EMAIL_VERIFIED = "emailVerified";
  public static final String C_GOOGL_ACC_NAME = "googleAccountName";
  public static final String C_LOGIN_METHOD = "loginMethod";
  public static final String C_GCM_TOKEN = "gcmToken";
  /**
   * The stored column name differs from the field name cashPayoutEmail; refer to it through this
   * constant.
   */
  public static final String C_CASH_PAYOUT_EMAIL = "paypalEmail";
  public static final String C_UUID = "uuid";
  public static final String C_AFFILIATE_HASH = "affiliateHash";
  public static final String C_AFFILIATE_WITH = "affiliateWith";
  public static final String C_AFFILIATE_CHANNEL = "affiliateChannel";
  public static final String C_EMAIL_HASH = "emailHash";

  /**
   * Sentinel meaning no push token is known; AndroidBackendTask treats it like null and sends a
   * token before the requested task.
   */
  public static final String NO_GCM_REGID = "NO_GCM_REGID_FOUND";

  //Numeric fields

  @DatabaseField(columnName = "id", generatedId = true)
  private int id = -1;

  //String fields
  @DatabaseField(columnName = C_ADVERTISER_ID, unique = true)
  private String androidAdvertiserId;

  /**
   * Unique columns: a second row with the same non-null value is rejected by the database.
   */
  @DatabaseField(columnName = C_DEVICE_ID, unique = true)
  private String deviceId;

  @DatabaseField(columnName = C_ANDROID_ID, unique = true)
  private String androidId = "";

  /**
   * Starts empty rather than null because isLogin calls isEmpty on it; a null token would make
   * isLogin throw.
   */
  @DatabaseField(columnName = C_BEARER_TOKEN)
  private String bearerToken = "";

  @DatabaseField(columnName = C_NAME)
  private String name;

  @DatabaseField(columnName = C_EMAIL)
  private String email;

  @DatabaseField(columnName = C_PASSWORD)
  private String password;

  /**
   * ORMLite stores enums by name by default, so renaming a constant of Gender or LoginMethod
   * affects rows already saved.
   */
  @DatabaseField(columnName = C_GENDER)
  private Gender gender;

  @DatabaseField(columnName = C_ACCOUNT_NUMBER)
  private String accountNumber;

  @DatabaseField(columnName = C_BANK_CODE)
  private String bankCode;

  //dates
  @DatabaseField(columnName = C_LAST_LOGIN_DATE)
  private Date lastLoginDate;

  @DatabaseField(columnName = C_DAY_OF_BIRTH)
  private Date dayOfBirth;

  /**
   * Null until registration; isRegistrationDone, and so the task's register step, depends only on
   * this being non-null.
   */
  @DatabaseField(columnName = C_REGISTER_DATE)
  private Date registerDate;

  /**
   * Null until the client is created on the server; the task runs client creation while
   * isCreationDone sees null here.
   */
  @DatabaseField(columnName = C_CREATE_DATE)
  private Date createDate;

  @DatabaseField(columnName = C_LAST_COMMUNICATION_DATE)
  private Date lastCommunicationDate;

  //flags
  @DatabaseField(columnName = C_EMAIL_VERIFIED)
  private boolean emailVerified;

  /**
   * Not columns, so a row loaded from the database starts with all four false. While
   * loginAllowedWithCredentials is false, the task skips login and every request, and the response
   * gets onNeedsLogin. setPassword and any successful task result set it to true.
   */
  private boolean loginAllowedWithCredentials;
  private boolean sqlUpdateNeeded;
  private boolean emailChanged;
  private boolean passwordChanged;

  @DatabaseField(columnName = C_GOOGL_ACC_NAME)
  private String googleAccountName;

  @DatabaseField(columnName = C_LOGIN_METHOD)
  private LoginMethod loginMethod;

  @DatabaseField(columnName = C_GCM_TOKEN)
  private String gcmToken;

  @DatabaseField(columnName = C_CASH_PAYOUT_EMAIL)
  private String cashPayoutEmail;

  @DatabaseField(columnName = C_UUID)
  private String uuid;

  @DatabaseField(columnName = C_AFFILIATE_HASH)
  private String affiliateHash;

  @DatabaseField(columnName = C_AFFILIATE_WITH)
  private String affiliateWith;

  @DatabaseField(columnName = C_AFFILIATE_CHANNEL)
  private String affiliateChannel;

  @DatabaseField(columnName = C_EMAIL_HASH)
  private String emailHash;

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, the window isLogin accepts.
   */
  private static final long TOKEN_EXPIRED = 86400000;//1 Tag in Millisekunden

  public String getAccountNumber() {
    return this.accountNumber;
  }

  public void setAccountNumber(String account) {
    this.accountNumber = account;
  }

  public String getBankCode() {
    return this.bankCode;
  }

  public void setBankCode(String bank) {
    this.bankCode = bank;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean getEmailVerified() {
    return emailVerified;
  }

  public void setEmailVerified(boolean emailVerified) {
    this.emailVerified = emailVerified;
  }

  public Date getDayOfBirth() {
    return dayOfBirth;
  }

  public void setDayOfBirth(Date birthday) {
    this.dayOfBirth = birthday;
  }

  /**
   * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. It
   * formats in the default time zone, so 5 March 1990 gives "1990-03-05", and a null birthday
   * makes format throw.
   */
  public String getDayOfBirthToString() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(this.dayOfBirth);
  }

  public Gender getGender() {
    return gender;
  }

  public void setGender(Gender gender) {
    this.gender = gender;
  }

  public boolean isRegistrationDone() {
    return this.registerDate != null;
  }

  public boolean isCreationDone() {
    return this.createDate != null;
  }

  public String getAndroidAdvertiserId() {
    return androidAdvertiserId;
  }

  public void setAndroidAdvertiserId(String androidAdvertiserId) {
    this.androidAdvertiserId = androidAdvertiserId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public Date getLastCommunicationDate() {
    return lastCommunicationDate;
  }

  public void setLastCommunicationDate(Date date) {
    this.lastCommunicationDate = date;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Credentials login is re-enabled on every call, even with an unchanged password.
   * passwordChanged is only raised, never cleared here: setting "a" twice raises it once. A first
   * call with null also raises it, because the stored value is null too.
   */
  public void setPassword(String password) {
    this.setLoginAllowedWithCredentials(true);
    //only set password if it has changed
    if (this.password == null || !this.password.equals(password)) {
      this.password = password;
      this.passwordChanged = true;
    }
  }

  /**
   * True only if the last login lies within one day of now in either direction and a token is
   * held. With token "t", a login 23 hours ago gives true, 25 hours ago gives false, and a null
   * login date gives false.
   */
  public boolean isLogin() {
    Date now = new Date();

    boolean lastLoggedInExists = false;
    if (lastLoginDate != null) {
      lastLoggedInExists = Math.abs(now.getTime() - lastLoginDate.getTime()) <= TOKEN_EXPIRED;
    }
    return lastLoggedInExists && !this.bearerToken.isEmpty();
  }

  public enum Gender {
    MALE, FEMALE;
  }

  public String getBearerToken() {
    return bearerToken;
  }

  public void setBearerToken(String bearerToken) {
    this.bearerToken = bearerToken;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getAndroidId() {
    return androidId;
  }

  public void setAndroidId(String androidId) {
    this.androidId = androidId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Date getRegisterDate() {
    return registerDate;
  }

  public void setRegisterDate(Date registerDate) {
    this.registerDate = registerDate;
  }

  public Date getLastLoginDate() {
    return lastLoginDate;
  }

  public void setLastLoginDate(Date lastLoginDate) {
    this.lastLoginDate = lastLoginDate;
  }

  /**
   * Each method carries a string resource for its label and a drawable for its icon; getName needs
   * a Context to resolve the label. The task uses GOOGLE and FACEBOOK to pick token login, and any
   * non-EMAIL method lets registration proceed without an email.
   */
  public enum LoginMethod {

    EMAIL(R.string.user_credentials_login_method_email, R.drawable.email_icon),FACEBOOK(R.string.user_credentials_login_method_facebook, R.drawable.facebook_icon),GOOGLE(R.string.user_credentials_login_method_google, R.drawable.google_icon);

    private int nameResId;
    private int imageResId;

    LoginMethod(int nameResId, int imageResId) {
      this.nameResId = nameResId;
      this.imageResId = imageResId;
    }

    public String getName(Context context) {
      return context.getString(nameResId);
    }

    public int getImageResourceId() {
      return imageResId;
    }
  }

  /**
   * Boxes the primitive flag; passing null to the setter throws on unboxing.
   */
  public Boolean isSqlUpdateNeeded() {
    return sqlUpdateNeeded;
  }

  public void setSqlUpdateNeeded(Boolean need) {
    this.sqlUpdateNeeded = need;
  }

  /**
   * Only setEmailChanged clears it; while it is true, the task re-runs registration before every
   * request.
   */
  public boolean emailChanged() {
    return emailChanged;
  }

  public boolean passwordChanged() {
    return passwordChanged;
  }

  public void setEmailChanged(boolean change) {
    this.emailChanged = change;
  }

  /**
   * Package-private, so only this package can clear the flag that setPassword raises.
   */
  void setPasswordChanged(boolean change) {
    this.passwordChanged = change;
  }

  public boolean isLoginAllowedWithCredentials() {
    return this.loginAllowedWithCredentials;
  }

  public void setLoginAllowedWithCredentials(boolean loginAllowedWithCredentials) {
    this.loginAllowedWithCredentials = loginAllowedWithCredentials;
  }

  public String getGoogleAccountName() {
    return googleAccountName;
  }

  public void setGoogleAccountName(String googleAccountName) {
    this.googleAccountName = googleAccountName;
  }

  public LoginMethod getLoginMethod() {
    return loginMethod;
  }

  public void setLoginMethod(LoginMethod loginMethod) {
    this.loginMethod = loginMethod;
  }

  /**
   * Null or NO_GCM_REGID makes the task send a token before the requested work.
   */
  public String getGcmToken() { return gcmToken; }

  public void setGcmToken(String token) {
    this.gcmToken = token;
  }

  public String getCashPayoutEmail() {
    return cashPayoutEmail;
  }

  public void setCashPayoutEmail(String cashPayoutEmail) {
    this.cashPayoutEmail = cashPayoutEmail;
  }

  public String getUUID() {
    return uuid;
  }

  public void setUUID(String uuid) {
    this.uuid = uuid;
  }

  public void setAffiliateHash(String affiliateHash) {
    this.affiliateHash = affiliateHash;
  }

  public String getAffiliateHash() {
    return this.affiliateHash;
  }

  public String getAffiliateWith() {
    return affiliateWith;
  }

  public void setAffiliateWith(String affiliateWith) {
    this.affiliateWith = affiliateWith;
  }

  public String getAffiliateChannel() {
    return affiliateChannel;
  }

  public void setAffiliateChannel(String affiliateChannel) {
    this.affiliateChannel = affiliateChannel;
  }

  public void setEmailHash(String emailHash) {
    this.emailHash = emailHash;
  }

  /**
   * Passed to onNeedsLogin when the task's result requires a fresh login.
   */
  public String getEmailHash() {
    return this.emailHash;
  }
}
