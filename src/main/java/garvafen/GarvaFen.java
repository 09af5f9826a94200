/*
 * Reads two comma-separated lists of VDF file names from system properties and seven positional
 * arguments, then finds which names exist in both a system and a local templates folder, once for
 * the plain folders and once for the "en" language folders. If nothing matches, the whole
 * temporary work area is deleted. Otherwise an OK/Cancel warning is built from a properties
 * bundle, with built-in English defaults, and the reply drives cleanup. On Cancel the work area is
 * removed and a marker file is written; on OK only the unmatched before/after reference copies are
 * deleted. The static settings must be assigned before construction, because the constructor
 * derives its paths from them.
 */
package garvafen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Detects VDF files that exist in both the system and the local template
 * directories, warns the user about them and cleans up the before/after
 * reference copies in the temporary work area.
 */

public class GarvaFen {

    /**
     * Each fragment starts with the platform separator so it can be appended straight onto a base
     * path; for example, a templates path "/ds/tmpl" plus this gives "/ds/tmpl/system".
     */
    static final String DIR_SYSTEM = File.separator + "system";
    static final String DIR_LOCAL = File.separator + "local";
    /**
     * The language folders always sit under "en", whatever the locale argument; the locale only
     * selects the properties file.
     */
    static final String DIR_EN_SYSTEM = File.separator + "en" + DIR_SYSTEM;
    static final String DIR_EN_LOCAL = File.separator + "en" + DIR_LOCAL;
    static final String DIR_SYSTEM_BEFORE = File.separator + "before" + DIR_SYSTEM;
    static final String DIR_SYSTEM_AFTER = File.separator + "after" + DIR_SYSTEM;
    static final String DIR_EN_SYSTEM_BEFORE = File.separator + "before" + DIR_EN_SYSTEM;
    static final String DIR_EN_SYSTEM_AFTER = File.separator + "after" + DIR_EN_SYSTEM;
    
    /**
     * showMessage shows dialogs only when debugLvl equals this exact, case-sensitive string.
     */
    static final String defDebugLvl = "DEBUG";
    /**
     * These statics are overwritten by main from the arguments before the constructor runs.
     */
    static String debugLvl = "INFO";
    static String dsHome = ".";
    static String locale = "en";
    static String tempWorkArea  = ".";
    static String amberTemplates = "";
    static String tempDir = "";
    static String cancelFile = "";

    /**
     * Overwritten on every localFilesFound call, so they hold the last folder pair that was
     * scanned.
     */
    private File systemFolder = null;
    private File localFolder = null;
    /**
     * Computed once in the constructor; later changes to the statics do not affect them.
     */
    private String amberTemplatesPath = "";
    private String tempWorkAreaPath = "";
    private String cancelFilePath = "";

    private void showMessage(String message, String title) {
        showMessage(message, title, JOptionPane.INFORMATION_MESSAGE) ;
    }
    
    /**
     * Outside DEBUG level every diagnostic dialog is suppressed, including IO error reports.
     */
    private void showMessage(String message, String title, int messageType) {
        if (debugLvl.equals(defDebugLvl)) {
            JOptionPane.showMessageDialog(null, message, title, messageType);                
        }
    }
    
