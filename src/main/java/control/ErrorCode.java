/*
 * Defines login and account error codes as shared constants. Each constant is registered by its
 * numeric value in codesByValue when it is constructed, so fromCode can map a number back to it.
 * Each constant carries a message, a fatal-action label and a fatal flag, and accountSuspended and
 * accountBlocked are built as retryable. The fluent setters attach a title, text, link text and
 * url to an instance, and getMessage returns attached text before it builds any code-specific
 * message.
 */
package control;

import java.util.Hashtable;

import text.LogMessage;
import text.StringUtils;
import l10n.AppStrings;

public class ErrorCode extends LoginFailureReason {
   /**
    * Must stay declared above every constant. Static initializers run in textual order and each
    * constructor call writes into this table, so declaring it lower would leave it null when the
    * first constant is built.
    */
   public static final Hashtable codesByValue = new Hashtable();
   public static final ErrorCode nseSslRequired = new ErrorCode(100, AppStrings.get(AppStrings.NSE_SSL_REQUIRED), "nse user requires ssl", true);
   public static final ErrorCode tstExpired = new ErrorCode(101, "", "TST expired", false);
   public static final ErrorCode invalidCredentials2 = new ErrorCode(1, AppStrings.get(AppStrings.INVALID_CREDENTIALS), "invalid username or pwd", true);
   /** The backend refused the login's credentials. */
   public static final ErrorCode LOGIN_FAILURE = invalidCredentials2;
   /** The authentication was given up (the login was aborted). */
   public static final ErrorCode AUTH_ABORTED = new ErrorCode(104, "", "auth aborted", false);
   /** The login needs a secure (SSL) connection. */
   public static final ErrorCode SSL_REQUIRED = nseSslRequired;
   /** The backend asks the client to connect again (the login flow logs out and reconnects). */
   public static final ErrorCode RECONNECT_REQUIRED = new ErrorCode(105, "", "reconnect required", false);
   /**
    * These finals are assigned in the static block at the end of the class, which runs after the
    * field initializers above it, so codesByValue already exists by then.
    */
   public static final ErrorCode prodPaperInvalidChoice;
   public static final ErrorCode noPaperMapping;
   public static final ErrorCode multiplePaperError;
   public static final ErrorCode paperTradingNotAllowed;
   public static final ErrorCode paperTradingNotAllowedSecond;
   public static final ErrorCode paperTradingNotAllowedThird;
   public static final ErrorCode prodInvalidForPaper;
   public static final ErrorCode unconfirmedEmail;
   public static final ErrorCode outOfResources;
   public static final ErrorCode accountSuspended;
   public static final ErrorCode accountBlocked;
   /**
    * Read by hasDetails and isRetryable. Among the constructors only the two-argument one sets it,
    * and among the constants only accountSuspended and accountBlocked are built that way.
    */
   public boolean retryable;
   public String linkText;
   public String url;

   public ErrorCode(int value, String message, String fatalActionType, boolean fatalAction) {
      this(value, message, fatalActionType, fatalAction, null);
   }

   /**
    * Builds an error with a null message, an empty action label and the fatal flag set, then
    * records whether it may be retried.
    */
   public ErrorCode(int value, boolean retryable) {
      this(value, null, "", true, null);
      this.retryable = retryable;
   }

   public ErrorCode(int value, String message, String fatalActionType, boolean fatalAction, String attr) {
      super(value, message, fatalActionType, fatalAction, attr);
      Integer integer = value;
      // the first instance created for a code stays registered
      if (!codesByValue.containsKey(integer)) {
         codesByValue.put(integer, this);
      }

   }

   /**
    * Returns null for a null code or for a code that no constructor has registered.
    */
   public static ErrorCode fromCode(Integer code) {
      return code != null && codesByValue.containsKey(code) ? (ErrorCode)codesByValue.get(code) : null;
   }

   /**
    * True only when the log message carries code 14, the code of prodPaperInvalidChoice; a null
    * message gives false.
    */
   public static boolean isInvalidChoice(LogMessage result) {
      if (result == null) {
         return false;
      } else {
         return result.getCode() == prodPaperInvalidChoice.getCode();
      }
   }

