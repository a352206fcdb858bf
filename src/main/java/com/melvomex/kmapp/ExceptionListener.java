/*
 * Runs as a background thread that copies matching device log lines into per-day files, and serves
 * the plugin's pack, checkerror, reset and clean requests. run first looks up this app's process
 * id through ps. Every three minutes it then dumps logcat and appends lines containing the filter
 * text, plus the PID once known, to logDir/yyyy-MM/yyyy-MM-dd.log. It sets m_HasError whenever it
 * writes a line, then clears logcat. getErrorFilePath zips system information with recent month
 * folders, and removeLog deletes old ones; both select folders by string comparison of the yyyy-MM
 * names. m_HasError is written by this thread and read or cleared by the plugin's calling thread.
 */
package com.melvomex.kmapp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.LOG;

public class ExceptionListener extends Thread {
    /**
     * Set when a log directory cannot be created; readable through initFailure.
     */
    private boolean m_InitFail;
    /**
     * Becomes true when a captured line is written; only resetErrorFlag sets it back to false.
     */
    private boolean m_HasError;
    private String m_LogDirPath;
    private String m_ZipDirPath;
    /**
     * PID text taken from ps output. It stays empty if no ps line matches, and run then filters
     * logcat lines by text alone.
     */
    private String m_ProcessID;
    /**
     * Names month folders. Year comes first and the month is zero-padded, so plain string order of
     * folder names equals date order; month 09 sorts before month 10 of the same year.
     */
    private DateFormat m_StorageFormat;
    private String m_bundleId = "com.melvomex.kmapp";

    public ExceptionListener() {
        super();
        m_InitFail = false;
        m_HasError = false;

        // Both directories sit under the external storage root. run creates the log directory, and
        // getErrorFilePath creates the zip directory when needed.
        m_LogDirPath = Environment.getExternalStorageDirectory().getPath() + "/tcc/app/log";
        m_ZipDirPath = Environment.getExternalStorageDirectory().getPath() + "/tcc/app/zip";
        m_ProcessID = "";

        m_StorageFormat = new SimpleDateFormat("yyyy-MM");
    }

    public boolean hasErrorLog() {
        return m_HasError;
    }

    public boolean initFailure() {
        return m_InitFail;
    }

