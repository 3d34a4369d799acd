/*
 * Streams a zip archive entry by entry into the unzip subfolder of the output folder, reusing one
 * 4 KB buffer for every file. unZip first finds the archive and prepares the folder. It then walks
 * the entries, and copy moves the bytes of each entry. The first entry whose resolved path leaves
 * the subfolder aborts the run with an IOException. Files already written stay on disk when a
 * later entry fails.
 */
package com.galvitia.c2c.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded zip file. Function.download_Zipfile saves the zip as
 * outputDir/zipName, makes outputDir/unzip and then opens outputDir/unzip/index.html, so:
 * zipName may be a full path, otherwise it is looked up inside outputDir, and the entries are
 * written under outputDir/unzip (created if missing), keeping their folder structure.
 */
public class UnzipAssets
{
    private static final String UNZIP_FOLDER = "unzip";

    public static void unZip(String zipName, String outputDir, boolean overwrite) throws IOException
    {
        if (zipName == null || outputDir == null)
        {
            throw new IOException("Zip name or output folder missing");
        }

        // A zipName that names an existing file is used as given; otherwise it is joined onto
        // outputDir, so "a.zip" with outputDir "/d" becomes "/d/a.zip".
        File zipFile = new File(zipName);

        if (!zipFile.isFile())
        {
            zipFile = new File(outputDir, zipName);
        }

        if (!zipFile.isFile())
        {
            throw new IOException("Zip file not found: " + zipFile.getAbsolutePath());
        }

        File targetDir = new File(outputDir, UNZIP_FOLDER);

        // A folder that already exists is reused as it is; the run fails only when it is absent
        // and mkdirs cannot create it.
        if (!targetDir.exists() && !targetDir.mkdirs())
        {
            throw new IOException("Cannot create folder: " + targetDir.getAbsolutePath());
        }

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));

        try
        {
            ZipEntry zipEntry;
            byte[] buffer = new byte[4096];
            // Canonical paths resolve ".." segments and symbolic links, so comparing them catches
            // an entry name such as "../x" that would land beside the unzip folder.
            String targetPath = targetDir.getCanonicalPath();

            while ((zipEntry = zis.getNextEntry()) != null)
            {
                File outFile = new File(targetDir, zipEntry.getName());
                String outPath = outFile.getCanonicalPath();

                // The separator suffix stops a sibling folder such as "unzip2" from passing as a
                // prefix of "unzip"; an entry that resolves to the folder itself is allowed.
                if (!outPath.equals(targetPath) && !outPath.startsWith(targetPath + File.separator))
                {
                    throw new IOException("Entry outside target folder: " + zipEntry.getName());
                }

                if (zipEntry.isDirectory())
                {
                    if (!outFile.exists() && !outFile.mkdirs())
                    {
                        throw new IOException("Cannot create folder: " + outFile.getAbsolutePath());
                    }
                }
                else
                {
                    // Parent folders are created here as well, because an archive may list a file
                    // without an earlier directory entry for its folder.
                    File parent = outFile.getParentFile();

                    if (parent != null && !parent.exists() && !parent.mkdirs())
                    {
                        throw new IOException("Cannot create folder: " + parent.getAbsolutePath());
                    }

                    // Without overwrite, an existing file is left untouched and this entry's bytes
                    // are skipped by closing it.
                    if (outFile.exists() && !overwrite)
                    {
                        zis.closeEntry();
                        continue;
                    }

                    OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

                    try
                    {
                        copy(zis, out, buffer);
                    }
                    finally
                    {
                        out.close();
                    }
                }

                zis.closeEntry();
            }
        }
        finally
        {
            zis.close();
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException
    {
        int len;

        // ZipInputStream.read returns -1 at the end of the current entry, not at the end of the
        // archive, so each call copies exactly one entry's bytes.
        while ((len = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, len);
        }
    }
}