   /**
    * Also accepts code 20 (prodInvalidForPaper), so both 14 and 20 count as a paper restriction.
    */
   public static boolean isPaperRestricted(LogMessage result) {
      if (result == null) {
         return false;
      } else {
         return isInvalidChoice(result) || result.getCode() == prodInvalidForPaper.getCode();
      }
   }

   /**
    * Passes linkText as the attr argument of the superclass constructor. The copy keeps the base
    * code, which is already registered, so fromCode still returns the original. Example: a copy of
    * invalidCredentials2 has code 1, and fromCode(1) still gives invalidCredentials2.
    */
   public static ErrorCode withLinkText(ErrorCode base, String linkText) {
      return new ErrorCode(base.getCode(), base.getMessage(), base.getFatalActionType(), base.isFatalAction(), linkText);
   }

   /**
    * Text attached through text() wins over everything else. Otherwise code 15 gets a formatted
    * message, code 20 gets its placeholder replaced, and every other code falls back to the
    * superclass message.
    */
   @Override
   public String getMessage() {
      if (text != null) {
         return text;
      }
      if (this.getCode() == noPaperMapping.getCode()) {
         String url = this.getLink();
         String linkStart;
         String linkEnd;
         String delim;
         // With a link, the formatter receives an HTML line break, an anchor opening and a closing
         // tag; without one it receives a newline and two empty strings. The pieces are passed in
         // the order linkEnd, linkStart, delim.
         if (StringUtils.isNotEmpty(url)) {
            linkStart = "<a href=\"" + url + "\">";
            linkEnd = "<br/>";
            delim = "</a>";
         } else {
            linkStart = "";
            linkEnd = "\n";
            delim = "";
         }

         return AppStrings.format(AppStrings.NO_PAPER_MAPPING, linkEnd, linkStart, delim);
      } else {
         return this.getCode() == prodInvalidForPaper.getCode() ? AppStrings.replacePlaceholder(super.getMessage(), "${mobileTws}") : super.getMessage();
      }
   }

   /** The title and text that the login reply sends with a code that has no text of its own (the retryable ones). */
   public String title;
   public String text;

   /**
    * Answers true exactly when the instance was built retryable, as accountSuspended and
    * accountBlocked are.
    */
   public boolean hasDetails() {
      return retryable;
   }

   /**
    * These setters change this instance and return it. Called on a shared constant, the change is
    * seen by every later user of that constant.
    */
   public ErrorCode details(String title) {
      this.title = title;
      return this;
   }

   public ErrorCode text(String text) {
      this.text = text;
      return this;
   }

   public ErrorCode setLinkText(String linkText) {
      this.linkText = linkText;
      return this;
   }

   public String getLinkText() {
      return this.linkText;
   }

   public boolean isRetryable() {
      return this.retryable;
   }

   public ErrorCode setUrl(String url) {
      this.url = url;
      return this;
   }

   public String getUrl() {
      return this.url;
   }

   static {
      prodPaperInvalidChoice = new ErrorCode(14, AppStrings.get(AppStrings.PROD_PAPER_INVALID_CHOICE), "prod/paper invalid choice", true);
      noPaperMapping = new ErrorCode(15, AppStrings.get(AppStrings.NO_PAPER_MAPPING), "no paper mapping", true);
      multiplePaperError = new ErrorCode(16, AppStrings.get(AppStrings.MULTIPLE_PAPER_ERROR), "multiple paper error", true);
      paperTradingNotAllowed = new ErrorCode(17, AppStrings.get(AppStrings.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
      paperTradingNotAllowedSecond = new ErrorCode(18, AppStrings.get(AppStrings.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
      paperTradingNotAllowedThird = new ErrorCode(19, AppStrings.get(AppStrings.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
      prodInvalidForPaper = new ErrorCode(20, AppStrings.get(AppStrings.PROD_INVALID_FOR_PAPER), "prod is invalid for paper user", true);
      unconfirmedEmail = new ErrorCode(22, AppStrings.get(AppStrings.UNCONFIRMED_EMAIL), "unconfirmed email", true);
      // Like tstExpired, AUTH_ABORTED and RECONNECT_REQUIRED, this constant has an empty message
      // and is built non-fatal.
      outOfResources = new ErrorCode(200, "", "out of resources", false);
      accountSuspended = new ErrorCode(102, true);
      accountBlocked = new ErrorCode(103, true);
   }
}