    /**
     * Wraps the message in a text area so long file lists wrap at a width of 600.
     */
    private int reportLocalFound(String sTitle, String sMsg) {
        JTextArea textArea = new JTextArea();
        textArea.setText(sMsg);
        textArea.setSize(600, Short.MAX_VALUE);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        int reply = JOptionPane.showConfirmDialog(null, textArea,
                sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the window counts as Cancel, so callers only ever see OK_OPTION or
        // CANCEL_OPTION.
        return reply == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : reply;
    }
    
    /**
     * sysFiles governs the two system reference folders and langFiles the two "en" folders; in
     * each folder, files named in the list are kept.
     */
    void cleanupReference(ArrayList<String> sysFiles, ArrayList<String> langFiles, 
            int result) {
        if (result == JOptionPane.CANCEL_OPTION) {
            // Cancel discards the whole work area recursively; main also takes this path when no
            // files matched.
            deleteRefDir(new File(tempWorkAreaPath));
        } else {
            deleteReference(sysFiles, tempWorkAreaPath + DIR_SYSTEM_BEFORE);
            deleteReference(sysFiles, tempWorkAreaPath + DIR_SYSTEM_AFTER);
            deleteReference(langFiles, tempWorkAreaPath + DIR_EN_SYSTEM_BEFORE);
            deleteReference(langFiles, tempWorkAreaPath + DIR_EN_SYSTEM_AFTER);
        }
    }

    /**
     * Works depth-first, because File.delete fails on a non-empty directory. A missing directory
     * is a no-op, and delete results are ignored, so failures are silent.
     */
    void deleteRefDir(File dir) {
        if(dir.exists()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteRefDir(child);
                }
                child.delete();
            }
            dir.delete();
        }
    }
    
    /**
     * Matching is by exact file name; for example, with list [a.vdf] and folder contents a.vdf and
     * b.vdf, only b.vdf is deleted.
     */
    void deleteReference(ArrayList<String> fileList, String path) {
        File dir = new File(path);
        // A missing directory makes listFiles return null, so the loop throws; main's catch around
        // cleanupReference reports it.
        File[] files = dir.listFiles();
        System.out.println(dir.getAbsolutePath());
        for (File file : files) {
            if (!fileList.contains(file.getName())) {
                System.out.println("To delete " + file.getName());
                file.delete();
            }
        }
    }
    
    /**
     * Any earlier marker is removed first, so after OK no file remains at the path; only Cancel
     * recreates it.
     */
    void createCancelFile(int reply) {
        File file = new File(cancelFilePath);
        if(file.exists()) {
            file.delete();
        }
        
        if (reply == JOptionPane.CANCEL_OPTION) {
            try {
                file.createNewFile();
                BufferedWriter output = new BufferedWriter(new FileWriter(file));
                output.write("This file is created for patching of VDF File. " 
                        + "When Cancel button is pressed, this temp file will "
                        + "be created. It will be used by Installer to cancel "
                        + "installation. This file will be deleted by the "
                        + "Installer after used.");
                output.close();
            } catch (IOException ex) {
                // If writing fails, the user sees this only at DEBUG level, and the marker may be
                // missing or empty.
                showMessage("Failed to cancel operation. \nException: " 
                        + ex.getMessage(), "Error");
            }
        }
    }
    
    /*
     * input parameter is arayList of file name
    */
    int warningMessage(ArrayList<String> sysFiles, ArrayList<String> langFiles) {
        // get warning message    
        Properties properties = new Properties();
        // The locale fills {0}; for example, "fr" gives PrintEmail_Install_fr.properties, resolved
        // on the classpath relative to this class's package.
        String propFileTemplate = "PrintEmail_Install_{0}.properties";
        showMessage("Default : " + propFileTemplate.replace("{0}", "en"), 
                "Debug " + locale);
        // Any exception while building the message returns Cancel, which callers treat like the
        // user pressing Cancel.
        try {
            try {
                properties.load(GarvaFen.class.getResourceAsStream(
                        propFileTemplate.replace("{0}", locale)));
            }
            catch (Exception e) {
                // A missing resource yields a null stream and load throws. The fallback then reads
                // the "en" file from the working directory, not the classpath.
                showMessage(e.getMessage(), "exception 1 " + propFileTemplate);
                try {
                    properties.load(new FileInputStream(propFileTemplate.replace("{0}", "en")));
                }
                catch (Exception e1) {
                    // If both loads fail, the properties stay empty and every getProperty below
                    // returns its default.
                    showMessage(e1.getMessage(), "exception 2 " + propFileTemplate);
                }
            }

            // The placeholders are replaced with String.replace, not MessageFormat, so text such
            // as apostrophes stays literal. {2} and {4} receive the same path, and so do {3} and
            // {5}.
            String defMsg11 = "The DocuShare add-on installer detected VDF files in "
                    + "the {0} directory. The installer replaces files located in the "
                    + "{1} directory only. To help you determine the VDF file changes, "
                    + "view the files in the {2} and {3} directories. \n" +
                    "\n" + "The {4} directory shows examples of the files before " +
                    "installing the add-on; the {5} directory shows examples of " +
                    "the files after installation. The files are:";
            String defMsg12 = "After using the example files to determine the "
                    + "changes, merge the changes into the files in the {0} directory.";
            String defMsg21 = "The DocuShare add-on installer detected "
                    + "language-specific VDF files in the {0} directory. The installer "
                    + "replaces files located in the {1} directory only. To help you "
                    + "determine the VDF file changes, view the files in the {2} and {3} "
                    + "directories. \n" +
                    "\n" + "The {4} directory shows examples of the files before " +
                    "installing the add-on; the {5} directory shows examples of " +
                    "the files after installation. The files are:";
            String defMsg22 = "After using the example files to determine the "
                    + "changes, merge the changes into the files in the {0} directory. "
                    + "Repeat these steps for each installed language.";
            String defMsg91 = "Refer to the patch release notes for instructions "
                    + "on how to merge VDF files.";
            String defMsg92 = "Click OK to continue or Cancel to end the installation.";
            String defTitle = "DocuShare Add-on Installer";
            // Each key falls back to its own default, so a bundle may override only some messages.
            String title = properties.getProperty("installvdf.msg.installTitle", 
                    defTitle);
            String msg11 = properties.getProperty("installvdf.msg.mergevdf_11", 
                    defMsg11);
            String msg12 = properties.getProperty("installvdf.msg.mergevdf_12", 
                    defMsg12);
            String msg21 = properties.getProperty("installvdf.msg.mergevdf_21", 
                    defMsg21);
            String msg22 = properties.getProperty("installvdf.msg.mergevdf_22", 
                    defMsg22);
            String msg91 = properties.getProperty("installvdf.msg.mergevdf_91", 
                    defMsg91);
            String msg92 = properties.getProperty("installvdf.msg.mergevdf_92", 
                    defMsg92);
            String reportMessage = "";

            if (!sysFiles.isEmpty()) {
                showMessage(title, "title");                
                msg11 = msg11.replace("{0}", amberTemplatesPath + DIR_LOCAL);
                msg11 = msg11.replace("{1}", amberTemplatesPath + DIR_SYSTEM);                
                // For a work area "/ds/tmp/work", {2} becomes "/ds/tmp/work/before/system".
                msg11 = msg11.replace("{2}",tempWorkAreaPath + DIR_SYSTEM_BEFORE);
                msg11 = msg11.replace("{3}", tempWorkAreaPath + DIR_SYSTEM_AFTER);
                msg11 = msg11.replace("{4}", tempWorkAreaPath + DIR_SYSTEM_BEFORE);
                msg11 = msg11.replace("{5}", tempWorkAreaPath + DIR_SYSTEM_AFTER);

                msg12 = msg12.replace("{0}", amberTemplatesPath + DIR_LOCAL); 
                msg11 += "\n    \n";
                // The file names follow as "- name" lines in the order of the list.
                for (String entry : sysFiles) {
                    msg11 += "- " + entry + "\n";
                }
                reportMessage += msg11 + "\n" + msg12;
            }
            
            // The blank separator is added only when both sections are present.
            if (!langFiles.isEmpty() && !sysFiles.isEmpty()) {
                reportMessage += "    \n\n";
            }
            
            if (!langFiles.isEmpty()) {
                showMessage(title, "title");
                msg21 = msg21.replace("{0}", amberTemplatesPath + DIR_EN_LOCAL);
                msg21 = msg21.replace("{1}", amberTemplatesPath + DIR_EN_SYSTEM);
                msg21 = msg21.replace("{2}", tempWorkAreaPath + DIR_EN_SYSTEM_BEFORE);
                msg21 = msg21.replace("{3}", tempWorkAreaPath + DIR_EN_SYSTEM_AFTER);
                msg21 = msg21.replace("{4}", tempWorkAreaPath + DIR_EN_SYSTEM_BEFORE);
                msg21 = msg21.replace("{5}", tempWorkAreaPath + DIR_EN_SYSTEM_AFTER);

                msg22 = msg22.replace("{0}", amberTemplatesPath + DIR_EN_LOCAL); 
                msg21 += "\n    \n";
                for (String entry : langFiles) {
                    msg21 += "- " + entry + "\n";
                }
                reportMessage += msg21 + "\n" + msg22;
            }
            // The closing lines are always appended, even if both sections were skipped.
            reportMessage += "\n\n" + msg91 + "\n" + msg92 + "\n";
            
            return reportLocalFound(title, reportMessage);

        } catch (Exception ex) {
            return JOptionPane.CANCEL_OPTION;
        }
    }
 
    /**
     * Returns true only for equal length and equal bytes; any exception, such as a missing file,
     * gives false.
     */
    private boolean fileCompareEqual(String sFile1, String sFile2) {
        try
        {
            FileInputStream fis1 = new FileInputStream(sFile1);
            FileInputStream fis2 = new FileInputStream(sFile2);
 
            // If the second file is shorter, its read returns -1 and the comparison fails.
            for (int ch = fis1.read(); -1 != ch; ch = fis1.read())
            {
                int ch2 = fis2.read();
                if (ch != ch2) {
                    return false;
                }
            }
            // Catches extra trailing bytes; for example, "ab" against "abc" passes the loop, but
            // the next read returns 'c', not -1.
            return fis2.read() == -1;

        } catch (Exception e) {                
            showMessage(e.getMessage(), "Debug");
        }
        return false;
    }

    /**
     * Overwrites the destination. Errors appear only as debug dialogs, and both streams are closed
     * in finally.
     */
    private void copyFile(String srcFile, String destFile) {
        File source = new File(srcFile);
        File destination = new File(destFile);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int read;
            // Only the bytes actually read are written; a 2500-byte file is copied as 1024, 1024
            // and 452.
            while ((read = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            showMessage(e.getMessage(), "Debug");
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                showMessage(e.getMessage(), "Debug");
            }
        }
    }

    private int localSystemFilesFound(String[] fileList,         
            ArrayList<String> resultList) {
        // Compares the system and local folders directly under the templates path.
        return localFilesFound(fileList, resultList, 
                amberTemplatesPath + DIR_SYSTEM, amberTemplatesPath + DIR_LOCAL);
    }

    private int localENSystemFilesFound(String[] fileList, 
            ArrayList<String> resultList) {
        // Same check for the language-specific "en" system and local folders.
        return localFilesFound(fileList, resultList, 
                amberTemplatesPath + DIR_EN_SYSTEM, amberTemplatesPath + DIR_EN_LOCAL);
    }    
 
    /*
    returns count of found local vdf files
    */
    private int localFilesFound(String[] fileList, ArrayList<String> resultList,
            String sysPath, String localPath) {
        systemFolder = new File(sysPath);
        localFolder = new File(localPath);

        for (String entry : fileList)
        {
            File systemFile = new File(systemFolder, entry);
            File localFile = new File(localFolder, entry);
            // A name counts only if it exists in both folders; a file present only in local is not
            // reported.
            if (systemFile.exists() && localFile.exists()) {
                resultList.add(entry);
            }
        }
        // The count is the list's total size, including any entries added before this call.
        // Duplicate names in fileList are added twice.
        return resultList.size();
    }

   public GarvaFen()
    {
        // For example, dsHome "/ds" and tempWorkArea "tmp/work" give "/ds/tmp/work".
        this.amberTemplatesPath = dsHome + File.separator + amberTemplates;
        this.tempWorkAreaPath = dsHome + File.separator + tempWorkArea;
        this.cancelFilePath = dsHome + File.separator + tempDir + File.separator + cancelFile;       
    }
    
    /*
    *  arguments:
    *  1. debug level
    *  2. DocuShare home directory
    *  3. locale
    *  4. temporary work area, relative to the home directory, '.' separated
    *  5. templates directory, relative to the home directory, '.' separated
    *  6. temporary directory for the cancel file
    *  7. cancel file name
    */
    public static void main(String[] args) {
        ArrayList<String> changedSystemFiles = new ArrayList<String>();
        ArrayList<String> changedLangFiles = new ArrayList<String>();
        String[] systemFileList = null;
        String[] langFileList = null;
        //System file list
        try {
            // An unset property makes getProperty return null, so split throws and the catch
            // substitutes an empty list. Names are not trimmed, so "a.vdf, b.vdf" yields " b.vdf".
            systemFileList = System.getProperty("SystemFileList").split(",");
        } catch(Exception ex) {
            System.out.println("systemFileList get system property exception " 
                    + ex.getMessage());
            systemFileList = new String[0];
        }
        // Lang file List
        try {
            langFileList = System.getProperty("LangFileList").split(",");
        } catch(Exception ex) {
            System.out.println("langFileList get system property exception " 
                    + ex.getMessage());
            langFileList = new String[0];
        }

        // Fewer than seven arguments throws ArrayIndexOutOfBoundsException here, outside any try,
        // which ends the program.
        int argNum = 0;
        debugLvl = args[argNum++];
        dsHome = args[argNum++];
        locale  = args[argNum++];
        tempWorkArea = args[argNum++];
        amberTemplates = args[argNum++];
        tempDir = args[argNum++];
        cancelFile = args[argNum++];            
        
        // Dots become separators, so "tmp.work" becomes "tmp/work"; a folder name that contains a
        // dot cannot be given.
        tempWorkArea = tempWorkArea.replace(".", File.separator);
        amberTemplates = amberTemplates.replace(".", File.separator);

        // Constructed only after all statics are set, since the constructor reads them.
        GarvaFen garvaFen = new GarvaFen();
        
        try {
            // The returned counts are ignored; the filled lists carry the results.
            garvaFen.localSystemFilesFound(systemFileList, changedSystemFiles);
            garvaFen.localENSystemFilesFound(langFileList, changedLangFiles);

            // With no matches, the work area is wiped, no dialog appears and no cancel file is
            // written.
            if (changedSystemFiles.isEmpty() && changedLangFiles.isEmpty()) {
                garvaFen.cleanupReference(changedSystemFiles, changedLangFiles, JOptionPane.CANCEL_OPTION);
            } else {        
                // return Ok : Cancel
                int result = garvaFen.warningMessage(changedSystemFiles, changedLangFiles);   
                // Cleanup failures are caught separately, so the cancel marker is still written
                // afterwards.
                try {
                    garvaFen.cleanupReference(changedSystemFiles, changedLangFiles, result);
                } catch(Exception ex) {
                    System.out.println("cleanupReference exception " + ex.getMessage());
                    ex.printStackTrace();
                }
                garvaFen.createCancelFile(result);
            }
        } catch (Exception e1) {
            System.out.println(e1.getMessage());
            e1.printStackTrace();
        }
        // Shown only at DEBUG level, after either branch finishes.
        garvaFen.showMessage("Finished testing", "Debug");
    }
}
