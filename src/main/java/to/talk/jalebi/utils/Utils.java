/*
 * Static helpers for checking form input, for logging that configuration can switch off, and for
 * ACRA crash reports. Others parse and build chat addresses of the form jid~service/resource, turn
 * streams into strings, make random ids, build the update-check URL, and join and split semicolon
 * lists. Log calls are queued to one background thread, so messages keep their call order and the
 * caller never waits on Android's Log.
 */
package to.talk.jalebi.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ErrorReporter;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.IConfiguration;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;

public class Utils {

	/**
	 * Read once when the class loads; the logging and error-reporting flags themselves are queried
	 * on each call.
	 */
	private static final IConfiguration mConfiguration = AppConfiguration.getConfig();

    public static class Validation {
        public static boolean isFieldEmpty(String text) {
            // A whitespace-only string counts as empty, and a null argument throws
            // NullPointerException.
            return text.trim().length() == 0;
        }

        public static boolean isEmailValid(String email) {
            // split drops trailing empty parts, so "a@" yields one element and "a@b@c" yields
            // three, and both are rejected.
            String[] array = email.split("@");
            String username = array[0];
            boolean valid = true;

            if (array.length == 2) {
                String domain = array[1];
                valid = isUserNameValid(username)
                        && isDomainValid(domain);
            }
            else{
                valid = false;
            }

            return valid;
        }
        
        public static boolean isUserNameValid(String emailUser){
            // Lower-casing first lets capitals pass; at least one letter, digit or one of . _ % +
            // - is required, so an empty name fails.
            return emailUser.toLowerCase().matches("[a-z0-9._%+-]+");
        }
        
        public static boolean isDomainValid(String emailDomain){
            // "mail.example.com" passes: labels are joined by a single "-" or ".", and the last
            // part is two or more letters. "ex--ample.com" and "example.c" both fail.
            return emailDomain != null
                    && emailDomain.trim().length() != 0
                    && emailDomain.toLowerCase()
                            .matches("[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z][a-z]+");
        }
    }

    public static final String SEPARATOR = ";";
    /**
     * One thread keeps log lines in call order and off the caller's thread.
     */
    private static final ExecutorService logger = Executors.newSingleThreadExecutor();
    private static final SecureRandom random = new SecureRandom();

    private Utils() {
    }

