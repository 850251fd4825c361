package com.velnenor.developersignature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Utility class for checking if the signature of the application is a
 * "Developer signed" application. The Developer Signed status is defined
 * according to these criteria:
 * 
 * <ul>
 * <li>A hard coded list of known developer certificates</li>
 * <li>The Common Name of the subject matches one of the developer patterns</li>
 * <li>The certificate is not valid now, or is not valid on 2033/10/21</li>
 * </ul>
 * 
 */
public class DeveloperSignature {

    /**
     * matches() must cover the whole subject name, and each pattern needs a comma after the CN
     * value, so a CN at the end of the name never matches. For example, "CN=Android Debug,
     * O=Android, C=US" matches the first pattern. The second needs "Sony" followed later by "Test"
     * inside the CN, and only the first letter of each word may be either case.
     */
    private static final String[] DEVELOPER_REGEXP = {
            ".*CN=[^,]*[Dd]ebug[^,]*,.*",
            ".*CN=[^,]*[Ss]ony[^,]*[Tt]est[^,]*,.*"
    };

    private DeveloperSignature() {
        // Prevent instantiations of this class
    }

    /**
     * Check if an application with the specified package name is
     * a "Developer signed" application according to the
     * criteria defined in the class JavaDoc.
     *
     * @param context The application context to use for accessing resources.
     * @param packageName The packageName of the application to check the status of.
     * @return true if an application is "Developer Signed".
     * @throws NullPointerException if any of the parameters are null.
     * @throws PackageManager.NameNotFoundException if the application with the specified package name could not be found.
     */
    public static boolean isDeveloperSigned(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        if (context == null || packageName == null) {
            throw new NullPointerException("Parameters must not be null");
        }
        
        PackageManager pm = context.getPackageManager();
        // An unknown package throws NameNotFoundException to the caller, and GET_SIGNATURES is
        // what fills pi.signatures.
        PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        boolean developerSigned = false;
        // With no signatures the result stays false.
        if (pi.signatures != null && pi.signatures.length > 0) {
            // Check against a known list of certificates
            for (Signature s : pi.signatures) {
                if (s != null) {
                    // The exact-match list is tried first, and certificates are parsed only when
                    // no signature matched it.
                    for (Signature dcs : KnownDeveloperSignatures.SIGNATURES) {
                        if (dcs.equals(s)) {
                            developerSigned = true;
                            break;
                        }
                    }
                }
            }
            if (!developerSigned) {
                // Check certificates
                Calendar expiresAfter = Calendar.getInstance();
                // The date is in the default time zone, and set() leaves the milliseconds at their
                // current value, so the checked moment can shift by less than a day.
                expiresAfter.set(2033, Calendar.OCTOBER, 21, 00, 00, 00);
                // The loop stops at the first signature that qualifies, and later ones are not
                // parsed.
                for (int i = 0; !developerSigned && i < pi.signatures.length; i++) {
                    Signature sig = pi.signatures[i];
                    if (sig != null) {
                        // CertificateExpiredException and CertificateNotYetValidException extend
                        // CertificateException, so their catch blocks must stay before the general
                        // one. A signature that fails to parse is skipped and does not change the
                        // result.
                        try {
                            X509Certificate cert = (X509Certificate) CertificateFactory
                                    .getInstance("X.509").generateCertificate(
                                            new ByteArrayInputStream(sig.toByteArray()));
                            // A certificate that is not valid now, or not valid at expiresAfter,
                            // counts as developer signed. The subject name is checked only when it
                            // is valid at both moments.
                            cert.checkValidity();
                            // Checks if certificate is not valid at the specified date
                            cert.checkValidity(expiresAfter.getTime());

                            // Check common name up against the developer
                            // regular expression
                            String name = cert.getSubjectDN().getName();

                            for (String regexp : DEVELOPER_REGEXP) {
                                if (name.matches(regexp)) {
                                    developerSigned = true;
                                    break;
                                }
                            }
                        } catch (CertificateExpiredException e) {
                            // This is actually good since certificate is not valid
                            developerSigned = true;
                        } catch (CertificateNotYetValidException e) {
                            // This is also good since certificate is not valid
                            developerSigned = true;
                        } catch (CertificateException e) {
                            // Not possible to parse certificate
                        }
                    }
                }
            }
        }
        return developerSigned;
    }
}
