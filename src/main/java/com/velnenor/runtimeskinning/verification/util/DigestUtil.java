package com.velnenor.runtimeskinning.verification.util;

import android.content.pm.PackageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Constructs a list of filenames and digests to represent an APK file.
 */
public final class DigestUtil {
    /**
     * Attribute names are these plus "-Digest", e.g. "SHA-256-Digest" and "SHA1-Digest" as written
     * in MANIFEST.MF. This order sets the output order within each entry.
     */
    private static final String[] DIGEST_ALGORITHMS = {
            "SHA-512", "SHA-384", "SHA-256", "SHA1",
    };

    private DigestUtil() {
    }

    /**
     * Obtains the digests of every entry listed in the {@code MANIFEST.MF}
     * file inside the JAR (ZIP) package.
     *
     * @param pkg The package whose digests will be read.
     * @return A list of the digests in the format
     *         {@code "filename:base64digest"} for each algorithm found.
     * @throws IOException If the APK file could not be read, or an entry has
     *             no recognized digest.
     * @throws IllegalArgumentException If the package or app information is
     *             {@code null}.
     */
    @SuppressWarnings("resource")
    public static List<String> getDigests(PackageInfo pkg) throws IOException {
        if (pkg == null || pkg.applicationInfo == null) {
            throw new IllegalArgumentException();
        }

        List<String> digests = new ArrayList<String>();

        JarFile jarFile = new JarFile(pkg.applicationInfo.publicSourceDir);
        try {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                throw new IOException(pkg.packageName + " has no manifest");
            }

            // read the manifest entries directly and extract all recognized digests
            for (Map.Entry<String, Attributes> attr : manifest.getEntries().entrySet()) {
                String path = attr.getKey();

                // Every algorithm present is added. An entry with SHA-256 and SHA1 digests gives
                // two strings, the SHA-256 one first.
                int numberOfDigests = addAllDigests(path, attr.getValue(), digests);

                // One entry without any recognized digest fails the whole call, and no partial
                // list is returned.
                if (numberOfDigests == 0) {
                    throw new IOException(path + " in " + pkg.packageName + " has no valid digests");
                }
            }
        } finally {
            jarFile.close();
        }

        return digests;
    }

    private static int addAllDigests(String path, Attributes attrs, List<String> digests) {
        int numberOfDigests = 0;

        for (int i = 0; i < DIGEST_ALGORITHMS.length; i++) {
            String name = DIGEST_ALGORITHMS[i] + "-Digest";

            String digest = attrs.getValue(name);
            if (digest != null) {
                digests.add(path + ":" + digest);
                numberOfDigests++;
            }
        }

        return numberOfDigests;
    }
}
