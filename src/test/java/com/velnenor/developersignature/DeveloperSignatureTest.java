/*
 * Checks DeveloperSignature.isDeveloperSigned against packages installed into Robolectric's shadow
 * package manager, one package per certificate, each carrying a single signature. Certificates
 * come from files the build writes into target/skins, so the test depends on that build step
 * having run.
 */
package com.velnenor.developersignature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Which signatures count as developer signed (this is what picks the analytics prefix). */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSignatureTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Installs a minimal package, with application info and exactly one signature, then asks the
     * checked method about it by name.
     */
    private boolean signedWith(String packageName, Signature signature) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(mContext.getPackageManager()).installPackage(info);
        return DeveloperSignature.isDeveloperSigned(mContext, packageName);
    }

    private boolean signedWithKey(String key) throws Exception {
        // The key name becomes both the package suffix and the certificate file name, so each key
        // gets a package of its own.
        return signedWith("com.velnenor." + key, new Signature(
                Files.readAllBytes(Paths.get("target/skins/" + key + ".cer"))));
    }

    @Test
    public void knownDebugNamedAndShortLivedCertificatesCountAndReleaseCertificateDoesNot()
            throws Exception {
        // Takes a signature straight from the known list, so it counts without any certificate
        // rule.
        assertTrue(signedWith("com.velnenor.known", KnownDeveloperSignatures.SIGNATURES[1]));
        // keys made by keytool in the build: "CN=Skins_Debug_Signer, O=Velnenor", one that expires
        // in a year, and the sample packages' own, valid until after 2033
        assertTrue(signedWithKey("debug"));
        assertTrue(signedWithKey("short"));
        assertFalse(signedWithKey("skins"));
    }
}