    public void run() {
        super.run();

        File logDir = new File(m_LogDirPath);

        // check if the directory for logs is exist. If not, make a new one.
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                m_InitFail = true;
                LOG.e(m_bundleId, "System error. Can't create the directory for log. logPath: " + m_LogDirPath);

                return; // Quit the thread
            }
        }

        try {
            // ps output is scanned for the first line mentioning the package name. Its second
            // whitespace-separated column is taken as the PID, matching the usual ps layout of
            // USER then PID.
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader processBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            String[] processInfo;
            while ((line = processBufferedReader.readLine()) != null) {
                if (!line.toLowerCase().contains("com.melvomex.kmapp")) {
                    continue;
                }

                processInfo = line.split("\\s+");
                // A matching line with fewer than two columns holds no PID and is skipped, so the
                // scan goes on.
                if (processInfo.length < 2) {
                    continue;
                }

                m_ProcessID = processInfo[1];
                break;
            }
            processBufferedReader.close();
        } catch (IOException e) {
            // If ps cannot be run, the thread ends without capturing anything and without setting
            // m_InitFail.
            return; // Quit the thread
        }

        // fileDateComparator records which month the current folder belongs to; the loop compares
        // each pass's month against it.
        Date fileDate = new Date();
        Date currentDate = new Date();
        // Uses the same pattern as m_StorageFormat, so the comparator text and the folder name
        // always agree.
        DateFormat dateComparatorFormat = new SimpleDateFormat("yyyy-MM");
        String storagePath = m_StorageFormat.format(fileDate);
        String fileDateComparator = dateComparatorFormat.format(fileDate);
        File logFilePath = new File(logDir, storagePath);

        if (!logFilePath.exists()) {
            if (!logFilePath.mkdirs()) {
                m_InitFail = true;
                LOG.e(m_bundleId, "Unable create the directory of log file.");

                return; // Quit the thread
            }
        }

        while (true) {
            currentDate = new Date();
            String currentDateComparator = dateComparatorFormat.format(currentDate);

            // Only a later month switches folders. If the clock moves back, the existing folder
            // keeps being used.
            if (currentDateComparator.compareTo(fileDateComparator) > 0) {    // Check month is change
                fileDate = currentDate;
                fileDateComparator = dateComparatorFormat.format(fileDate);
                storagePath = m_StorageFormat.format(fileDate);
                logFilePath = new File(logDir, storagePath);

                if (!logFilePath.exists()) {
                    if (!logFilePath.mkdirs()) {
                        m_InitFail = true;
                        LOG.e(m_bundleId, "Unable create the directory of log file.");

                        // Breaking out of the loop ends the thread, so nothing more is captured
                        // after a month folder fails to be created.
                        break; // Quit the thread
                    }
                }
            }

            PrintWriter logWriter = null;

            try {
                Process process = Runtime.getRuntime().exec("logcat -v time -s -d *:I");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                DateFormat logNameFormat = new SimpleDateFormat("yyyy-MM-dd'.log'");
                // The day in the name comes from currentDate, so each day of the month folder gets
                // its own file.
                File logFile = new File(logFilePath, logNameFormat.format(currentDate));

                // Opened in append mode, so each three-minute pass adds to the day's file instead
                // of replacing it.
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));

                String line = "";
                // Without a PID, every line containing the tag text is kept. With a PID, a line
                // must also carry it as its "(pid):" field.
                if (m_ProcessID.isEmpty()) {
                    // Just in case the process does not exist.
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.toLowerCase().contains("tcc.apps.wdp.np")) {
                            logWriter.println(line);
                            // Any written line sets the flag, whatever its priority, so checkerror
                            // turns true after the first match.
                            m_HasError = true;
                        }
                    }
                } else {
                    while ((line = bufferedReader.readLine()) != null) {
                        // The PID must sit inside parentheses, optionally after spaces, followed
                        // by a colon. With PID 1234, "( 1234):" matches, but "(51234):" does not,
                        // because only spaces may precede the digits.
                        if (line.matches(".*\\(\\s*" + m_ProcessID + "\\):.*") && line.toLowerCase().contains("tcc.apps.wdp.np")) {
                            logWriter.println(line);
                            m_HasError = true;
                        }
                    }
                }

                bufferedReader.close();
                process.destroy();

                // Clearing the whole buffer stops the next dump from copying the same lines again.
                // waitFor makes the clear finish before the writer is closed and the sleep starts.
                Process clearProcess = Runtime.getRuntime().exec("logcat -c");
                clearProcess.waitFor();
                clearProcess.destroy();
            } catch (IOException | InterruptedException e) {
                // A failure only skips the rest of this pass; the loop carries on with the next
                // one.
                e.printStackTrace();
            } finally {
                if (logWriter != null) {
                    logWriter.close();
                }
            }

            try {
                // An interrupt here is only printed and the loop continues, so interrupting does
                // not stop the thread.
                sleep(180000);  // save device log every 3 min.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a zip named after today's date in the zip directory. It holds SystemInformation.txt
     * plus the log files from the recent month folders. Returns the zip path, or "" when the log
     * directory does not exist or the zip could not be written. A second call on the same day
     * overwrites that day's zip.
     */
    public String getErrorFilePath(Activity activity) {
        String filePath = "";
        File logDir = new File(m_LogDirPath);

        if (logDir.exists() && logDir.isDirectory()) {
            File zipDir = new File(m_ZipDirPath);
            if (!zipDir.exists()) {
                // The mkdirs result is not checked; if the folder still does not exist, opening
                // the zip stream throws and "" is returned.
                zipDir.mkdirs();
            }

            ArrayList<File> fileList = new ArrayList<File>();

            Date currentDate = new Date();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            File zipFile = new File(zipDir, dateFormat.format(currentDate) + ".zip");
            ZipOutputStream zipOutputStream = null;

            try {
                zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile.getPath()));
                String systemInfo = generateSystemInfo(activity);
                byte[] systemData = systemInfo.getBytes(Charset.forName("UTF-8"));

                ZipEntry systemEntry = new ZipEntry("SystemInformation.txt");
                zipOutputStream.putNextEntry(systemEntry);
                zipOutputStream.write(systemData, 0, systemData.length);
                zipOutputStream.closeEntry();

                byte[] byteBuffer = new byte[1024];
                int i = 0;

                // With a range of 2, the boundary is two months before now. Folders for that
                // month, the one after and the current month qualify, so at most three months of
                // files go in.
                extractFileListByWithinMonth(logDir, fileList, 2);
                for (File file : fileList) {
                    // Entries are stored flat under the bare file name; the month folder is not
                    // part of the entry path.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file.getAbsolutePath());
                        while ((i = fis.read(byteBuffer)) != -1) {
                            zipOutputStream.write(byteBuffer, 0, i);
                        }
                    } finally {
                        try {
                            fis.close();
                        } catch (Exception ignore) {
                        }
                    }
                    zipOutputStream.closeEntry();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return filePath;
            } catch (IOException e1) {
                e1.printStackTrace();
                return filePath;
            } finally {
                try {
                    // Runs on every path, including the early returns; any exception from flush or
                    // close is swallowed.
                    zipOutputStream.flush();
                    zipOutputStream.close();
                } catch (Exception e) {
                }
            }

            // Reached only when no IOException was thrown while writing entries.
            return zipFile.getPath();
        }

        return filePath;
    }

    private String generateSystemInfo(Activity activity) {
        // If the lookup throws, this empty PackageInfo is used, and its null fields print as
        // "null" in the text.
        PackageInfo packageInfo = new PackageInfo();

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String systemInfo = "App Version: " + packageInfo.versionName + "\nPackage Name: " + packageInfo.packageName
                + "\nAndroid Version: " + Build.VERSION.RELEASE
                + "\nDevice: " + Build.DEVICE
                + "\nHardware: " + Build.HARDWARE
                + "\nProduct: " + Build.PRODUCT
                + "\nSDK: " + Build.VERSION.SDK_INT
                + "\nModel: " + Build.MODEL + "\n";

        return systemInfo;
    }

    /**
     * Adds the plain files directly inside each month folder whose name is not older than
     * monthRange months before now. Loose files in rootNode and folders nested deeper are not
     * collected.
     */
    private void extractFileListByWithinMonth(File rootNode, ArrayList<File> fileList, int monthRange) {
        if (rootNode.isDirectory()) {
            Calendar boundaryCal = Calendar.getInstance();
            Date currentDate = new Date();
            boundaryCal.setTime(currentDate);
            boundaryCal.add(Calendar.MONTH, (monthRange * -1));

            String boundaryDate = m_StorageFormat.format(boundaryCal.getTime());
            File[] subFolderList = rootNode.listFiles();

            for (File subFolder : subFolderList) {
                if (subFolder.isDirectory()) {
                    // Compares names as text against the yyyy-MM boundary, so any folder name is
                    // accepted or rejected by plain string order.
                    if (subFolder.getName().compareTo(boundaryDate) >= 0) { // Is it within a range of month ?
                        File[] logFileList = subFolder.listFiles();
                        for (File logFile : logFileList) {
                            if (logFile.isFile()) {
                                fileList.add(logFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes children depth-first, then the path itself. It returns true only if every delete
     * attempted succeeded, and throws FileNotFoundException when the path is absent. Because &&
     * short-circuits, once one child fails the remaining siblings are not visited.
     */
    public boolean deleteRecursive(File path) throws FileNotFoundException {

        if (!path.exists()) throw new FileNotFoundException(path.getAbsolutePath());
        boolean ret = true;
        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                ret = ret && deleteRecursive(f);
            }
        }
        // The path itself is not deleted when any child failed.
        return ret && path.delete();

    }

    public void resetErrorFlag() {
        m_HasError = false;
    }

    /**
     * Returns the text "true" or "false" so it can go straight into the plugin's JSON message.
     */
    public String removeLog(int keepLogRangeInMonth) {
        File logDir = new File(m_LogDirPath);
        String removeSuccessful = "true";

        if (logDir.exists() && logDir.isDirectory()) {
            Calendar boundaryCal = Calendar.getInstance();
            Date currentDate = new Date();
            boundaryCal.setTime(currentDate);
            // With 6, the boundary is the month six before now. That month, the five after it and
            // the current month are kept, which is seven folders at most.
            boundaryCal.add(Calendar.MONTH, (keepLogRangeInMonth * -1));

            String boundaryDate = m_StorageFormat.format(boundaryCal.getTime());
            File[] subFolderList = logDir.listFiles();

            for (File subFolder : subFolderList) {
                if (subFolder.isDirectory()) {
                    // Only a FileNotFoundException turns the result to "false"; a false return
                    // from deleteRecursive leaves it "true".
                    if (subFolder.getName().compareTo(boundaryDate) < 0) {
                        try {
                            deleteRecursive(subFolder);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            removeSuccessful = "false";
                        }

                    }
                }
            }
        }
        return removeSuccessful;
    }

    /**
     * Appends one "dummy log content" line to a log file in each of the twenty month folders
     * before the current month, creating the folders as needed.
     */
    private void dummyLogData() {
        File logDir = new File(m_LogDirPath);

        if (logDir.exists() && logDir.isDirectory()) {
            // check if the directory for logs is exist. If not, make a new one.
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    m_InitFail = true;
                    LOG.e(m_bundleId, "System error. Can't create the directory for log. logPath: " + m_LogDirPath);
                    return;
                }
            }

            DateFormat logNameFormat = new SimpleDateFormat("yyyy-MM-dd'.log'");
            Calendar boundaryCal = Calendar.getInstance();
            Date currentDate = new Date();
            boundaryCal.setTime(currentDate);
            // The calendar steps back before each write, so months one to twenty before now are
            // filled and the current month is not. Stepping from day 31 into a 30-day month clamps
            // the day to 30, and later steps keep the clamped day.
            for (int i = 0; i < 20; i++) {
                boundaryCal.add(Calendar.MONTH, -1);
                String boundaryDate = m_StorageFormat.format(boundaryCal.getTime());
                File logFilePath = new File(logDir, boundaryDate);
                // If the folder exists or is created, the line is appended. If creating it fails,
                // nothing is written for that month or the ones before it.
                if (!logFilePath.exists() && !logFilePath.mkdirs()) {
                    LOG.e(m_bundleId, "Unable create the directory of log file.");
                    return;
                } else {
                    // The file name comes from the same calendar time as the folder, so each
                    // file's month matches its folder.
                    File logFile = new File(logFilePath, logNameFormat.format(boundaryCal.getTime()));
                    PrintWriter logWriter = null;

                    try {
                        logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                        logWriter.println("dummy log content");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (logWriter != null) {
                            logWriter.close();
                        }
                    }
                }
            }
        }
    }
}