    public static void logV(final String logtag, final String log){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    Log.v(logtag, log);
                }
            };
            logger.execute(t);
        }
    }

    public static void logD(final String logtag, final String message){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    // Joining with "" makes a null message print as the text "null".
                    Log.d(logtag, "" + message);
                }
            };
            logger.execute(t);
        }
    }

    public static void logE(final String logtag, final Exception e){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    // The whole cause chain is written out as one string.
                    Log.e(logtag, getStackTrace(e));
                }
            };
            logger.execute(t);
        }
    }

    public static void logE(final String logtag, final String message){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    Log.e(logtag, "" + message);
                }
            };
            logger.execute(t);
        }
    }

    public static void logW(final String logtag, final String message){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    Log.w(logtag, "" + message);
                }
            };
            logger.execute(t);
        }
    }

    public static void logW(final String logtag, final String message, final Exception e){
        if (mConfiguration.loggingEnabled()) {
            Runnable t = new Runnable() {
                public void run() {
                    Log.w(logtag, message, e);
                }
            };
            logger.execute(t);
        }
    }

    public static void logFatal(final String logtag, final Exception e){
        if(mConfiguration.errorReportingEnabled()) {
            // Runs only when error reporting is enabled; the report is sent silently, without
            // interrupting the user.
            ErrorReporter.getInstance().handleSilentException(e);
            logE(logtag,e);
        }
    }

    private static String getStackTrace(Throwable th) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        Throwable cause = th;
        // Prints the throwable, then each cause in turn, into one buffer.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        final String stacktraceAsString = result.toString();
        printWriter.close();

        return stacktraceAsString;
    }

    public static String removeResource(String address) {
        return address.split("/")[0];
    }

    public static String getJid(String address) {
        return Utils.removeResource(address).split("~")[0];
    }

    public static ChatServiceType getServiceType(String address) {
        final String s = Utils.removeResource(address);
        // Without "~" the service is pp. Otherwise the text after "~" must exactly name a
        // ChatServiceType constant, or valueOf throws IllegalArgumentException.
        return !s.contains("~") ? ChatServiceType.pp : ChatServiceType.valueOf(s.split("~")[1]);
    }

    public static String getResource(String address) {
        // Returns null when there is no "/", or else the part between the first and second "/".
        return !address.contains("/") ? null : address.split("/")[1];
    }

    public boolean isDomainMissing(String email) {
        // "a" and "a@" give true, "a@b" gives false, and the empty string gives false.
        return !email.equals("") && email.split("@").length < 2;
    }

    public static String makeString(final InputStream payload) {
        final StringBuilder result = new StringBuilder();
        // Reads with an 8096-char buffer and the platform default charset; readLine strips each
        // line terminator, so "a\nb" becomes "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(payload), 8096);
        boolean eos = false;
        while (!eos) {
            try {
                final String line = br.readLine();
                if (line == null)
                    eos = true;
                else
                    result.append(line);
            } catch (IOException e) {
                // A read error ends the loop and returns whatever was read so far.
                eos = true;
            } catch (RuntimeException | Error e) {
                // close the reader before propagating unexpected failures
                try {
                    br.close();
                } catch (IOException e1) {
                    logD("Utils", "Could not close Buff stream in makeString");
                }
                // The same exception is rethrown unchanged once the reader has been closed.
                throw e;
            }
        }
        try {
            br.close();
        } catch (IOException e) {
            logD("Utils", "Could not close Buff stream in makeString");
        }
        return result.toString();
    }

    public static String removeTilde(final String str) {
        if (!str.contains("~")) {
            return str;
        }
        return str.split("~")[0];
    }

    public static String generateUniqueId() {
        // 130 random bits written in base 32 give at most 26 digits, or fewer when the leading
        // bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    public static String extractServiceType(String username) {
        // The name must contain "~", or indexing [1] throws ArrayIndexOutOfBoundsException.
        return username.split("~")[1];
    }

    public static String makeAddress(String jid, ChatServiceType type, String resource) {
        String address = makeTildaAwareJid(jid, type);
        if (null != resource) {
            address = address + "/" + resource;
        }
        return address;
    }

    public static String makeTildaAwareJid(String jid, ChatServiceType type) {
        String address;
        // pp addresses carry no suffix; any other type appends "~" and the enum's text.
        if (type.equals(ChatServiceType.pp)) {
            address = jid;
        } else {
            address = jid + "~" + type;
        }
        return address;
    }

    public static String makeAccountId(String jid, ChatServiceType type) {
        // Unlike makeTildaAwareJid, this appends the suffix even for pp.
        return jid + "~" + type;
    }

    public static String extractUsernameFromBareJid(String bareJid) {
        return bareJid.split("@")[0];
    }

    public String extractBareJidFromFullJid(String fullJid) {
        return fullJid.split("/")[0];
    }

    public static ChatMessage.Sender getOpposite(final ChatMessage.Sender sender) {
        // Any sender other than ME or YOU maps to UNKNOWN.
        return sender.equals(ChatMessage.Sender.ME) ?
                ChatMessage.Sender.YOU :
                sender.equals(ChatMessage.Sender.YOU) ?
                        ChatMessage.Sender.ME :
                        ChatMessage.Sender.UNKNOWN;
    }

    public static String createAccountList(Set<String> strings) {
        String accounts = "";
        for(String s : strings)
            accounts += s + ",";

        // Removes the trailing comma: {"a","b"} becomes "a,b" in set iteration order, and an empty
        // set gives "".
        return accounts.length() >0 ? accounts.substring(0,accounts.length()-1) : "";
    }

    public static void logFatal(final String logtag, final String message) {
        final Exception e = new Exception(message);
        // Unlike the Exception overload, this one and the next report whether or not error
        // reporting is enabled.
        ErrorReporter.getInstance().handleSilentException(e);
        logE(logtag,e);
    }

    public static void logFatal(final String logtag, final String error, String errorMetadata) {
        final Exception e = new Exception(error);
        ErrorReporter.getInstance().putCustomData("talkto_error_metadata", errorMetadata);
        ErrorReporter.getInstance().handleSilentException(e);
        // The metadata is attached only for this one report, then removed so it does not reach
        // later ones.
        ErrorReporter.getInstance().removeCustomData("talkto_error_metadata");
        logE(logtag,e);
    }


    public static String getServiceNameInSentenceCase(String serviceName) {
        // An empty name throws from substring(0,1).
        final String firstLetter = serviceName.substring(0,1).toUpperCase();
        return firstLetter + serviceName.substring(1);
    }
    
    public static void checkForUpdate(ICallback<ICustomHttpResponse, ICustomHttpResponse> updateCallback) {
        new HttpFactory().getAsyncHttpClient().get(buildUpdateUrl(AppConfiguration.getConfig()), updateCallback);
    }
    
    private static URI buildUpdateUrl(IConfiguration config) {
        String updateUrl = config.getUpdateUrl();
        // "1.2.3" becomes 123; a part that is not a digit throws NumberFormatException.
        int currentVersion = Integer.parseInt(config.getVersionNumber().replace(".", ""));
        String usergroup = config.getUserGroup();
        // The tag must contain "_", and the text after the first one is sent as the timestamp.
        String timestamp = config.getTag().split("_")[1];
        
        // Values go in without encoding, so a character that URI does not allow makes URI.create
        // throw IllegalArgumentException.
        URI url = URI.create(updateUrl
                + "?version=" + currentVersion
                + "&usergroup=" + usergroup
                + "&timestamp=" + timestamp);
        
        Utils.logD("Talkto_Update",updateUrl
                + "?version=" + currentVersion
                + "&usergroup=" + usergroup
                + "&timestamp=" + timestamp);
        return url;
    }
    
    public static String convertToSemiColonSeparatedString(Collection<String> list)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : list)
        {
            // Every item, the last included, is followed by ";": ["a","b"] gives "a;b;".
            stringBuilder.append(string).append(SEPARATOR);
        }

        return stringBuilder.toString();
    }

    public static List<String> createListFromSemiColonSeparatedString(String string)
    {
        List<String> list = new ArrayList<String>();
        if (string != null && string.length()>0)
            Collections.addAll(list, string.split(SEPARATOR));

        return list;
    }
}
